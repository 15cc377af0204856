/*
 * Shows a splash screen while it works out the user's area, reports app usage, and then opens
 * MainActivity. onCreate parses a raw JSON region resource into json, and initweght flattens its
 * three nested levels into cityLists before starting a network-only AMap location request with a
 * 12-second timeout posted to this Runnable. A good fix looks up the district's id under its
 * province and stores it as "citycode". A failed fix or a timeout skips that lookup. Every path
 * then calls stopLocation before logStatics, whose response handler decides whether to open
 * MainActivity.
 */
package com.talmerio.morning.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.umeng.analytics.MobclickAgent;
import com.talmerio.morning.R;
import com.talmerio.morning.http.HttpManageYQS;
import com.talmerio.morning.http.HttpResponseHandlerYQS;
import com.talmerio.morning.mode.CityInfo;
import com.talmerio.morning.mode.Citys;
import com.talmerio.morning.mode.ProvinceInfo;
import com.talmerio.morning.utils.AppConfig;
import com.talmerio.morning.utils.CommonUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements AMapLocationListener,Runnable {
	private String cprentName = "";
	private JSONObject json;
	private String appversion;
	private String phoneversion;

	/**
	 * Keyed by the innermost JSON key; each Citys keeps that entry's id and name plus its
	 * top-level key as city. A repeated innermost key overwrites the earlier entry.
	 */
	public Map<String, Citys> cityLists = new HashMap<String, Citys>();
	private LocationManagerProxy aMapLocManager = null;
	private String citygps = "正在定位";
	/**
	 * Stays null until a successful fix arrives; run() treats null as a timeout.
	 */
	private AMapLocation aMapLocation;// 用于判断定位超时
	/**
	 * Set in onPause when a request was still live, so that onResume starts it again.
	 */
	private boolean locating;// 暂停时仍在定位，回来后重新定位
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtil.getInstance().isMyAppAutoRunEnable(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去除title，必须放在前面，否则会报错
        setContentView(R.layout.activity_splash);


		try {
			// handleLocation must fill json before initweght, which iterates it.
			handleLocation(getResources().openRawResource(R.raw.citys));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		initweght();
	}

	private void initweght() {
		// Walks top key, then "subs", then "subs" again. For example, top "A" containing sub "B"
		// containing "C" {id, name} yields cityLists["C"] with city "A".
		Iterator<String> iter = json.keys();
		while (iter.hasNext()) {
			String s = iter.next();
			JSONObject cit = json.optJSONObject(s).optJSONObject("subs");
			Iterator<String> iter2 = cit.keys();
			while (iter2.hasNext()) {
				String s2 = iter2.next();
				JSONObject jb3 = cit.optJSONObject(s2).optJSONObject("subs");
				Iterator<String> iter3 = jb3.keys();
				while (iter3.hasNext()) {
					String s3 = iter3.next();
					JSONObject ctjson = jb3.optJSONObject(s3);
					Citys ct = new Citys();
					ct.setId(ctjson.optString("id"));
					ct.setName(ctjson.optString("name"));
					ct.setCity(s);
					cityLists.put(s3, ct);
				}
			}
			
		}

		appversion = CommonUtil.getInstance().getVersionName(this);
		phoneversion=android.os.Build.MODEL + android.os.Build.VERSION.RELEASE;
		startLocation();
	}
	
	
	/**
	 * Reads the whole stream as UTF-8 into one string, dropping line breaks, and parses it as a
	 * single JSON object into json.
	 */
	private void handleLocation(InputStream is) throws Exception {
		// 初始化省份[全国]
		ProvinceInfo pi = new ProvinceInfo();
		pi.setProvinceName("全国");

		List<CityInfo> cityInfos = new ArrayList<CityInfo>();
		CityInfo ci = new CityInfo();
		ci.setCityName("全国");

		cityInfos.add(ci);
		pi.setCityInfos(cityInfos);
		InputStreamReader sr = new InputStreamReader(is, "UTF-8");
		StringBuffer sb = new StringBuffer();

		BufferedReader reader = new BufferedReader(sr);
		String line = reader.readLine();
		while (line != null) {
			sb.append(line);
			line = reader.readLine();
		}
		is.close();
		sr.close();
		reader.close();

		json = new JSONObject(sb.toString());

	}
	
	
	
    /**
     * 初始化定位
     */
    protected void startLocation() {
        // 初始化定位，只采用网络定位
        aMapLocManager = LocationManagerProxy.getInstance(this);
        // Uses the "lbs" provider, asking for updates at least 2000 ms and 10 m apart.
        aMapLocManager.requestLocationData("lbs", 2000, 10, this);
        // 关闭gps
        aMapLocManager.setGpsEnable(false);
        // Calls run() after 12 s; stopLocation removes this callback, so it fires only if no fix
        // or error has stopped location first.
        handler.postDelayed(this, 12000);// 定位超时

    }
	/**
	 * 
	 * 保存城市
	 * @param city        区域
	 * @param parentname  地区
	 */
	public void saveCity(String city,String parentname) {
		
		// nameSlectId returns "0" when no entry matches, so "0" is stored in that case.
		String citycode=nameSlectId(city, parentname);
		AppConfig.getAppConfig(this).saveValue("citycode", citycode);
		
		// Stopping first removes the timeout and further updates, so logStatics runs once per
		// location attempt.
		stopLocation();
		logStatics();
		
	}
	
	/**
	 * 获取城市id
	 * 
	 * @param cityname   城市
	 * @param province   地区
	 * 
	 * @return  citycode
	 */
	public String nameSlectId(String cityname, String province) {
		// Linear scan in HashMap order that returns the first entry whose city equals province and
		// whose name equals cityname exactly. A null province always yields "0".
		if (province != null) {

			Iterator<Citys> iterator = cityLists.values().iterator();
			while (iterator.hasNext()) {
				Citys ct = iterator.next();
				if (province.equals(ct.getCity())) {
					if (ct.getName().equals(cityname)) {
						return ct.getId();
					}
				} 
			}
		} 
		return "0";
	}
	

	private HttpResponseHandlerYQS logStaticsHandler = new HttpResponseHandlerYQS() {
		
		@Override
		public void onSuccessYQS(JSONObject json, int statusCode, Header[] headers) {
			try {
				// Status "0" moves on to MainActivity. Any other status only shows the server's
				// msg and leaves the splash screen open.
				if (json.getString("status").equals("0")) {
					startActivity(new Intent(SplashActivity.this, MainActivity.class));
					finish();
				} else {
					CommonUtil.showToast(SplashActivity.this, json.getString("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		@Override
		public void onFailureYQS(String content, Header[] headers, int statusCode, Throwable error) {
			
			// A failed request still proceeds to MainActivity.
			startActivity(new Intent(SplashActivity.this, MainActivity.class));
			finish();
		}


	};
	


	public void logStatics() {
		TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The device id is both saved locally as "userid" and sent as userid.
		String szImei = TelephonyMgr.getDeviceId();
		AppConfig.getAppConfig(SplashActivity.this).saveValue("userid", szImei);
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("userid", szImei);
		map.put("appversion", appversion);
		map.put("phoneversion", phoneversion);
		map.put("phonetype", "0");
		// Reads the citycode saved by saveCity, or "0" if none was ever saved, as on the failure
		// and timeout paths.
		map.put("areaid", AppConfig.getAppConfig(SplashActivity.this).getStringValue("citycode", "0"));

		Log.v("tag",phoneversion);
		HttpManageYQS.logStatics(map, logStaticsHandler);
	}

	@Override
	public void onLocationChanged(Location location) {
		
	}
	
	@Override
	public void onLocationChanged(AMapLocation location) {
		// Error code 0 means success; anything else skips the city lookup but still stops location
		// and reports.
		if (location != null && location.getAMapException().getErrorCode() == 0) {

			aMapLocation = location;// 判断超时机制

			citygps = location.getDistrict(); // 区
			 
			 
			cprentName = location.getProvince(); // 省
			
			// Falls back to the city name when the province is null.
			if(cprentName==null){
				cprentName= location.getCity();
			}

			location.getCityCode();
			saveCity(citygps,cprentName);
			
		} else {
			stopLocation();
			logStatics();

		}
		
	}


	@Override
	public void run() {
		// Only reports when no successful fix was stored before the 12-second timeout.
		if (aMapLocation == null) {
			citygps = "定位失败";
				// The report's answer opens MainActivity; a late fix must not report again.
				stopLocation();
				logStatics();
			
		}
	}

	
	private void stopLocation() {
		handler.removeCallbacks(this);
		if (aMapLocManager != null) {
		    aMapLocManager.removeUpdates(this);
		    aMapLocManager.destory();
		}
		// null marks that no location request is running; onPause reads this to set locating.
		aMapLocManager = null;
	}


	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
		// Restarts the request, including a fresh 12-second timeout, if one was pending at pause.
		if (locating) {
			startLocation();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Leaving the screen removes updates, so no fix saves or reports after pause; a location
		// still pending is asked for again on resume.
		locating = aMapLocManager != null;
		stopLocation();

	}
	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
