/*
 * Lets the user pick an hour and a minute on two wheels, starting from the current time, and hands
 * the chosen time back as "HH:MM". Each wheel selection writes the two-digit value into its
 * TextView and swaps in a new MaterialColorAdapter, so the picked row is drawn large. Sure then
 * reads those TextViews, not the wheels. The extras isupdata and isAdd choose the outcome: result
 * 1 with the index, result 5, or a forward to AddAlarmActivity whose result 1 is passed on.
 */
package com.talmerio.morning.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lukedeighton.wheelview.WheelView;
import com.lukedeighton.wheelview.adapter.WheelArrayAdapter;
import com.umeng.analytics.MobclickAgent;
import com.talmerio.morning.R;
import com.talmerio.morning.utils.AppConfig;
import com.talmerio.morning.wheelview.MaterialColor;
import com.talmerio.morning.wheelview.TextDrawable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map.Entry;

@SuppressLint("ResourceAsColor")
public class AlarmUpdataTimeActivitry extends Activity {
    private WheelView alarm_hour;
    private WheelView alarm_minute;
    /**
     * Hour (0–23) and minute (0–59) at launch; they are used only to set the starting wheel
     * positions.
     */
    private int hour, minute;
    private Boolean isUpdata;
    private int index;
    /**
     * One entry per wheel row. Only the count matters, since MaterialColorAdapter.getDrawable
     * draws from the row position alone.
     */
    private List<Entry<String, Integer>> hour_entries;
    private List<Entry<String, Integer>> minute_entries;
    private TextView alarm_hour_tv, alarm_minute_tv;
    private boolean isAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setTheme(AppConfig.getAppConfig(this).getIntValue("theme", R.style.Bule));
        setContentView(R.layout.activity_alarm_updatatime);
        initwight();
    }

    private void initwight() {
        // Stays -1 when the caller gives no index; it is only sent back when isupdata is true.
        index = getIntent().getIntExtra("index", -1);
        isUpdata = getIntent().getBooleanExtra("isupdata", false);
        isAdd = getIntent().getBooleanExtra("isAdd", false);
        Calendar c = Calendar.getInstance();// 可以对每个时间域单独修改
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        alarm_hour = (WheelView) findViewById(R.id.alarm_hour_wheelview);
        hour_entries = new ArrayList<>(25);
        alarm_hour_tv = (TextView) findViewById(R.id.alarm_hour);
        for (int i = 0; i < 24; i++) {
            hour_entries.add(MaterialColor.random(AlarmUpdataTimeActivitry.this, "\\D*_500$"));
        }
        alarm_hour.setAdapter(new MaterialColorAdapter(hour_entries, hour));
        alarm_hour.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectListener() {
            @Override
            public void onWheelItemSelected(WheelView parent, int position) {
                // Pads to two digits, e.g. position 7 shows "07", matching the labels drawn on the
                // wheel.
                if (position < 10)
                    alarm_hour_tv.setText("0" + String.valueOf(position));
                else
                    alarm_hour_tv.setText(String.valueOf(position));
                // A fresh adapter is how the highlighted row moves, because MaterialColorAdapter
                // fixes its selected position in its constructor.
                alarm_hour.setAdapter(new MaterialColorAdapter(hour_entries, position));
            }
        });
        // Hour 0 is passed as position 24, one past the last of the 24 entries, rather than as 0.
        // Minute 0 becomes 60 in the same way.
        if (hour == 0) {
            alarm_hour.setPosition(24);
        } else {
            alarm_hour.setPosition(hour);
        }
        alarm_minute = (WheelView) findViewById(R.id.alarm_minute_wheelview);
        minute_entries = new ArrayList<>(61);
        alarm_minute_tv = (TextView) findViewById(R.id.alarm_minute);
        for (int i = 0; i < 60; i++) {
            minute_entries.add(MaterialColor.random(AlarmUpdataTimeActivitry.this, "\\D*_500$"));
        }
        alarm_minute.setAdapter(new MaterialColorAdapter(minute_entries, minute));
        alarm_minute.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectListener() {
            @Override
            public void onWheelItemSelected(WheelView parent, int position) {
                if (position < 10)
                    alarm_minute_tv.setText("0" + String.valueOf(position));
                else
                    alarm_minute_tv.setText(String.valueOf(position));
                alarm_minute.setAdapter(new MaterialColorAdapter(minute_entries, position));
            }
        });
        if (minute == 0) {
            alarm_minute.setPosition(60);
        } else {
            alarm_minute.setPosition(minute);
        }

    }

    /**
     * Result 2 carries no data.
     */
    public void Cancel(View view) {
        setResult(2);
        finish();
    }

    /**
     * The time is the two TextView texts joined by a colon, e.g. "07" and "05" give "07:05". It is
     * only as current as the last selection callback.
     */
    public void Sure(View view) {
        Intent intent = new Intent();
        intent.putExtra("time", alarm_hour_tv.getText() + ":" + alarm_minute_tv.getText());
        if (isUpdata) {
            intent.putExtra("index", index);
            setResult(1, intent);
            finish();
        } else {
            if (isAdd) {
                setResult(5, intent);
                finish();
            } else {
                // With neither flag set, the time goes on to AddAlarmActivity, and this activity
                // stays open until that one returns under request 998.
                intent.setClass(this, AddAlarmActivity.class);
                startActivityForResult(intent, 998);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 from AddAlarmActivity is passed up and closes this screen. RESULT_OK only sets
        // the result and keeps the screen open.
        if (requestCode == 998 && resultCode == 1) {
            setResult(1);
            finish();
        } else if (requestCode == 998 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
        }
    }

    static class MaterialColorAdapter extends WheelArrayAdapter<Entry<String, Integer>> {
        /**
         * The row drawn highlighted; only the constructor sets it.
         */
        private int selectedPosition = 0;

        MaterialColorAdapter(List<Entry<String, Integer>> entries, int position) {
            super(entries);
            this.selectedPosition = position;
        }

        @Override
        public TextDrawable getDrawable(int position) {
            TextDrawable drawable;
            if (position < 10) {
                drawable = new TextDrawable("0" + String.valueOf(position));
                drawable.setAlpha(100);
            } else {
                drawable = new TextDrawable(String.valueOf(position));
                drawable.setAlpha(100);
            }
            if (position == selectedPosition) {
                drawable.setTextSize(50);
                drawable.setAlpha(254);
            }
            return drawable;
        }
    }

    @Override
    public void onBackPressed() {
        // A back press ends with RESULT_OK, unlike Cancel, which ends with 2.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking, paired with the call in onPause.
        MobclickAgent.onResume(AlarmUpdataTimeActivitry.this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(AlarmUpdataTimeActivitry.this);
    }
}
