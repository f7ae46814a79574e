package com.torledex.shuv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.vending.billing.LocalBillingService;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubserver.StubServer;

/**
 * The host's part of a start: the stand-in servers, the phone (Robolectric) with the billing
 * service bound and its startService calls handed on, then the launcher activity (and Login, given
 * -Dstart.login); prints what the first screen shows and writes target/start.png. Robolectric
 * has no window, so the start ends there.
 */
@RunWith(ShuvTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
  @Test
  public void start() throws Exception {
    // Started before any activity is built, so requests made during setup find the servers already
    // listening.
    StubServer.ensureStarted();
    // Any bindService with this action connects in-process to LocalBillingService, reported under
    // the given component name.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND"),
        new ComponentName("com.android.vending", "InAppBillingService"),
        new LocalBillingService(RuntimeEnvironment.getApplication()));
    Container container = Robolectric.buildActivity(Container.class).setup().get();
    Activity shown = container;
    settle();
    // The launcher activity may hand straight on to another; only the first one it started is
    // built, and with that intent, so its extras arrive.
    Intent next = shadowOf(shown).getNextStartedActivity();
    if (next != null && next.getComponent() != null) {
      shown = Robolectric.buildActivity(
          Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
      settle();
    }
    // -Dstart.login=user:password types them into Login as a user would, then hands its result back.
    String login = System.getProperty("start.login");
    // The value must contain ':'; the user is everything before the first colon, the password
    // everything after it.
    if (login != null && shown instanceof Login) {
      ((Login) shown).userField.setText(login.substring(0, login.indexOf(':')));
      ((Login) shown).passField.setText(login.substring(login.indexOf(':') + 1));
      shown.findViewById(R.id.btnLogin).performClick();
      settle();
      // Delivered to the container as the result of the request that started Login, which then
      // becomes the screen printed.
      shadowOf(container).receiveResult(next, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
      shown = container;
      settle();
    }
    View root = shown.getWindow().getDecorView();
    System.out.println("First screen: " + shown.getClass().getSimpleName());
    print(root);
    // createBitmap throws when either size is 0, so the decor view must already have been laid out
    // by setup().
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File png = new File("target/start.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }

  /**
   * One instance serves every settle call; it is created from the first started intent, and later
   * intents reach it as further startCommand calls.
   */
  private static ServiceController<ShuvService> service;

  /** Runs the main looper and hands each startService intent to the service, as the phone does. */
  private static void settle() throws InterruptedException {
    // 50 rounds with a 100 ms sleep give background work about 5 seconds to post back to the main
    // looper.
    for (int n = 0; n < 50; n++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
        if (service == null) service = Robolectric.buildService(ShuvService.class, i).create();
        // The round number is used as the startId, so intents drained in the same round share one.
        service.withIntent(i).startCommand(0, n);
      }
      Thread.sleep(100);
    }
  }

  /**
   * Walks depth first and prints non-empty text; a view that is not VISIBLE hides its whole
   * subtree.
   */
  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
