/*
 * Shows a bottom sheet of up to eight styled buttons that slides up when created and slides down
 * after any click. Callers queue buttons with addButton before the dialog is shown, and onCreate
 * binds each queued title, style and listener to the matching layout slot and hides the unused
 * slots. While created, it holds a broadcast receiver for the SHUV_SERV_NOT action, and dismiss
 * unregisters it.
 */
package com.torledex.shuv;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionSheetDialog extends Dialog implements View.OnClickListener {
	
	public final int MAX_BUTTONS = 8;
	/**
	 * Slot i of titles, styles, listeners and buttons maps to the view id at index i here, so this
	 * array and MAX_BUTTONS must stay the same length.
	 */
	public final int[] buttonIds = new int[] { R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8 };

	private String title;
	private String[] titles = new String[MAX_BUTTONS];
	private int[] styles = new int[MAX_BUTTONS];
	private View.OnClickListener[] listeners = new View.OnClickListener[MAX_BUTTONS];
	private int buttonCount;
	private Button[] buttons = new Button[MAX_BUTTONS];
	
	private BroadcastReceiver dismissReceiver;
	
	public ActionSheetDialog(Context context) {
		super(context, R.style.ShuvTheme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_sheet);
		
		// The title view is only made visible when a title is set; otherwise it keeps the layout's
		// own visibility.
		if (title != null) {
			TextView txtTitle = (TextView)findViewById(R.id.title);
			txtTitle.setText(title);
			txtTitle.setVisibility(View.VISIBLE);
			txtTitle.setTypeface(FontCache.getTypeface("futura.ttf", getContext()));
		}
		
		for (int i = 0; i < MAX_BUTTONS; i++) {
			buttons[i] = (Button)findViewById(buttonIds[i]);
			if (buttonCount > i) {
				buttons[i].setOnClickListener(this);
				buttons[i].setText(titles[i]);
				// Style 0 is gray, 1 is red and 2 is blue; any other value keeps the layout's
				// default look.
				switch (styles[i]) {
					case 1:
						buttons[i].setBackgroundResource(R.drawable.btn_red_big);
						buttons[i].setTextColor(getContext().getResources().getColorStateList(R.color.red_text));
						break;
					case 0:
						buttons[i].setBackgroundResource(R.drawable.btn_gray_big);
						buttons[i].setTextColor(getContext().getResources().getColorStateList(R.color.gray_text));
						break;
					case 2:
						buttons[i].setBackgroundResource(R.drawable.btn_blue_big);
						buttons[i].setTextColor(getContext().getResources().getColorStateList(R.color.blue_text));
						break;
				}
			} else {
				// Slots at or past buttonCount are removed from the layout with GONE. For example,
				// with three buttons added, slots 3 to 7 are hidden.
				buttons[i].setVisibility(View.GONE);
			}
		}
		final LinearLayout container = (LinearLayout)findViewById(R.id.container);
		Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up);
		container.startAnimation(slideUp);
		
		dismissReceiver = new CallReceiver(this);
		// The receiver is registered with ShuvService.NOTICE_PERMISSION, so only senders holding
		// that permission can reach it.
		getContext().registerReceiver(dismissReceiver, new IntentFilter("SHUV_SERV_NOT"), ShuvService.NOTICE_PERMISSION, null);
	}
	
	@Override
	public void dismiss() {
		if (dismissReceiver != null) {
			getContext().unregisterReceiver(dismissReceiver);
			// The receiver is nulled after unregistering, so a second dismiss does not unregister
			// it again, which would throw.
			dismissReceiver = null;
		}
		super.dismiss();
	}
	
	/**
	 * Each call fills slot buttonCount of the fixed arrays, so at most MAX_BUTTONS calls fit.
	 * Calls must come before onCreate, which reads the count only once.
	 */
	public ActionSheetDialog addButton(String title, int style, View.OnClickListener listener) {
		titles[buttonCount] = title;
		styles[buttonCount] = style;
		listeners[buttonCount] = listener;
		buttonCount++;
		return this;
	}
	
	public void onClick(View v) {
		// Only the listener of the clicked slot runs. The slide-out then starts for every click,
		// with or without a listener.
		for (int i = 0; i < buttonCount; i++)
			if (buttons[i] == v) {
				if (listeners[i] != null) listeners[i].onClick(v);
				break;
			}
		
		final LinearLayout container = (LinearLayout)findViewById(R.id.container);
		Animation slideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_down);
		slideDown.setAnimationListener(new AnimationEndListener(this));
		container.startAnimation(slideDown);
	}
}
