/*
 * Lets the user choose an alarm ring from a bundled list or a paged online list, and returns the
 * choice as ringname and ringpath under result 2. The online tab fetches pages through
 * HttpManageYQS, and currpage and isRefresh decide whether a response replaces or extends
 * online_list. A download click queues the ring in listAdded and starts DownLoadRingService once.
 * A polling thread waits for that service to run before the handler broadcasts "BBBBB" add
 * commands, and listSended keeps each ring from being sent twice. Progress comes back on "AAAAA"
 * broadcasts that DataReceiver applies to the row views, and a finished download is reported by
 * ring id.
 */
package com.talmerio.morning.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.talmerio.morning.R;
import com.talmerio.morning.adapter.NativeRingAdapter;
import com.talmerio.morning.adapter.OnlineRingAdapter;
import com.talmerio.morning.http.HttpManageYQS;
import com.talmerio.morning.http.HttpResponseHandlerYQS;
import com.talmerio.morning.impl.IOnDownloadBtnClick;
import com.talmerio.morning.mode.OnlineRingMode;
import com.talmerio.morning.receiver.DownLoadRingService;
import com.talmerio.morning.utils.AppConfig;
import com.talmerio.morning.utils.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceRingActivity extends Activity implements View.OnClickListener {
    private ListView native_listView;
    private PullToRefreshListView online_listView;
    private TextView native_bt, online_bt;
    private ArrayList<Map<String, Object>> native_list;
    private ArrayList<OnlineRingMode> online_list;
    private NativeRingAdapter native_adapter;
    private OnlineRingAdapter online_adapter;
    /**
     * The page to request next. It is 1 on a refresh, is raised by a pull-up, and is lowered again
     * when that pull-up fails.
     */
    private int currpage = 1;
    /**
     * True when the next response should replace online_list and build a new adapter; false when
     * it should append.
     */
    private boolean isRefresh = false;
    /**
     * Set by CheckServiceStatusThread once DownLoadRingService appears among the running services;
     * this also ends that thread's loop.
     */
    private boolean isServiceStarted = false;
    private Handler mHandler;
    /**
     * Rings the user asked to download, locked on itself in the handler. listSended holds those
     * already broadcast to the service.
     */
    private ArrayList<OnlineRingMode> listAdded = new ArrayList<>();
    private ArrayList<OnlineRingMode> listSended = new ArrayList<>();
    private CheckServiceStatusThread checkServiceStatusThread;
    private Intent intent;
    private int index;
    /**
     * Records which tab is showing. It decides which adapter Sure reads and which one onDestroy
     * releases.
     */
    private Boolean isnative = true;
    private DataReceiver dataReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Registered before the layout exists, so DataReceiver checks online_adapter for null
        // before touching any row. It is unregistered in onDestroy.
        dataReceiver=new DataReceiver();
        IntentFilter intentfilter=new IntentFilter();
        intentfilter.addAction("AAAAA");
        this.registerReceiver(dataReceiver, intentfilter);
        // Stays -1 when the caller gives no index, and Sure then leaves it out of the result.
        index = getIntent().getIntExtra("index", -1);
        setTheme(AppConfig.getAppConfig(this).getIntValue("theme", R.style.Bule));
        setContentView(R.layout.activity_choice_ring);
        initwight();
    }

    /**
     * Starts on the native tab. The online list stays hidden and empty until its tab is opened.
     */
    private void initwight() {
        native_list = new ArrayList<>();
        online_list = new ArrayList<>();
        native_listView = (ListView) findViewById(R.id.native_ring_listview);
        online_listView = (PullToRefreshListView) findViewById(R.id.online_ring_listview);
        online_listView.getRefreshableView().setHeaderDividersEnabled(false);
        online_listView.getRefreshableView().setFooterDividersEnabled(false);
        online_listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        native_adapter = new NativeRingAdapter(ChoiceRingActivity.this, native_list);
        native_listView.setAdapter(native_adapter);
        online_listView.setVisibility(View.GONE);
        native_listView.setVisibility(View.VISIBLE);
        native_bt = (TextView) findViewById(R.id.native_ring_bt);
        native_bt.setOnClickListener(this);
        online_bt = (TextView) findViewById(R.id.online_ring_bt);
        online_bt.setOnClickListener(this);
        // Fills native_list after it has been handed to native_adapter, so the adapter sees the
        // rings without a separate notify.
        addNativeRingData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.native_ring_bt:
                isnative = true;
                if (online_adapter != null)
                    online_adapter.DestroyMedia();
                // Set so the next online load replaces online_list with page 1 instead of appending to it.
                isRefresh = true;
                currpage = 1;
                online_listView.setVisibility(View.GONE);
                native_listView.setVisibility(View.VISIBLE);
                native_listView.setAdapter(native_adapter);
                // The selected tab takes the blue or green background that matches the theme
                // stored under "theme"; the other tab goes gray.
                if (AppConfig.getAppConfig(this).getIntValue("theme", R.style.Bule) == R.style.Bule)
                    native_bt.setBackgroundResource(R.drawable.bule_bt_bg);
                else
                    native_bt.setBackgroundResource(R.drawable.green_bt_bg);
                online_bt.setBackgroundResource(R.drawable.gray_bt_bg);
                break;
            case R.id.online_ring_bt:
                isnative = false;
                // Called when leaving the native tab. onDestroy makes the same call on whichever
                // adapter is showing.
                native_adapter.DestroyMedia();
                online_listView.setVisibility(View.VISIBLE);
                native_listView.setVisibility(View.GONE);
                if (AppConfig.getAppConfig(this).getIntValue("theme", R.style.Bule) == R.style.Bule)
                    online_bt.setBackgroundResource(R.drawable.bule_bt_bg);
                else
                    online_bt.setBackgroundResource(R.drawable.green_bt_bg);
                native_bt.setBackgroundResource(R.drawable.gray_bt_bg);
                // Opening the tab, even again, replaces online_list with page 1.
                isRefresh = true;
                currpage = 1;
                // Each visit builds a new handler and refresh listener, then loads page 1.
                onlineRinginit();
                break;

            default:
                break;
        }

    }

    @SuppressLint("HandlerLeak")
    private void onlineRinginit() {
        // Message 1 means the service is running. Each queued ring not yet in listSended is
        // broadcast and recorded, so repeated messages send no duplicates.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        synchronized (listAdded) {
                            for (int i = 0; i < listAdded.size(); i++) {
                                if (!listSended.contains(listAdded.get(i))) {
                                    startDownload(listAdded.get(i));
                                    listSended.add(listAdded.get(i));
                                }
                            }
                        }
                        break;
                }
            }
        };
        // Pull-down reloads page 1 and replaces the list. Pull-up asks for the next page and
        // appends it, e.g. from page 2 it requests page 3.
        online_listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                isRefresh = true;
                currpage = 1;
                getRinglist();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isRefresh = false;
                currpage += 1;
                getRinglist();
            }
        });
        getRinglist();
    }

    IOnDownloadBtnClick downloadBtnClick = new IOnDownloadBtnClick() {

        @Override
        public void onDownloadBtnClick(int position) {
            // Stores the row position on the model before queueing it. A ring already in listAdded
            // is not added again.
            if (!listAdded.contains(online_list.get(position))) {
                online_list.get(position).setIndex(position);
                listAdded.add(online_list.get(position));
            }
            // Only the first click starts the service and the poller, which sends message 1 itself
            // once the service is found. Any later click sends message 1 at once, even while the
            // poller is still waiting.
            if (!isServiceStarted && checkServiceStatusThread == null) {
                startService();
                checkServiceStatusThread = new CheckServiceStatusThread();
                checkServiceStatusThread.start();
            } else {
                mHandler.sendEmptyMessage(1);
            }

        }
    };

    public void Back(View view) {
        finish();
    }

    public void Sure(View view) {
        Intent intent = new Intent();
        if (index > -1)
            intent.putExtra("index", index);
        if (isnative) {
            intent.putExtra("ringname", native_adapter.getRingname());
            intent.putExtra("ringpath", native_adapter.getRingpath());
        } else if (online_adapter != null) {
            intent.putExtra("ringname", online_adapter.getRingname());
            intent.putExtra("ringpath", online_adapter.getRingpath());
        }
        // Result 2 carries ringname and ringpath from the adapter of the tab showing; none while
        // the online list has not loaded.
        setResult(2, intent);
        finish();
    }

    public void getRinglist() {
        // The dialog is dismissed in both callbacks, together with the pull-to-refresh spinner.
        CommonUtil.getInstance().createProgressDialog(this);
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("currentpage", String.valueOf(currpage));
        HttpManageYQS.ringlist(map, new HttpResponseHandlerYQS() {

            @Override
            public void onSuccessYQS(org.json.JSONObject body, int statusCode, Header[] headers) {
                CommonUtil.getInstance().dismissProgressDialog();
                online_listView.onRefreshComplete();
                try {
                    // Status "0" means success. The data field is itself a JSON string: its list
                    // field is parsed into OnlineRingMode items, and its totalpage bounds paging.
                    if (body.getString("status").equals("0")) {
                        if (isRefresh)
                            online_list.clear();
                        JSONObject data = new JSONObject(body.getString("data"));
                        ArrayList<OnlineRingMode> list = (ArrayList<OnlineRingMode>) JSON.parseArray(data.getString("list"),
                                OnlineRingMode.class);
                        online_list.addAll(list);
                        Integer maxcurrpage = data.getInt("totalpage");
                        // Pull-up is offered only while pages remain. With totalpage 3, pages 1
                        // and 2 allow BOTH, and page 3 allows pull-from-start only.
                        if (maxcurrpage == currpage) {
                            online_listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else
                            online_listView.setMode(PullToRefreshBase.Mode.BOTH);
                        // A refresh or the first load builds a new adapter over online_list; an
                        // appended page only notifies the existing adapter.
                        if (isRefresh || online_adapter == null) {
                            online_adapter = new OnlineRingAdapter(ChoiceRingActivity.this, online_list, downloadBtnClick);
                            online_listView.setAdapter(online_adapter);
                        } else {
                            online_adapter.notifyDataSetChanged();
                        }
                    } else {
                        // A pull-up that brought no page asks for the same page next time.
                        if (!isRefresh)
                            currpage -= 1;
                        CommonUtil.showToast(ChoiceRingActivity.this, body.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailureYQS(String responseBody, Header[] headers, int statusCode, Throwable error) {
                CommonUtil.getInstance().dismissProgressDialog();
                online_listView.onRefreshComplete();
                // A failed pull-up undoes its increment, e.g. 3 back to 2, so the next pull-up
                // retries the same page.
                if (!isRefresh)
                    currpage -= 1;
                CommonUtil.showToast(ChoiceRingActivity.this, "网络异常");
            }
        });
    }

    /**
     * Polls every 500 ms until DownLoadRingService is running, then sends handler message 1 once
     * and ends.
     */
    private class CheckServiceStatusThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isServiceStarted) {
                isServiceStarted = isServiceRunning(ChoiceRingActivity.this, AppConfig.DOWNLOAD_SERVICE_NAME);
                if (isServiceStarted) {
                    mHandler.sendEmptyMessage(1);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void startService() {
        intent = new Intent(this, DownLoadRingService.class);
        startService(intent);
    }

    private void startDownload(OnlineRingMode downloadModel) {
        // Hands one ring to the download service through the "BBBBB" broadcast, with the add
        // command and the model as data.
        Intent intent = new Intent();
        intent.setAction("BBBBB");
        intent.putExtra("cmd", AppConfig.CMD_DOWNLOAD_ADD);
        intent.putExtra("data", downloadModel);
        sendBroadcast(intent);
    }

    /**
     * Scans every running service for one whose class name equals className. An empty list gives
     * false.
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Broadcasts the stop command on the same "BBBBB" action that the add command uses.
     */
    public void StopDownload(View view) {
        Intent intent = new Intent();
        intent.setAction("BBBBB");
        intent.putExtra("cmd", AppConfig.CMD_STOP_DOWNLOAD);
        sendBroadcast(intent);
    }

    private class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only DOWNLOAD_UPDATE is handled. Progress and index default to 0 when missing.
            int cmd = intent.getIntExtra("cmd", -1);
            if (cmd == AppConfig.DOWNLOAD_UPDATE) {
                int progress = intent.getIntExtra("progress", 0);
                int index = intent.getIntExtra("index", 0);
                // Indices outside online_list, or of rows the adapter has not shown yet, are
                // dropped, e.g. after a refresh has shrunk the list or made a new adapter.
                if (online_adapter == null || index < 0 || index >= online_list.size() || online_adapter.getProgressBars(index) == null)
                    return;
                online_adapter.getProgressBars(index).setVisibility(View.VISIBLE);
                online_adapter.getDownButton(index).setBackgroundResource(R.drawable.icon_online_downing);
                online_adapter.getProgressBars(index).setProgress(progress);
                // At 100 or more, the row swaps its progress bar and download button for the check
                // button, the adapter records the index, and the ring id is sent on.
                if (progress >= 100) {
                    online_adapter.getProgressBars(index).setVisibility(View.GONE);
                    online_adapter.getDownButton(index).setVisibility(View.GONE);
                    online_adapter.getCheckButton(index).setVisibility(View.VISIBLE);
                    online_adapter.addIndex(index);
                    Ringdownload(online_list.get(index).getId().toString());
                }
            }
        }

    }

    /**
     * Sends ringid through HttpManageYQS.Ringdownload. DataReceiver calls this when a download
     * reaches 100.
     */
    public void Ringdownload(String ringid) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("ringid", ringid);
        HttpManageYQS.Ringdownload(map, new HttpResponseHandlerYQS() {

            @Override
            public void onSuccessYQS(JSONObject body, int statusCode, Header[] headers) {

            }

            @Override
            public void onFailureYQS(String responseBody, Header[] headers, int statusCode, Throwable error) {

            }
        });
    }

    /**
     * Reads the raw native_ring resource in one read into a buffer sized by available(). It then
     * copies img, title, name and ring from each element of the data array into a map per ring.
     */
    public void addNativeRingData() {
        String json = null;
        try {
            InputStream is = getResources().openRawResource(R.raw.native_ring);

            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            json = new String(buffer, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jb = new JSONObject(json);
            Log.d("tag", "json=" + json);
            JSONArray ja = jb.getJSONArray("data");
            for (int i = 0; i < ja.length(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("img", ja.getJSONObject(i).get("img"));
                map.put("title", ja.getJSONObject(i).get("title"));
                map.put("name", ja.getJSONObject(i).get("name"));
                map.put("ring", ja.getJSONObject(i).get("ring"));
                native_list.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(dataReceiver);
        // Only the adapter of the tab showing is released here; onClick releases the other one
        // when switching away from it.
        if (isnative) {
            if (native_adapter != null)
                native_adapter.DestroyMedia();
        } else {
            if (online_adapter != null)
                online_adapter.DestroyMedia();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking, paired with the call in onPause.
        MobclickAgent.onResume(ChoiceRingActivity.this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(ChoiceRingActivity.this);
    }
}
