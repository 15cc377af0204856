/*
 * Shows reminder items as rows with a checkbox that adds or removes each reminder from the ORMLite
 * table behind remindDao and schedules or cancels AlarmManager broadcasts to AlarmReceiver.
 * Checking a row writes the item first (create or update, chosen by comparing ids with every
 * stored row), then computes its ring time and calls addAlarm. Weekly reminders get the soonest of
 * their weekday and time pairs as the main alarm, plus one extra alarm per later pair. Unchecking
 * looks the row up by id, passes the stored copy to cancelAlarm, then deletes every row with that
 * id.
 */
package com.talmerio.morning.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.talmerio.morning.R;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.mode.RemindMode;
import com.talmerio.morning.receiver.AlarmReceiver;
import com.talmerio.morning.utils.CommonUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class AddRemindAdapter extends BaseAdapter{

	/**
	 * Items are changed in place by the check listener (iscalled, alarmId, ringTime, repeatTime,
	 * creattime), so the caller's list shows the new state.
	 */
	private ArrayList<RemindMode> list;		//列表显示的提醒数据
	
	private List<RemindMode> listtable;		//从数据库中获取得到数据
	
	private Context context;
	
	private DBHelper dbhelper;
	private Dao<RemindMode, Integer> remindDao;		//提醒数据
			
	/**
	 * The context must be an Activity, since getView casts it to reach the layout inflater.
	 */
	public AddRemindAdapter(Context context,ArrayList<RemindMode> list) {
		this.list=list;
		this.context=context;
		dbhelper=DBHelper.getInstance(context);
		// If the DAO cannot be obtained, remindDao and listtable stay null.
		try {
			remindDao=dbhelper.getAddRemindDao();
			listtable=remindDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if(convertView==null){
			convertView=((Activity)context).getLayoutInflater().inflate(R.layout.item_addremind, null);
			holder=new ViewHolder();
			holder.item_img=(ImageView)convertView.findViewById(R.id.item_addremind_img);
			holder.item_title=(TextView)convertView.findViewById(R.id.item_addremind_title);
			holder.item_source=(TextView)convertView.findViewById(R.id.item_addremind_source);
			holder.item_week=(TextView)convertView.findViewById(R.id.item_addremind_week);
			holder.item_time=(TextView)convertView.findViewById(R.id.item_addremind_time);
			holder.item_number=(TextView)convertView.findViewById(R.id.item_addremind_number);
			holder.item_add=(CheckBox)convertView.findViewById(R.id.item_addremind_add);
			holder.item_content=(TextView)convertView.findViewById(R.id.item_addremind_content);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
	
		// Every field is set on each bind, because a reused row still shows the previous item's
		// values.
		CommonUtil.getCircleImage(list.get(position).getImgpath(),holder.item_img);
		
		holder.item_title.setText(list.get(position).getTitle());
		holder.item_source.setText(list.get(position).getFromname());
		
		//判断重复提醒的星期截取
		if(!list.get(position).getIsweekcycle().equals("0")){
			//重复提醒
			String week="";
			// callweek holds weekday numbers joined by commas; each is mapped through getWeek and
			// rejoined, and the substring drops the trailing comma, so "2,4" gives getWeek("2") +
			// "," + getWeek("4").
			String[] weeks=list.get(position).getCallweek().split(",");
			for (int i = 0; i < weeks.length; i++) {
				week=week+(CommonUtil.getInstance().getWeek(weeks[i]))+",";
			}
			week=week.substring(0, week.length()-1);
			holder.item_week.setText(week);
		}else{
			// A one-off reminder shows its date followed by its single weekday in parentheses.
			String week="("+CommonUtil.getInstance().getWeek(list.get(position).getCallweek())+")";
			holder.item_week.setText(list.get(position).getCalltime()+week);
		}
		
		holder.item_time.setText(list.get(position).getCallsecond());
		holder.item_number.setText(list.get(position).getCallcount()+"次提醒");
		holder.item_content.setText(list.get(position).getNote());
		
		//复用的视图上还挂着上一条目的监听，先移除以免设置选中状态时触发
		holder.item_add.setOnCheckedChangeListener(null);
		// Only "0" means not added; any other value shows the row as checked.
		if(list.get(position).getIscalled().equals("0")){
			holder.item_add.setText("");
			holder.item_add.setChecked(false);
		}else{
			holder.item_add.setText("已添加");
			holder.item_add.setChecked(true);
		}
		
		holder.item_add.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
			
				// Kept on the item, so the row shows its state again when it is bound anew.
				list.get(position).setIscalled(isChecked?"1":"0");
				if(isChecked){
					//判断数据库是需要插入还是更新
					try {
						// All stored ids are collected so that the create-or-update choice below
						// uses the current table.
						ArrayList<String> ids=new ArrayList<String>();
						listtable=remindDao.queryForAll();
						for (int i = 0; i < listtable.size(); i++) {
							ids.add(listtable.get(i).getId());
						}
						
						//设置闹钟和重复时间
						list.get(position).setAlarmId(list.get(position).getCallid()+1000);
						list.get(position).setRingTime(0);
						list.get(position).setRepeatTime("");
						
						if(ids.contains(list.get(position).getId())){
							//数据库中有需要插入的数据进行更新
							list.get(position).setCreattime(System.currentTimeMillis());
							remindDao.update(list.get(position));
						}else{
							list.get(position).setCreattime(System.currentTimeMillis());
							remindDao.create(list.get(position));
						}
						
						//判断得到的提醒是周期
						if(list.get(position).getIsweekcycle().equals("1")){
							long time=0;
							
							Calendar calendar = Calendar.getInstance(); 
							// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and the stored
							// weekday numbers are compared with it directly, so they use the same
							// scale.
							int da = calendar.get(Calendar.DAY_OF_WEEK);
							
							//星期提醒
							String[] weeks=list.get(position).getCallweek().split(",");
							String[] repeat=new String[weeks.length];
							
							//将重复的星期存起来
							for (int i = 0; i < weeks.length; i++) {
								// Each weekday is saved one lower, so callweek "2,4" is stored as
								// "[1, 3]".
								repeat[i]=""+(Integer.parseInt(weeks[i])-1);
							}
							list.get(position).setRepeatTime(Arrays.toString(repeat));
							
							//获取当前的时间
							time=System.currentTimeMillis();
							String date=CommonUtil.getInstance().timeMillisToString(time);
							String datetime=list.get(position).getCallsecond();
							// times[i] pairs with weeks[i], so callweek needs at least as many
							// entries as callsecond.
							String[] times=datetime.split(",");
							list.get(position).setRingTime(0);//重新计算最近的一次
							for (int i = 0; i < times.length; i++) {
								//根据今天与提醒星期的先后计算下一次提醒时间
								long next;
								// The day is already past this week, so the alarm moves into next
								// week: with today Thursday (5) and Monday (2), it adds 7 - (5 -
								// 2) = 4 days to today's date at that time.
								if(da>Integer.parseInt(weeks[i])){
									next=CommonUtil.getInstance().StringToTimeMillis((date+" "+times[i]+":00"))+(7-(da-Integer.parseInt(weeks[i])))*24*60*60*1000;
									
								}else if(da==Integer.parseInt(weeks[i])){
									// On the same weekday, a time that has already passed this
									// week moves 7 days ahead; otherwise it rings today.
									long t=CommonUtil.getInstance().StringToTimeMillis((date+" "+times[i]+":00"));
									//判断当前时间
									if(time>t){
										next=CommonUtil.getInstance().StringToTimeMillis((date+" "+times[i]+":00"))+7*24*60*60*1000;
									}else{
										next=t;
									}
								}else{
									// A later weekday this week: with today Monday (2) and
									// Wednesday (4), it adds 2 days.
									next=CommonUtil.getInstance().StringToTimeMillis((date+" "+times[i]+":00"))+(Integer.parseInt(weeks[i])-da)*24*60*60*1000;
								}
								// Each day keeps an alarm of its own: the soonest so far goes under the alarm id
								// (below), the later of it and this day under -(alarmId*10+i), cancelled with it.
								if(list.get(position).getRingTime()!=0){
									RemindMode day=new RemindMode();
									day.setIsweekcycle("1");
									day.setAlarmId(-(list.get(position).getAlarmId()*10+i));
									day.setRingTime(Math.max(next, list.get(position).getRingTime()));
									addAlarm(day);
								}
								// The soonest of its days and times is the next ring, not the last one listed.
								if(list.get(position).getRingTime()==0||next<list.get(position).getRingTime()){
									list.get(position).setRingTime(next);
								}
								// Saving and scheduling run on every pass, and FLAG_CANCEL_CURRENT
								// replaces the main alarm, so after the last pass it holds the
								// soonest time.
								remindDao.update(list.get(position));
								addAlarm(list.get(position));
						}
						holder.item_add.setText("已添加");
						
					}else{
						// A one-off reminder joins its date and time, with ":00" seconds, into one
						// timestamp.
						String date=list.get(position).getCalltime()+" "+list.get(position).getCallsecond()+":00";
						long datetime=CommonUtil.getInstance().StringToTimeMillis(date);
						//判断当前时间和闹钟时间的大小
						if(System.currentTimeMillis()>datetime){
							//闹钟时间已经过了，取消提醒
							remindDao.delete(list.get(position));
							list.get(position).setIscalled("0");
							Toast.makeText(context, "该提醒已过期", Toast.LENGTH_SHORT).show();
							// Unchecking fires this listener again, now in its unchecked branch.
							holder.item_add.setChecked(false);
						}else{
							list.get(position).setRingTime(datetime);
							remindDao.update(list.get(position));
							
							addAlarm(list.get(position));
							
							//更新
							holder.item_add.setText("已添加");
							
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
		
			}else{
				
				//删除取消
				//取消闹钟
				try {
					for (int i = 0; i < list.size(); i++) {
						Log.d("tag", "list.get(position).getId()="+list.get(position).getId());
					}
					
					for (int i = 0; i < listtable.size(); i++) {
						Log.i("tag",listtable.get(i).getId()+"");
					}
					
					// The stored copy is looked up by id, so cancelAlarm gets the alarmId and
					// callsecond that were actually used when scheduling.
					QueryBuilder<RemindMode, Integer> queryBuilder= remindDao.queryBuilder();
					
					queryBuilder.where().eq("id", list.get(position).getId());
					List<RemindMode> contents=queryBuilder.query();
					RemindMode content=null;
					if(contents.size()>0){
						content = contents.get(0);		
					}
					// With no stored row there is nothing to cancel, and the return also skips the
					// deletion below.
					if(content==null)
					{
						Toast.makeText(context,"取消失败", Toast.LENGTH_SHORT).show();
						return ;
					}else{
						cancelAlarm(content);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				

				//删除提醒数据
				try {
					// Read again, so a row stored since the last query is removed too.
					listtable=remindDao.queryForAll();
					for (int i = 0; i < listtable.size(); i++) {
						if(listtable.get(i).getId().equals(list.get(position).getId())){
							remindDao.delete(listtable.get(i));
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				holder.item_add.setText("");
				
				
			}
			
			}
			
		});
		
		
		
		return convertView;
	}
	
	/**
	 * Caches the row's child views in the view tag, so reused rows skip findViewById.
	 */
	class ViewHolder{
		ImageView item_img;
		TextView item_title;
		TextView item_source;
		TextView item_week;
		TextView item_time;
		TextView item_number;
		CheckBox item_add;
		TextView item_content;
	}
	
	
	
	/** 添加提醒闹钟 **/
	private void addAlarm(RemindMode mode) {
		// Weekly alarms are always set, even for a past ring time; one-off alarms are set only
		// while their time is still ahead.
		if(mode.getIsweekcycle().equals("1")){
			//星期提醒
			Intent intent = new Intent(context.getApplicationContext(),
					AlarmReceiver.class);
			intent.setAction("remind");
			intent.putExtra("alarmId", mode.getAlarmId());
			intent.putExtra("ringTime", mode.getRingTime());
			intent.putExtra("isRepeat", true);
			
			// The alarm id is the request code, and FLAG_CANCEL_CURRENT replaces any pending alarm
			// with the same id and intent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,mode.getAlarmId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, mode.getRingTime(),
					pendingIntent);
			Toast.makeText(context, "是重复！", Toast.LENGTH_SHORT).show();
			
		}else{
			//判断是不是在闹钟时间之前
			if(System.currentTimeMillis()>mode.getRingTime()){
				Toast.makeText(context, "该提醒已过期", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(context.getApplicationContext(),
						AlarmReceiver.class);
				intent.setAction("remind");
				intent.putExtra("alarmId", mode.getAlarmId());
				intent.putExtra("ringTime", mode.getRingTime());
				intent.putExtra("isRepeat", false);
				
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context,mode.getAlarmId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, mode.getRingTime(),
						pendingIntent);
				Toast.makeText(context, "不是重复！", Toast.LENGTH_SHORT).show();
			}
		}
					
	}
	
	
	
	/** 取消闹钟 **/
	private void cancelAlarm(RemindMode mode) {
		// A null item only shows the failure toast.
		if(mode==null)
		{
			
			Toast.makeText(context,"取消失败", Toast.LENGTH_SHORT).show();
			return ;
		}
		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
		intent.setAction("remind");
		intent.putExtra("alarmId", mode.getAlarmId());
		intent.putExtra("ringTime", mode.getRingTime());
		intent.putExtra("isRepeat", true);
		
		// AlarmManager.cancel matches pending alarms by request code and intent identity (action
		// and component as addAlarm set them). Extras take no part in the match.
		PendingIntent pi = PendingIntent.getBroadcast(context, mode.getAlarmId(), intent, 0);
		mgr.cancel(pi);
		// The alarms of a weekly reminder's other days, set under -(alarmId*10+i).
		for (int i = 1; i < mode.getCallsecond().split(",").length; i++) {
			// The loop starts at 1 because on the first pass ringTime is still 0, so no extra
			// alarm is set for index 0; for alarmId 1005 with three times, it cancels request
			// codes -10051 and -10052.
			mgr.cancel(PendingIntent.getBroadcast(context, -(mode.getAlarmId()*10+i), intent, 0));
		}
	}
	
}
