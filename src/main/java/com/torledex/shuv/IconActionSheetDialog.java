/*
 * Shows a dialog of up to six icon buttons with labels, an optional title and a close button.
 * Callers queue buttons with addButton and call setTitle before the dialog is created, because
 * onCreate reads them to fill the matching fixed slots in the layout and then fades the content
 * in. A click on any slot or on the close button runs that slot's listener, if it has one, then
 * fades the content out and hands the animation's end to DismissAnimationListener. While the
 * dialog is showing, a DismissOnCallReceiver closes it on an incoming call or image.
 */
package com.torledex.shuv;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconActionSheetDialog extends Dialog implements View.OnClickListener {

	public final int maxButtons = 6;
	/**
	 * Slot i uses buttonIds[i] and labelIds[i]; the arrays hold maxButtons entries, so addButton
	 * may be called at most six times.
	 */
	public final int buttonIds[] = new int[] { R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6 };
	public final int labelIds[] = new int[] { R.id.lbl_1, R.id.lbl_2, R.id.lbl_3, R.id.lbl_4, R.id.lbl_5, R.id.lbl_6 };
	private String labels[] = new String[maxButtons];
	private Drawable icons[] = new Drawable[maxButtons];
	private View.OnClickListener listeners[] = new View.OnClickListener[maxButtons];
	private Button buttons[] = new Button[maxButtons];		
	private int buttonCount;
	private BroadcastReceiver dismissReceiver;
	private String title;
	private int backgroundColor;
	private ImageButton closeButton;
	
	public IconActionSheetDialog(Context context) {
		super(context, R.style.ShuvAlternateTheme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_action_sheet);
		
		// A value of 0 means no color was chosen, so the alt_blue_2 resource color is used.
		if (backgroundColor == 0)
			backgroundColor = getContext().getResources().getColor(R.color.alt_blue_2);
		LinearLayout llBackground = (LinearLayout)findViewById(R.id.background);
		llBackground.setBackgroundColor(backgroundColor);
		
		if (title != null) {
			TextView tvTitle = (TextView)findViewById(R.id.title);
			tvTitle.setText(title);
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setTypeface(FontCache.getTypeface("futura.ttf", getContext()));
		}
		
		closeButton = (ImageButton)findViewById(R.id.btnClose);
		closeButton.setOnClickListener(this);
		
		for (int i = 0; i < buttonCount; i++) {
			// With both a label and an icon, the icon becomes the button background and the label
			// goes to the separate label view; otherwise the button gets the generic background
			// and shows the label, possibly null, as its own text.
			if (labels[i] != null && icons[i] != null) {
				buttons[i] = (Button)findViewById(buttonIds[i]);
				TextView tvLabel = (TextView)findViewById(labelIds[i]);
				tvLabel.setText(labels[i]);
				tvLabel.setVisibility(View.VISIBLE);
				buttons[i].setOnClickListener(this);
				buttons[i].setBackgroundDrawable(icons[i]);
				buttons[i].setVisibility(View.VISIBLE);
			} else {
				buttons[i] = (Button)findViewById(buttonIds[i]);
				buttons[i].setOnClickListener(this);
				buttons[i].setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_generic));
				buttons[i].setText(labels[i]);
				buttons[i].setVisibility(View.VISIBLE);
			}
		}
		
		LinearLayout llContainer = (LinearLayout)findViewById(R.id.container);
		Animation anim = new AlphaAnimation(0, 1);
		anim.setDuration(500);
		llContainer.startAnimation(anim);
		
		// listen for incoming calls and images
		dismissReceiver = new DismissOnCallReceiver(this);
		// Registered with the service's notice permission, so a broadcast reaches the receiver
		// only if its sender holds that permission; dismiss unregisters it.
		getContext().registerReceiver(dismissReceiver, new IntentFilter("SHUV_SERV_NOT"), ShuvService.NOTICE_PERMISSION, null);
	}
	
	@Override
	public void dismiss() {
		if (dismissReceiver != null) {
			getContext().unregisterReceiver(dismissReceiver);
			// Cleared so that a second dismiss does not unregister the same receiver again.
			dismissReceiver = null;
		}
		super.dismiss();
	}
	
	public IconActionSheetDialog addButton(String label, Drawable icon, View.OnClickListener listener) {
		labels[buttonCount] = label;
		icons[buttonCount] = icon;
		listeners[buttonCount] = listener;
		buttonCount++;
		
		return this;
	}
	
	public IconActionSheetDialog setTitle(String title) {
		this.title = title;
		return this;
	}
	
	@Override
	public void onClick(View view) {
		
		for (int i = 0; i < buttonCount; i++) {
			// Only queued slots are searched, so a click on the close button matches none and just
			// starts the fade-out.
			if (buttons[i] == view) {
				if (listeners[i] != null)
					listeners[i].onClick(view);
				break;
			}
		}
		
		LinearLayout llContainer = (LinearLayout)findViewById(R.id.container);
		Animation anim = new AlphaAnimation(1, 0);
		anim.setDuration(500);
		anim.setAnimationListener(new DismissAnimationListener(this));
		llContainer.startAnimation(anim);
	}
}
