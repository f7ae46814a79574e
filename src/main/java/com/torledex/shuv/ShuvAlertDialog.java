/*
 * A themed alert dialog built with chained setters. The title, message and up to two buttons are
 * kept in fields and applied to the alert_dlg layout in onCreate, which runs on the first show, so
 * they must be set before then; only addCancelButton also changes a dialog that is already built.
 * A button click runs its listener and then dismisses the dialog. While built, the dialog closes
 * itself on an incoming call or image broadcast.
 */
package com.torledex.shuv;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ShuvAlertDialog extends Dialog implements View.OnClickListener {

	/**
	 * Text colours for the first and second button; setButtonColors must supply at least two
	 * entries.
	 */
	private int[] buttonColors = { Color.BLACK, Color.BLACK };
	private String title, message;
	private String singleButtonText, firstButtonText, secondButtonText;
	private View.OnClickListener singleButtonListener, firstButtonListener, secondButtonListener;
	private BroadcastReceiver dismissReceiver;
	private Button firstButton, secondButton;

	public ShuvAlertDialog(Context context) {
		super(context, R.style.ShuvTheme);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dlg);
		
		Typeface shuvFont = FontCache.getTypeface("futura.ttf", getContext());

		TextView titleLabel = (TextView)findViewById(R.id.title);
		titleLabel.setTypeface(shuvFont);
		// A missing title or message is hidden rather than shown empty.
		if(title != null)
			titleLabel.setText(title);
		else
			titleLabel.setVisibility(View.GONE);
		
		TextView messageLabel = (TextView)findViewById(R.id.message);
		if(message != null)
			messageLabel.setText(message);
		else
			messageLabel.setVisibility(View.GONE);
		
		firstButton = ((Button)findViewById(R.id.btn1));
		secondButton = ((Button)findViewById(R.id.btn2));

		firstButton.setTextColor(buttonColors[0]);
		firstButton.setTypeface(shuvFont);
		secondButton.setTypeface(shuvFont);
		secondButton.setTextColor(buttonColors[1]);

		// A single button takes precedence over a pair, and a pair needs both texts. With neither,
		// both buttons are hidden, so only a dismiss call or a cancel can close the dialog.
		if(singleButtonText != null) {
			firstButton.setText(this.singleButtonText);
			firstButton.setOnClickListener(this);
			secondButton.setVisibility(View.GONE);
		} else if((firstButtonText != null) && (secondButtonText != null)) {
			firstButton.setText(this.firstButtonText);
			firstButton.setOnClickListener(this);
			secondButton.setText(this.secondButtonText);
			secondButton.setOnClickListener(this);
		} else {
			firstButton.setVisibility(View.GONE);
			secondButton.setVisibility(View.GONE);
		}
    	dismissReceiver = new AlertDismissReceiver(this);
		// Registered with ShuvService.NOTICE_PERMISSION, so only senders holding that permission
		// reach AlertDismissReceiver.
		getContext().registerReceiver(dismissReceiver, new IntentFilter("SHUV_SERV_NOT"), ShuvService.NOTICE_PERMISSION, null);
	}
	
	public void dismiss() {
		// Unregisters once and nulls the field, so a repeated dismiss, or one before onCreate,
		// skips the unregister.
		if(dismissReceiver != null) {
			getContext().unregisterReceiver(dismissReceiver);
			dismissReceiver = null;
		}
		super.dismiss();
	}

	public ShuvAlertDialog setMessage(String msg) {
		message = msg;
		return this;
	}

	public ShuvAlertDialog setTitleText(String title) {
		this.title = title;
		return this;
	}
	
	public ShuvAlertDialog setSingleButton(String text, View.OnClickListener listener) {
		singleButtonText = text;
		singleButtonListener = listener;
		return this;
	}

	/**
	 * Sets the single button like setSingleButton, and also on a dialog that is already showing.
	 */
	public ShuvAlertDialog addCancelButton(String text, View.OnClickListener listener) {
		setSingleButton(text, listener);
		// firstButton is set only after onCreate; before that, the text and listener stored above
		// take effect when the dialog is built.
		if(firstButton != null) {
			firstButton.setText(text);
			firstButton.setVisibility(View.VISIBLE);
			firstButton.setOnClickListener(this);
			secondButton.setVisibility(View.GONE);
		}
		return this;
	}

	public ShuvAlertDialog setSecondButton(String text, View.OnClickListener listener) {
		secondButtonText = text;
		secondButtonListener = listener;
		return this;
	}

	public ShuvAlertDialog setFirstButton(String text, View.OnClickListener listener) {
		firstButtonText = text;
		firstButtonListener = listener;
		return this;
	}

	public ShuvAlertDialog setCancelableOption(boolean flag) {
		super.setCancelable(flag);
		return this;
	}

	public void onClick(View v) {
		// The first button runs the single-button listener if one was set, else the first-button
		// listener; any other clicked view is treated as the second button. A null listener just
		// closes the dialog.
		if(v == firstButton) {
			if(singleButtonListener != null)
				singleButtonListener.onClick(v);
			else if(firstButtonListener != null)
				firstButtonListener.onClick(v);
		} else if(secondButtonListener != null)
			secondButtonListener.onClick(v);
		dismiss();
	}
	
	public ShuvAlertDialog setButtonColors(int[] colors) {
		buttonColors = colors;
		return this;
	}
}
