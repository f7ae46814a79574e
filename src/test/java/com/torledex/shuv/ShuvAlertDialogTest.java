/*
 * Checks how Container's ShuvAlertDialog reacts to SHUV_SERV_NOT broadcasts during a call. Before
 * Container is built, Prefs gets a user and a password passed through ShuvService.encryptAes, and
 * the billing bind intent is routed to a LocalBillingService. broadcast sends one notification
 * with Type and Callee extras and idles the main looper so the receiver has run before any
 * assertion. An OutgoingCall shows a dialog with Cancel on btn1; AcceptCall relabels that same
 * button.
 */
package com.torledex.shuv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import com.android.vending.billing.LocalBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(ShuvTestRunner.class)
public class ShuvAlertDialogTest {

  private static void broadcast(Application app, String type) {
    app.sendBroadcast(new Intent("SHUV_SERV_NOT").putExtra("Type", type).putExtra("Callee", "Ann"));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The answered call turns the showing dialog's Cancel into End, which hangs up. */
  @Test
  public void addCancelButtonChangesTheShowingCallDialog() {
    Application app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
        .putString("user", "15550002222").putString("pass", ShuvService.encryptAes("shuv2222")).commit();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND"),
        new ComponentName("com.android.vending", "InAppBillingService"), new LocalBillingService(app));
    Container container = Robolectric.buildActivity(Container.class).setup().get();

    broadcast(app, "OutgoingCall");
    ShuvAlertDialog dialog = container.dialog;
    Button button = (Button) dialog.findViewById(R.id.btn1);
    assertEquals(app.getString(R.string.cancel), button.getText().toString());

    broadcast(app, "AcceptCall");
    assertEquals(app.getString(R.string.Voice_Call_Label_End), button.getText().toString());
    // Cleared first so getNextStartedService returns the intent from this click, not one the
    // activity started earlier.
    shadowOf(app).clearStartedServices();
    button.performClick();
    assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("Hangup", false));
    assertNull(container.dialog);
    assertFalse(dialog.isShowing());
  }
}
