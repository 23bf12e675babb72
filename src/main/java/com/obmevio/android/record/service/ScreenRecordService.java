package com.obmevio.android.record.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obmevio.android.WGSDK;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the screen to an .mp4 file in the app's external Movies folder until it is stopped.
 * Started by WGSDK with a granted screen-capture result as its extras, plus the MediaRecorder
 * output format in the int extra "EXTRA_VIDEO_FORMAT".
 */
public class ScreenRecordService extends Service {
	private MediaProjection projection;
	private MediaRecorder recorder;
	private VirtualDisplay display;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Android Q and up only hand out a projection to a foreground service of this type.
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getSystemService(NotificationManager.class).createNotificationChannel(
						new NotificationChannel("wgsdk_record", "Screen recording", NotificationManager.IMPORTANCE_LOW));
				builder = new Notification.Builder(this, "wgsdk_record");
			} else {
				builder = new Notification.Builder(this);
			}
			Notification notification = builder.setSmallIcon(android.R.drawable.presence_video_online)
					.setContentTitle("Screen recording").build();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
			} else {
				startForeground(1, notification);
			}

			MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
			projection = manager.getMediaProjection(Activity.RESULT_OK, intent);
			// Android 14 and up need this callback before a virtual display; a null projection fails here.
			projection.registerCallback(new MediaProjection.Callback() {
				@Override
				public void onStop() {
					stopSelf();
				}
			}, null);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			recorder.setOutputFormat(intent.getIntExtra("EXTRA_VIDEO_FORMAT", MediaRecorder.OutputFormat.MPEG_4));
			recorder.setOutputFile(new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), name).getAbsolutePath());
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
			recorder.setVideoFrameRate(30);
			recorder.setVideoEncodingBitRate(5 * 1024 * 1024);
			recorder.prepare();
			display = projection.createVirtualDisplay(WGSDK.TAG, metrics.widthPixels, metrics.heightPixels,
					metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
			recorder.start();
		} catch (Exception e) {
			Log.e(WGSDK.TAG, "screen record failed", e);
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// Thrown when recording never started or recorded nothing.
				Log.e(WGSDK.TAG, "screen record stop failed", e);
			}
			recorder.reset();
			recorder.release();
		}
		if (display != null) {
			display.release();
		}
		if (projection != null) {
			projection.stop();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
