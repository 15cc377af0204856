/*
 * Runs ring downloads in the background. CommandReceiver listens for "BBBBB" broadcasts guarded by
 * AppConfig.COMMAND_PERMISSION: cmd 2 queues a serialized OnlineRingMode and starts a Download,
 * and cmd -1 stops the service. Each Download runs on a pool of five threads and writes
 * ringname.wav under Morning/DownLoad on external storage. While it downloads, it posts messages 0
 * (start), 1 (about each hundredth of the file) and 2 (done) to its Handler. The Handler
 * broadcasts "AAAAA" progress with the ring's index and keeps one shared notification whose count,
 * notif_index, tracks downloads in progress.
 */
package com.talmerio.morning.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.talmerio.morning.R;
import com.talmerio.morning.mode.OnlineRingMode;
import com.talmerio.morning.utils.AppConfig;
import com.talmerio.morning.utils.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * @Description:铃声下载 service
 */
@SuppressWarnings("unused")
public class DownLoadRingService extends Service {
	private CommandReceiver commandReceiver;
	/**
	 * Pending downloads. A model is added on cmd 2 and removed when its Download starts.
	 */
	private List<OnlineRingMode> list = new ArrayList<OnlineRingMode>();
	private ExecutorService executorService = Executors
			.newFixedThreadPool(5);// 最多同时下载5个铃声
	private NotificationManager mNotificationManager = null;
	private Notification notification;

	// Notification.setLatestEventInfo is gone from the SDK: the same texts are set through Notification.Builder.
	private void setLatestEventInfo(Context context, CharSequence title, CharSequence text, PendingIntent intent) {
		// This reads icon and when from the current notification before replacing it, so
		// notification must already exist. notificationInit builds it before any call.
		notification = new Notification.Builder(context).setSmallIcon(notification.icon).setWhen(notification.when)
				.setContentTitle(title).setContentText(text).setContentIntent(intent).build();
	}

