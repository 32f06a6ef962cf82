/*
 * Downloads a file from the URL in the starting intent into the external-storage download folder
 * on a background thread, while an ongoing notification shows its progress. The worker thread only
 * writes bytes and posts message codes through sendMessage. The main-thread handler turns those
 * codes into notification updates, a broadcast carrying the saved path, or removal of the
 * notification. The fields fileSize, downloadFileSize, path and cancelled are shared by both
 * threads, and onStart must set the target class and serviceName before the handler reads them.
 */
package com.welrozo.sns.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.welrozo.sns.R;
import com.welrozo.sns.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends Service 
{
	
	/**
	 * A single id is reused, so each notify call replaces the earlier progress view instead of
	 * adding another notification.
	 */
	private static final int NOTIFY_ID = 0;
	
	/** The screens take the finished download only from a sender that holds this permission. */
	public static final String PERMISSION = "com.welrozo.sns.permission.DOWNLOAD";
	
	/**
	 * Codes carried in Message.what from the download thread to the handler, which switches on
	 * them.
	 */
	private static final int DOWNLOAD_START = 0;
	
	private static final int DOWNLOAD_COMPLETE = 2;
	
	private static final int DOWNLOAD_RATE = 1;
	
	//下载取消
	private static final int DOWNLOAD_CANCEL = 3;
	
	private Context mContext = this;
	
	private NotificationManager mNotificationManager;
	
	private Notification mNotification;
	
	/**
	 * Expected byte count from the length extra; the read loop stops once downloadFileSize reaches
	 * it, and the handler uses it as the progress bar maximum.
	 */
	private int fileSize = 0;
	
	/**
	 * Bytes written so far, reset to zero at the start of each download and incremented only by
	 * the download thread.
	 */
	private int downloadFileSize = 0;
	
	/**
	 * Static, so it keeps the class named by the latest onStart across instances; it is used as
	 * the target of both notification taps.
	 */
	private static Class<BaseActivity> activity;
	
	private String serviceName;
	
	/**
	 * Stays empty until downloadApk sets it just before writing; the completion broadcast and the
	 * install intent both read it.
	 */
	private String path = "";
	
	/**
	 * Volatile because onDestroy sets it on the main thread while the read loop checks it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onStart(final Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		
		
        try {
        	// If the class is not found, the exception is only printed and activity keeps whatever
        	// value it already had.
        	activity = (Class<BaseActivity>) Class.forName(intent.getStringExtra("className"));
        	
        	serviceName = intent.getStringExtra("serviceName");
        	
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		// Without the length extra the expected size is 1000000 bytes, and the read loop ends once
		// that many bytes are written.
		fileSize = intent.getIntExtra("length",1000000);
		
		int icon = R.drawable.icon;
		CharSequence tickerText = "开始下载";
		long when = System.currentTimeMillis(); //通知产生的时间
		
		mNotification = new Notification(icon,tickerText,when);
		mNotification.flags = Notification.FLAG_ONGOING_EVENT; //将此通知放到通知栏的"Ongoing"列表中
		
		RemoteViews rv = new RemoteViews(mContext.getPackageName(),R.layout.download_notification_layout);
		
		//设置下载过程中，点击通知栏，回到指定的界面
        mNotification.contentView = rv;  
        Intent activityIntent = new Intent(this, activity);  
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
        mNotification.contentIntent = contentIntent;
        mNotificationManager.notify(NOTIFY_ID, mNotification);  
		// The network read runs on a new thread so that onStart returns without blocking the main
		// thread; the URL comes from the apkUpdate extra.
		new Thread()
		{
			public void run()
			{
				String apkUpdate = intent.getStringExtra("apkUpdate");
				startDownload(apkUpdate);
			}
		}.start();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Only raises the flag; the read loop checks it after each chunk, so a read that is
		// already in progress finishes first.
		cancelled = true;
	}
	
	//开始下载
	private void startDownload(String url)
	{
		// Cleared before each download so that a flag left over from an earlier failure does not
		// stop this one.
		cancelled = false;
		try {
			downloadApk(url);
		} catch (IOException e) {
			e.printStackTrace();
			//下载失败时同取消一样，去掉通知并停止服务
			cancelled = true;
		}
		
		// Covers both a failed and a cancelled download; the handler then removes the notification
		// and stops the service.
		if(cancelled)
		{
			sendMessage(DOWNLOAD_CANCEL);
		}
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	//更新下载状态的handler
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Runs on the main thread because the handler is created while the service is
			// constructed there.
			switch (msg.what) 
			{
				//下载进度
				case DOWNLOAD_RATE:
				{
					// With 250000 of 1000000 bytes, for example, the text shows 25% and the bar is
					// set to 250000 out of 1000000.
					if(downloadFileSize < fileSize)
					{
						RemoteViews rv = mNotification.contentView;
						rv.setTextViewText(R.id.rate, ((downloadFileSize * 100) / fileSize) + "%");
						rv.setProgressBar(R.id.progress, fileSize, downloadFileSize, false);
					}
					else
					{
						//当下载完成时，通知栏变成一个普通的通知
						mNotification.flags = Notification.FLAG_AUTO_CANCEL; //加个AUTO_CANCEL一敲就掉，所以用16
						// Dropping the custom view lets setLatestEventInfo show a standard title
						// and text, and a tap passes the saved path as install_apk to the target
						// screen.
						mNotification.contentView = null;
						Intent installIntent = new Intent(mContext,activity);
						installIntent.putExtra("install_apk", path);
						PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, installIntent,PendingIntent.FLAG_UPDATE_CURRENT);
						mNotification.setLatestEventInfo(mContext, "下载完成", "文件已下载完毕", contentIntent);
					}
					
					mNotificationManager.notify(NOTIFY_ID, mNotification);
					
					// The service stops itself only after the final notification has been posted,
					// so the finished notice stays visible.
					if(downloadFileSize >= fileSize)
					{
						stopSelf();
					}
					break;
				}
				case DOWNLOAD_COMPLETE:
				{
					// The broadcast action is the caller-supplied serviceName, and the saved file
					// path travels in the apkUpdate extra.
					Intent intent = new Intent();
					intent.setAction(serviceName);
					intent.putExtra("apkUpdate", path);
					sendBroadcast(intent);
					break;	
				}
				//下载取消
				case DOWNLOAD_CANCEL :
				{
					//取消下载，把notification取消掉。
					mNotificationManager.cancel(NOTIFY_ID);
					stopSelf();
				}
				default :
					break;
			}
		}
	};
	
	private void downloadApk(String urlString) throws IOException 
	{
		String esPath = Environment.getExternalStorageDirectory().getPath()+ "/download";
		File fileDir = new File(esPath);
		// If the folder cannot be created, opening the output stream below throws
		// FileNotFoundException, an IOException that startDownload handles as a cancel.
		if (!fileDir.exists())
			fileDir.mkdir();

		URL url = new URL(urlString);
		URLConnection uc = url.openConnection();
		uc.connect();

		InputStream is = uc.getInputStream();
		if (is == null) {
			throw new RuntimeException("stream is null");
		}
		
		// A fixed file name is used, so each download overwrites the previous file.
		path = esPath + "/hupu_bbs.apk";
		FileOutputStream fos = new FileOutputStream(path);
		byte[] buf = new byte[1024];
		int numread = 0;
		
		downloadFileSize = 0;
		
		// Each chunk of up to 1024 bytes is written and counted, and a progress message is posted
		// for every chunk; the loop ends at end of stream, on cancel, or once the count reaches
		// fileSize.
		do 
		{
			numread = is.read(buf);

			if (numread != -1) {
				fos.write(buf, 0, numread);
				
				downloadFileSize+=numread;
				
				//通知更新Progress
				sendMessage(DOWNLOAD_RATE);
			}
		
		} while (numread != -1 && !cancelled && downloadFileSize < fileSize);
		
		// Ending at end of stream and ending by reaching fileSize both post DOWNLOAD_COMPLETE.
		if(cancelled)
		{
			sendMessage(DOWNLOAD_CANCEL);
		}
		else
		{
			//下载完成
			sendMessage(DOWNLOAD_COMPLETE);
		}

		try 
		{
			fos.close();
			is.close();
		} 
		catch (Exception ex) 
		{
			
		}
	}
	//发消息更新下载状态
	private void sendMessage(int what)
	{
		// obtainMessage takes a pooled Message already bound to this handler.
		Message msg = handler.obtainMessage();
		msg.what = what;
		handler.sendMessage(msg);
	}
}
