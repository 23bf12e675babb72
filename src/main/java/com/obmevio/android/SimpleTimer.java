package com.obmevio.android;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts seconds on the main looper. Each second onTick gets the seconds counted since start; once
 * they reach the finish seconds the timer stops and onEnd runs once.
 */
public class SimpleTimer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long finishSeconds;
	private long seconds;
	private OnTickListener onTickListener;
	private OnEndListener onEndListener;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			seconds++;
			if (onTickListener != null) {
				onTickListener.onTick(seconds);
			}
			if (seconds >= finishSeconds) {
				stop();
				if (onEndListener != null) {
					onEndListener.onEnd();
				}
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	public SimpleTimer(long finishSeconds) {
		this.finishSeconds = finishSeconds;
	}
	/** Starts counting from 0, restarting a running count. */
	public void start() {
		stop();
		seconds = 0;
		handler.postDelayed(tick, 1000);
	}
	public void stop() {
		handler.removeCallbacks(tick);
	}
	public void setFinishSeconds(long finishSeconds) {
		this.finishSeconds = finishSeconds;
	}
	public void setOnTickListener(OnTickListener onTickListener) {
		this.onTickListener = onTickListener;
	}
	public void setOnEndListener(OnEndListener onEndListener) {
		this.onEndListener = onEndListener;
	}

	public interface OnTickListener {
		void onTick(long seconds);
	}
	public interface OnEndListener {
		void onEnd();
	}
}
