/*
 * Broadcast receiver bound to one action sheet dialog. It closes that dialog when the broadcast's
 * "Type" extra is IncomingCall or IncomingImage, and ignores every other type.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CallReceiver extends BroadcastReceiver {
    final ActionSheetDialog dialog;

    CallReceiver(ActionSheetDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("Type");
        if (action.equals("IncomingCall") || action.equals("IncomingImage")) {
            dialog.dismiss();
        }
    }
}
