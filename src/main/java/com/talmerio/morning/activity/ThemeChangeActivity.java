/*
 * Lets the user pick between a blue and a green theme and previews the choice before saving. Each
 * tile click sets the preview background, highlights the chosen tile, and records a pending style
 * id and label. Sure saves the style id under "theme" and sends the label to the theme statistics
 * endpoint, but only when it differs from the stored value. Sure, Cancel and the back key all open
 * SettingActivity and finish.
 */
package com.talmerio.morning.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.talmerio.morning.R;
import com.talmerio.morning.http.HttpManageYQS;
import com.talmerio.morning.http.HttpResponseHandlerYQS;
import com.talmerio.morning.utils.AppConfig;

import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class ThemeChangeActivity extends Activity {
	
	private LinearLayout bule_lay,green_lay;
	private RelativeLayout main_lay;

	/**
	 * The pending style resource id; Sure compares it with the stored "theme" value, which
	 * defaults to R.style.Bule.
	 */
	private int theme;

	/**
	 * Label sent as "themename" to the statistics request.
	 */
	private String updata_theme;
	@Override 
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// setTheme comes before setContentView so the layout inflates with the stored style.
		setTheme(AppConfig.getAppConfig(this).getIntValue("theme",R.style.Bule));//设置Activity主题
		setContentView(R.layout.activity_theme_change);
		initwiget();
	}
	
	private void initwiget(){
		
		main_lay = (RelativeLayout) findViewById(R.id.theme_main_lay);
		
		bule_lay = (LinearLayout) findViewById(R.id.theme_bule_lay);
		green_lay = (LinearLayout) findViewById(R.id.theme_green_lay);
		bule_lay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				main_lay.setBackgroundResource(R.drawable.theme_bule_bg);
				bule_lay.setAlpha(1);
				// The selected tile is fully opaque and the other is at half opacity.
				green_lay.setAlpha((float)0.5);
				theme = R.style.Bule;
				updata_theme = "蓝色";
			}
		});
		green_lay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				main_lay.setBackgroundResource(R.drawable.theme_green_bg);
				bule_lay.setAlpha((float)0.5);
				green_lay.setAlpha(1);
			theme = R.style.Green;
			updata_theme = "绿色";
			}
		});
		
		
		// Any stored value other than R.style.Bule gets the green preview.
		theme = AppConfig.getAppConfig(this).getIntValue("theme",R.style.Bule);

		if(theme == R.style.Bule){
			main_lay.setBackgroundResource(R.drawable.theme_bule_bg);
			bule_lay.setAlpha(1);
			green_lay.setAlpha((float)0.5);
			updata_theme = "蓝色";
		}else
		{
			main_lay.setBackgroundResource(R.drawable.theme_green_bg);
			bule_lay.setAlpha((float)0.5);
			green_lay.setAlpha(1);
			updata_theme = "蓝色";
		}
	
	}
	
	
	public void Sure(View view){
		// Choosing the theme that is already stored saves nothing and sends no statistics.
		if(theme != AppConfig.getAppConfig(this).getIntValue("theme",R.style.Bule)){
			AppConfig.getAppConfig(this).saveValue("theme", theme);
		themeStatics();
		}
		startActivity(new Intent(this, SettingActivity.class));
		finish();
	}
	
	public void themeStatics(){
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("themename", updata_theme);
		// Both response callbacks are empty, so the outcome of this request changes nothing on
		// screen.
		HttpManageYQS.themeStatics(map, themeStaticsRes);
	 
	}
	
    private HttpResponseHandlerYQS themeStaticsRes = new HttpResponseHandlerYQS() {
		
		@Override
		public void onSuccessYQS(JSONObject json, int statusCode, Header[] headers) {

		}
		
		@Override
		public void onFailureYQS(String content, Header[] headers, int statusCode, Throwable error) {
		}
 

	};
	
	public void Cancel(View view){
		startActivity(new Intent(this, SettingActivity.class));
		finish();
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key leads to SettingActivity, the same as Cancel.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, SettingActivity.class));
			finish();
		}
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with MobclickAgent.onPause so the analytics library can track time spent on this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
