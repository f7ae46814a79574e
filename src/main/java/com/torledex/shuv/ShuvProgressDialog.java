/*
 * A themed progress dialog that shows a message set before its first show. The user cannot cancel
 * it. Like ShuvAlertDialog, it closes itself when a status broadcast reports an incoming call or
 * image, and it unregisters that receiver on dismiss.
 */
package com.torledex.shuv;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

public class ShuvProgressDialog extends Dialog {

	private BroadcastReceiver dismissReceiver;
	private String message;

	public ShuvProgressDialog(Context context) {
		super(context, R.style.ShuvTheme);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_dlg);
		
		TextView label = (TextView)findViewById(R.id.message);
		label.setText(message);
		
		setCancelable(false);
    	dismissReceiver = new ProgressDismissReceiver(this);
		getContext().registerReceiver(dismissReceiver, new IntentFilter("SHUV_SERV_NOT"), ShuvService.NOTICE_PERMISSION, null);
	}
	
	public void dismiss() {
		// Guarded so a second dismiss does not unregister again.
		if(dismissReceiver != null) {
			getContext().unregisterReceiver(dismissReceiver);
			dismissReceiver = null;
		}
		super.dismiss();
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