	/**
	 * Counts downloads that have sent message 0 and not yet finished. It is shared by all
	 * Downloads and drives the notification text.
	 */
	private int notif_index = 0;

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("tag", "onBind!");
		return null;
	}

	/**
	 * 创建时注册接收器
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("tag", "onCreate!");
		commandReceiver = new CommandReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BBBBB");
		registerReceiver(commandReceiver, filter, AppConfig.COMMAND_PERMISSION, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(commandReceiver);
		executorService.shutdown();
	}

	/**
	 * 
	 * @Description: 内部广播接收类
	 */
	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The default of -2 means a broadcast without a "cmd" extra matches neither command.
			int cmd = intent.getIntExtra("cmd", -2);
			if (cmd == -1) {
				DownLoadRingService.this.stopSelf();
			}
			if (cmd == 2) {
				OnlineRingMode downloadModel = (OnlineRingMode) intent
						.getSerializableExtra("data");
				Log.d("tag", "" + downloadModel.getRingpath());

				// contains relies on OnlineRingMode's equals, so a model already pending is not
				// queued twice.
				if (!list.contains(downloadModel)) {
					list.add(downloadModel);
				}
				for (int i = 0; i < list.size(); i++) {
					new Download(list.get(i)).start();
				}
			}

		}
	}

	/**
	 * 
	 * @Title: DownLoadRingService.java
	 * @Description:下载的实现类
	 */
	private class Download {

		float fileSize = 0;

		private int FileLength;
		private URLConnection connection;
		private InputStream inputStream;
		private OutputStream outputStream;
		private String savePathString;
		int progressBarNum = 0;
		private boolean isrunning = true;
		private OnlineRingMode mDownloadModel;

		public Download(OnlineRingMode downloadModel) {
			super();
			mDownloadModel = downloadModel;
		}

		public void start() {
			// Removing the model before submitting means a later cmd 2 for the same ring queues it
			// again rather than finding it pending.
			list.remove(mDownloadModel);
			executorService.submit(new Runnable() {

				@Override
				public void run() {
					Thread th = new Thread() {

						public void run() {
							try {
								if (CommonUtil.sdCardIsAvailable()) {
									DownFile(mDownloadModel.getRingname()
											+ ".wav", mDownloadModel
											.getRingpath());
								} else {
									CommonUtil
											.showToast(
													DownLoadRingService.this,
													"");
								}
							} catch (Exception e) {
								Log.e("tag", "error: " + e.getMessage(), e);
							}
						};
					};
					th.run();// 在线程池的线程上下载，最多同时5个
				}
			});
		}

		/**
		 * savePath is a file name relative to the download folder, and urlString is the ring's
		 * source URL.
		 */
		public void DownFile(String savePath, String urlString) {
			savePathString = savePath;

			try {
				URL url = new URL(urlString);
				connection = url.openConnection();
				if (connection.getReadTimeout() == 5) {
					return;
				}
				inputStream = connection.getInputStream();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// inputStream stays null when the URL is malformed or opening the stream failed.
			// Returning here keeps an empty file from being created.
			if (inputStream == null) {
				// 连接失败，不留空文件
				CommonUtil.showToast(DownLoadRingService.this, "铃声下载失败");
				return;
			}
			String dirPath = Environment.getExternalStorageDirectory()
					+ "/Morning/DownLoad/";
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File file = new File(dir.getAbsolutePath() + "/" + savePathString);
			try {
				// The file's resolved path must lie inside the download folder. A ring name with
				// ".." segments that resolves elsewhere is not written.
				if (!file.getCanonicalPath().startsWith(
						dir.getCanonicalPath() + File.separator)) {
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Message 0 is sent before any bytes are read, so the notification counts this
			// download before progress messages arrive.
			Message message = Message.obtain();
			try {
				isrunning = true;
				outputStream = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int numread;
				FileLength = connection.getContentLength();
				message.what = 0;
				// Integer division gives the one-percent step. For example, 250000 bytes gives
				// 2500, so about every third 1024-byte read sends message 1. An unknown length of
				// -1 gives 0.
				float prmSize = FileLength / 100;
				fileSize = 0;
				handler.sendMessage(message);

				while (true) {
					numread = inputStream.read(buffer);
					if (numread == -1) {
						break;
					}
					outputStream.write(buffer, 0, numread);// 写入文件

					fileSize += numread;

					if (FileLength > 0 && fileSize > prmSize) {// 长度未知时不计进度
						fileSize = 0;

						progressBarNum += 1;
						Message message1 = new Message();
						message1.what = 1;
						handler.sendMessage(message1);

					}
				}
				Message message2 = new Message();
				message2.what = 2;
				handler.sendMessage(message2);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// inputStream is non-null here because a null stream returned earlier.
					inputStream.close();
					if (outputStream != null)
						outputStream.close();
				} catch (Exception e) {
					Log.e("tag", "error: " + e.getMessage(), e);
				}
			}
		}

		/**
		 * 
		 * @Title: DownLoadRingService.java
		 * @Description:在notification上显示下载进度，并广播进度
		 */

		@SuppressLint("HandlerLeak")
		private Handler handler = new Handler() {
			@SuppressLint("HandlerLeak")
			public void handleMessage(Message msg) {
				// isrunning is set to true in DownFile before message 0 is sent, so all three
				// messages get handled.
				if (!Thread.currentThread().isInterrupted() && isrunning) {
					switch (msg.what) {
					// 读取文件大小，初始化notification
					case 0:
						notificationInit();
						break;
					case 1:
						// 发送广播，设置进度条进度
						Intent intent = new Intent();
						intent.setAction("AAAAA");
						intent.putExtra("cmd", 1);
						intent.putExtra("progress", progressBarNum);
						intent.putExtra("index", mDownloadModel.getIndex());
						sendBroadcast(intent);

						break;
					case 2:
						// 下载完成，销毁进度，
						Intent in = new Intent();
						in.setAction("AAAAA");
						in.putExtra("cmd", 1);
						in.putExtra("progress", 100);
						in.putExtra("index", mDownloadModel.getIndex());
						sendBroadcast(in);

						progressBarNum = 0;

						// 是否还有更多下载项存在，如果有更多下载项就修改文字
						if (notif_index - 1 != 0) {
							DownLoadRingService.this
									.setLatestEventInfo(
											DownLoadRingService.this,
											"",
											"" + (notif_index - 1)
													+ "个铃声正在下载",
											notification.contentIntent);
							mNotificationManager
									.notify(0, notification);
							notif_index--;
						} else {
							// 该项下载完以后，所有下载项已执行完毕
							notif_index = 0;
							DownLoadRingService.this
									.setLatestEventInfo(
											DownLoadRingService.this,
											"",
											"",
											notification.contentIntent);

							mNotificationManager
									.notify(0, notification);
							mNotificationManager.cancelAll();
						}

						break;
					default:
						break;
					}
				}
			}
		};

		/**
		 * 开始下载时，更新通知
		 */
		private void notificationInit() {

			// Each message 0 adds one. Message 2 removes it again.
			notif_index++;

			// The first download builds the notification and its content intent. Later ones only
			// rewrite the text, with a null content intent.
			if (notification == null) {
				mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				int icon = R.drawable.icon;
				CharSequence tickerText = "";
				long when = System.currentTimeMillis();
				notification = new Notification(icon, tickerText, when);
				Context context = DownLoadRingService.this;
				CharSequence contentTitle = "";
				CharSequence contentText = ""
						+ notif_index
						+ "个铃声正在下载";
				Intent notificationIntent = new Intent(DownLoadRingService.this,
						DownLoadRingService.class);
				PendingIntent contentIntent = PendingIntent.getActivity(
						DownLoadRingService.this, 0, notificationIntent, 0);
				notification.contentIntent = contentIntent;

				setLatestEventInfo(context, contentTitle,
						contentText, contentIntent);
				mNotificationManager.notify(0, notification);
			} else {
				setLatestEventInfo(DownLoadRingService.this, "",
						"" + notif_index
								+ "个铃声正在下载",
						null);
				mNotificationManager.notify(0, notification);
			}

		}

	}
}
