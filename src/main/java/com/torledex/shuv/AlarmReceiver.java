/*
 * When an alarm broadcast arrives, asks the running ShuvService instance to send its registration;
 * if no instance exists, the broadcast is ignored.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    ShuvService service = ShuvService.getInstance();

    if (service != null) {
      service.sendRegister();
    }
  }
}
