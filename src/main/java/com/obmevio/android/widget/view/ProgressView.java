/*
 * Builds a padded vertical panel holding a spinner and a text line, and adds it centred over the
 * activity's content. A single private show switches the panel between spinner mode and message
 * mode, so the spinner and the message are never shown together.
 */
package com.obmevio.android.widget.view;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmevio.android.R;

/**
 * A spinner with a message, centred over the game activity. Hidden until show or showError; a
 * tap hides it.
 */
public class ProgressView extends LinearLayout {
	private final ProgressBar bar;
	private final TextView text;

	public ProgressView(Activity activity) {
		super(activity);
		setId(R.id.wg_progress);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// 16dp in pixels; for example, at density 2 this gives 32 px.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		setBackgroundResource(R.color.wg_panel);
		bar = new ProgressBar(activity);
		addView(bar);
		text = new TextView(activity);
		text.setId(R.id.wg_progress_text);
		text.setTextColor(getResources().getColor(R.color.wg_text));
		addView(text);
		// A tap on the panel hides it in either mode, including while the spinner runs.
		setOnClickListener(v -> hide());
		setVisibility(GONE);
		activity.addContentView(this, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void show() {
		show(null);
	}

	public void hide() {
		setVisibility(GONE);
	}

	/** hides the spinner and shows the message */
	public void showError(String message) {
		show(message);
	}

	private void show(String message) {
		// Null means spinner mode; any non-null message, even an empty one, hides the spinner and
		// shows the text.
		bar.setVisibility(message == null ? VISIBLE : GONE);
		text.setVisibility(message == null ? GONE : VISIBLE);
		text.setText(message);
		setVisibility(VISIBLE);
		// Keeps the panel above any views added to the content after it.
		bringToFront();
	}
}
