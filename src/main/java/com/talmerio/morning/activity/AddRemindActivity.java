/*
 * Shows a paged reminder list fetched from the server and flags the entries already held in the
 * local remind table. On confirm it reports to the server which ids were added to or removed from
 * that table. initwight snapshots the table's rows and ids once, and pull-down (page 1) or pull-up
 * (next page) both reload through getRemindlist. Sure re-reads the table, diffs it against the
 * snapshot, and passes the parallel callids/optypes lists to saveOrDeleteIsCall.
 */
package com.talmerio.morning.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.dao.Dao;
import com.umeng.analytics.MobclickAgent;
import com.talmerio.morning.R;
import com.talmerio.morning.adapter.AddRemindAdapter;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.http.HttpManageYQS;
import com.talmerio.morning.http.HttpResponseHandlerYQS;
import com.talmerio.morning.mode.RemindMode;
import com.talmerio.morning.utils.AppConfig;
import com.talmerio.morning.utils.CommonUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AddRemindActivity extends Activity{

	private AddRemindAdapter adapter;
	
	private ArrayList<RemindMode> list;
	
	/**
	 * listtable is the snapshot taken when the screen opens; listtable_new is read again in Sure
	 * for the diff.
	 */
	private List<RemindMode> listtable,listtable_new;
	
	private Dao<RemindMode, Integer> remindDao;
	
	/**
	 * Parallel lists: entry i of optypes gives the operation for callids entry i, "0" for an id
	 * now present and "1" for an id removed.
	 */
	private ArrayList<String> callids=new ArrayList<String>();
	
	private ArrayList<String> optypes=new ArrayList<String>();
	
	private PullToRefreshListView listView;
	
	private int currpage=1;
	
	private boolean isRefresh=false;
	
	private DBHelper dbhelper;
	
	/**
	 * Filled only once in initwight, so the called flags show the table as it was when the screen
	 * opened.
	 */
	private ArrayList<String> nativeid=new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(AppConfig.getAppConfig(this).getIntValue(
				"theme", R.style.Bule));
		setContentView(R.layout.activity_addrenmid);
		initwight();
	}

	private void initwight() {
		
		dbhelper=DBHelper.getInstance(this);
		
		try {
			remindDao=dbhelper.getAddRemindDao();
			listtable=remindDao.queryForAll();
			for (int j = 0; j < listtable.size(); j++) {
				nativeid.add(listtable.get(j).getId());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		list=new ArrayList<RemindMode>();
		listView=(PullToRefreshListView) findViewById(R.id.addremind_listview);
		listView.getRefreshableView().setHeaderDividersEnabled(false);   
		listView.getRefreshableView().setFooterDividersEnabled(false); 

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					isRefresh=true;
					currpage=1;
				getRemindlist();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					isRefresh=false;
					currpage++;
				getRemindlist();
			}
		});
		getRemindlist();
    }
	
	private void getRemindlist() {
		CommonUtil.getInstance().createProgressDialog(this);
		LinkedHashMap<String, String> map=new LinkedHashMap<String, String>();
		map.put("currentpage", String.valueOf(currpage));
		map.put("userid", AppConfig.getAppConfig(this).getStringValue("userid"));
		HttpManageYQS.getClockCallList(map, new HttpResponseHandlerYQS() {
			
			@Override
			public void onSuccessYQS(JSONObject body, int statusCode, Header[] headers) {
				CommonUtil.getInstance().dismissProgressDialog();
				listView.onRefreshComplete();
				try {
					if (body.getString("status").equals("0")) {
						// A pull-down replaces the list with page 1, while the first load and
						// pull-ups append.
						if (isRefresh==true) {
							list.clear();
						}
						
						JSONObject data=new JSONObject(body.getString("data"));
						int maxcurrpage=data.getInt("totalpage");
						// On the last page only pull-down stays enabled, so no request goes past
						// totalpage; an earlier page (say after a pull-down) can pull up again.
						if ( maxcurrpage== currpage) {
							listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}else{
							listView.setMode(PullToRefreshBase.Mode.BOTH);
						}
						ArrayList<RemindMode> remindlist=(ArrayList<RemindMode>) JSON.parseArray(data.getString("list"),RemindMode.class);
						for (int i = 0; i < remindlist.size(); i++) {
							// Marks each fetched entry "1" if its id is in the opening snapshot,
							// otherwise "0".
							if (nativeid.contains(remindlist.get(i).getId())) {
								remindlist.get(i).setIscalled("1");
							}else{
								remindlist.get(i).setIscalled("0");
							}
						}
						list.addAll(remindlist);
						// The first successful page creates and attaches the adapter; later pages
						// only notify it, since it holds the same list.
						if (adapter!=null) {
							adapter.notifyDataSetChanged();
						}else{
							adapter=new AddRemindAdapter(AddRemindActivity.this, list);
							listView.setAdapter(adapter);
						}
					}else{
						// A pull-up that brought no page asks for the same page next time.
						if (!isRefresh) {
							currpage--;
						}
						CommonUtil.showToast(AddRemindActivity.this, body.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailureYQS(String responseBody, Header[] headers, int statusCode, Throwable error) {
				CommonUtil.getInstance().dismissProgressDialog();
				listView.onRefreshComplete();
				// Undoes the pull-up's increment so the next pull-up asks for the same page again.
				if (!isRefresh) {
					currpage--;
				}
				CommonUtil.showToast(AddRemindActivity.this, "网络不给力");
			}
		});
	}

	public void Back(View v) {
		setResult(4);
		finish();
    }
    
	/**
	 * Diffs the opening snapshot against the table now. With snapshot {a,b} and table {b,c}, the
	 * intersection is {b}, so a is sent with "1" and c with "0".
	 */
	public void Sure(View v) {	   
		try {
			listtable_new=remindDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		List<String> remindid=new ArrayList<String>();
		List<String> remindid2=new ArrayList<String>();// 记录原有的
		List<String> remindid_new=new ArrayList<String>();// 记录从新选择后的id
		
		// No request is sent when the table was and is empty.
		if (listtable.size()>0) {
			for (int i = 0; i < listtable.size(); i++) {
				remindid.add(listtable.get(i).getId());
				remindid2.add(listtable.get(i).getId());
			}
			for (int j = 0; j < listtable_new.size(); j++) {
				remindid_new.add(listtable_new.get(j).getId());
			}
			// remindid becomes the ids present both before and now; anything outside it was either
			// removed or added.
			remindid.retainAll(remindid_new);
			for (int i = 0; i < remindid2.size(); i++) {// 去出原有的集合和修改后的的交集集合
				if (!remindid.contains(remindid2.get(i))) {			
					callids.add(remindid2.get(i));
					optypes.add("1");
				}
			}
			for (int i = 0; i < remindid_new.size(); i++) {// 如果原集和中不含这条数据就上传服务器
				if (!remindid.contains(remindid_new.get(i))) {
					callids.add(remindid_new.get(i));
					optypes.add("0");
				}
			}
			saveOrDeleteIsCall();
		}else if (listtable.size()<=0&&listtable_new.size()>0) {
			for (int i = 0; i < listtable_new.size(); i++) {
				callids.add(listtable_new.get(i).getId());
				optypes.add("0");
			}
			saveOrDeleteIsCall();
		}
		// Runs as soon as the request is started, without waiting for it; the request's success
		// callback calls finish again whatever the status.
		setResult(3);
		finish();
    }

	public void saveOrDeleteIsCall() {
		LinkedHashMap<String, String> map=new LinkedHashMap<String, String>();
		// Only the brackets are stripped, so ids are joined by ", ", for example "a, c" paired
		// with optype "1, 0".
		map.put("callid", callids.toString().replace("[", "").replace("]", ""));// 判断是否被选取的addremid的id
		map.put("userid", AppConfig.getAppConfig(this).getStringValue("userid"));// 当前用户的id
		map.put("optype", optypes.toString().replace("[", "").replace("]", "")); // 0是选中 1是取消选中
		HttpManageYQS.saveOrDeleteIsCall(map, new HttpResponseHandlerYQS() {
			
			@Override
			public void onSuccessYQS(JSONObject body, int statusCode, Header[] headers) {
				try {
					if (!body.getString("status").equals("0")) {
						finish();
					}else{
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailureYQS(String responseBody, Header[] headers, int statusCode, Throwable error) {
				CommonUtil.showToast(AddRemindActivity.this, "网络连接失败");
			}
		});
	}
		
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
