/*
 * Builds, in code, a centred vertical panel on a translucent dark grey background. It holds a
 * spinner with a white text line under it, and callers set that text through setText.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a line of text under it, shown and hidden with setVisibility.
 */
public class CustomProgressBar extends LinearLayout {
	TextView textView;

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// Padding values are raw pixels, not scaled by screen density.
		setPadding(40, 30, 40, 30);
		// The 0xcc alpha is 204 of 255, so the grey is about 80% opaque.
		setBackgroundColor(0xcc333333);
		addView(new ProgressBar(context));
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		addView(textView);
	}

	public void setText(String text) {
		textView.setText(text);
	}
}
