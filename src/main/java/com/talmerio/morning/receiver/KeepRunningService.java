/*
 * Keeps a background service alive. onCreate sets AppConfig.isRunning and registers
 * CommandReceiver for ACTION_USER_PRESENT and for broadcasts whose action is the service's name,
 * guarded by AppConfig.COMMAND_PERMISSION. onDestroy restarts the service while isRunning is still
 * true, so only a cmd -1 broadcast, which clears the flag before stopSelf, ends it for good.
 */
package com.talmerio.morning.receiver;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.talmerio.morning.utils.AppConfig;

/**
 * @ClassName: KeepRunningService
 * @Description: 常驻后台 service
 */
public class KeepRunningService extends Service {

	private CommandReceiver commandReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate() {
		super.onCreate();
	
		AppConfig.isRunning = true;
		commandReceiver = new CommandReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		// 命令广播（extra "cmd"）以服务类名为 action，只收本应用发出的
		filter.addAction(AppConfig.KEEP_RUNNING_SERVICE_NAME);
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(commandReceiver, filter, AppConfig.COMMAND_PERMISSION, null);
		Log.e("tag", "KeepRunningService onCreate!");
	}

	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("tag", "KeepRunningService onStartCommand!");
		return super.onStartCommand(intent,  START_STICKY, startId);
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(commandReceiver);
		Log.e("tag", "KeepRunningService onDestroy()!");
		
		// 被销毁后重新启动自身，收到停止命令的除外
		if (AppConfig.isRunning) {
			Intent intent = new Intent();
			intent.setClass(this, KeepRunningService.class);
			startService(intent);
		}

	}

	/**   
	* @Title: KeepRunningService.java
	* @Description: 广播接收者
	*/
	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_USER_PRESENT carries no "cmd" extra, so it falls to the default 0 and changes
			// nothing.
			int cmd = intent.getIntExtra("cmd", 0);
			if (cmd == -1) {
				// The flag is cleared before stopSelf so that onDestroy does not start the service
				// again.
				AppConfig.isRunning = false;
				KeepRunningService.this.stopSelf();
			}
			if (cmd == 1) {
				AppConfig.isRunning = true;
			}
		}
	}

}
