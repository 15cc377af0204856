/*
 * Shows a tappable list of time zone names read from a JSON array in a raw resource and hands the
 * picked name back to the caller. onCreate applies the saved theme, loads each element's "name"
 * into zones and binds zones to the list. The click handler then reads zones by position, so the
 * list and zones must keep the same order.
 */
package com.talmerio.morning.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talmerio.morning.R;
import com.talmerio.morning.utils.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Lists the time zones of raw/time; a pick returns result 1 with the zone's name as extra "timezone".
 */
public class TimeZoneActivity extends Activity {

	private List<String> zones = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setTheme has to run before setContentView, or the inflated views would not pick up the
		// chosen theme.
		setTheme(AppConfig.getAppConfig(this).getIntValue("theme", R.style.Bule));
		setContentView(R.layout.activity_timezone);

		InputStream in = getResources().openRawResource(R.raw.time);
		// The "\\A" delimiter makes next() return the whole stream as one token, i.e. the entire
		// JSON text.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		try {
			JSONArray array = new JSONArray(scanner.next());
			for (int i = 0; i < array.length(); i++) {
				zones.add(array.getJSONObject(i).getString("name"));
			}
		} catch (JSONException e) {
			// Names parsed before a JSON error stay in zones, so a malformed file still shows a
			// partial list rather than none.
			e.printStackTrace();
		}
		scanner.close();

		ListView list = (ListView) findViewById(R.id.country_lvcountry);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, zones));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("timezone", zones.get(position));
				setResult(1, intent);
				finish();
			}
		});
	}

	public void Back(View v) {
		finish();
	}
}
