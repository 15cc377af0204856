/*
 * Runs the settings screen. It shows the first settings row in four labels (time zone, ring count,
 * ring length, interval), or creates a row from the layout's label text and a volume of 20 when
 * the table is empty. In onAction, each tapped row opens a picker, a seek-bar dialog or another
 * screen; confirming writes the choice to the label and to mSettingtable, and updates the database
 * at once. Leaving by Back or the back key starts a fresh MainActivity and finishes this one,
 * because MainActivity finished itself when it opened settings.
 */
package com.talmerio.morning.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.umeng.analytics.MobclickAgent;
import com.talmerio.morning.R;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.dialog.PickerDialog;
import com.talmerio.morning.dialog.SeekBarDialog;
import com.talmerio.morning.mode.SettingTable;
import com.talmerio.morning.utils.AppConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends Activity {

	private TextView nowtime, bellnumber, belltime, spacetime;

	private DBHelper dbhelper;
	private Dao<SettingTable, Integer> settingtable;
	private List<SettingTable> setting;
	private SettingTable mSettingtable;

	private int max;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The theme is set before setContentView so the layout inflates with the saved style.
		setTheme(AppConfig.getAppConfig(SettingActivity.this).getIntValue("theme", R.style.Bule));
		setContentView(R.layout.activity_setting);
		iniwidget();
	}

	private void iniwidget() {
		dbhelper = DBHelper.getInstance(SettingActivity.this);

		try {
			settingtable = dbhelper.getSettingDao();
			setting = settingtable.queryForAll();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		mSettingtable = new SettingTable();

		nowtime = (TextView) findViewById(R.id.setting_nowtime_text);
		bellnumber = (TextView) findViewById(R.id.setting_bellnumber_text);
		belltime = (TextView) findViewById(R.id.setting_belltime_text);
		spacetime = (TextView) findViewById(R.id.setting_spacetime_text);

		// The first row fills the labels and becomes the row that later updates target.
		if (setting.size() > 0) {
			nowtime.setText(setting.get(0).getNowtime());
			bellnumber.setText(setting.get(0).getBellnumber());
			belltime.setText(setting.get(0).getBelltime());
			spacetime.setText(setting.get(0).getSpacetime());

			mSettingtable = setting.get(0);

		} else {
			// With no row yet, the layout's initial label text becomes the stored default for each
			// field.
			mSettingtable.setNowtime(nowtime.getText().toString());
			mSettingtable.setBellnumber(bellnumber.getText().toString());
			mSettingtable.setBelltime(belltime.getText().toString());
			mSettingtable.setSpacetime(spacetime.getText().toString());
			mSettingtable.setVolume(20);
			try {
				settingtable.create(mSettingtable);
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
	}

	public void Back(View view) {
		startActivity(new Intent(SettingActivity.this, MainActivity.class));
		finish();
	}

	public void onAction(View view) {
		switch (view.getId()) {
		case R.id.setting_nowtime_lay:
			// Request code 100 matches the check in onActivityResult.
			startActivityForResult(new Intent(SettingActivity.this, TimeZoneActivity.class), 100);

			break;

		case R.id.setting_belltime_lay:
			final PickerDialog belltime_dialog = new PickerDialog(SettingActivity.this);
			List<String> belltimedata = new ArrayList<String>();
			// Gives four choices: i from 2 to 5, each followed by the minutes suffix.
			for (int i = 2; i < 6; i++) {
				belltimedata.add(i + "分钟");
			}
			belltime_dialog.setPickerDate(belltimedata);
			// The dialog receives the label's current text before it is shown.
			belltime_dialog.setSelected(belltime.getText().toString());
			belltime_dialog.setSureOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					belltime.setText(belltime_dialog.getpickerselect());
					mSettingtable.setBelltime(belltime_dialog.getpickerselect());
					try {
						settingtable.update(mSettingtable);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					belltime_dialog.dismiss();
				}
			});

			belltime_dialog.show();
			break;

		case R.id.setting_bellnumber_lay:
			final PickerDialog numberdialog = new PickerDialog(SettingActivity.this);
			List<String> belldata = new ArrayList<String>();
			// Index 0 becomes the unlimited option and 1 to 5 become counts, six choices in all.
			for (int i = 0; i < 6; i++) {
				if (i == 0) {
					belldata.add("不限");
				} else {
					belldata.add(i + "次");
				}
			}
			numberdialog.setPickerDate(belldata);
			numberdialog.setSelected(bellnumber.getText().toString());
			numberdialog.setSureOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					bellnumber.setText(numberdialog.getpickerselect());
					mSettingtable.setBellnumber(numberdialog.getpickerselect());
					try {
						settingtable.update(mSettingtable);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					numberdialog.dismiss();
				}
			});

			numberdialog.show();
			break;

		case R.id.setting_spacetime_lay:
			final PickerDialog spacetime_dialog = new PickerDialog(SettingActivity.this);
			List<String> spacetimedata = new ArrayList<String>();
			// A fixed list of four interval lengths, in minutes.
			spacetimedata.add("3分钟");
			spacetimedata.add("5分钟");
			spacetimedata.add("10分钟");
			spacetimedata.add("15分钟");

			spacetime_dialog.setPickerDate(spacetimedata);
			spacetime_dialog.setSelected(spacetime.getText().toString());
			spacetime_dialog.setSureOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					spacetime.setText(spacetime_dialog.getpickerselect());
					mSettingtable.setSpacetime(spacetime_dialog.getpickerselect());
					try {
						settingtable.update(mSettingtable);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					spacetime_dialog.dismiss();
				}
			});
			spacetime_dialog.show();
			break;

		case R.id.setting_volume_lay:
			final AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			max = audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
			// The stored volume is passed both to the constructor and as the initial progress.
			final SeekBarDialog volume_dialog = new SeekBarDialog(SettingActivity.this, mSettingtable.getVolume());

			volume_dialog.setSeekBarProgress(mSettingtable.getVolume());
			volume_dialog.setSureOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The chosen progress is applied to the ring stream with the play-sound flag,
					// then saved as the row's volume.
					audio.setStreamVolume(AudioManager.STREAM_RING, volume_dialog.getProgress(),
							AudioManager.FLAG_PLAY_SOUND);

					mSettingtable.setVolume(volume_dialog.getProgress());
					try {
						settingtable.update(mSettingtable);
					} catch (SQLException e) {
						e.printStackTrace();
					}

					volume_dialog.dismiss();
				}
			});
			volume_dialog.show();
			break;
		case R.id.setting_theme_lay:
			// This screen finishes after opening the theme screen.
			startActivity(new Intent(SettingActivity.this, ThemeChangeActivity.class));

			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Unlike MainActivity, a returned zone updates the label and the row in place without
		// restarting; a null zone is ignored.
		if (requestCode == 100 && resultCode == 1) {

			String timezone = data.getExtras().getString("timezone");

			if (timezone != null) {
				nowtime.setText(timezone);
				mSettingtable.setNowtime(timezone);
				try {
					settingtable.update(mSettingtable);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always relaunches the main screen; false is returned for every key, so no key is
		// reported as handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(SettingActivity.this, MainActivity.class));
			finish();
		}
		return false;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics session matches the screen's visible
		// time.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
