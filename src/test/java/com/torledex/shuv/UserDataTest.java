package com.torledex.shuv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.android.vending.billing.LocalBillingService;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

@RunWith(ShuvTestRunner.class)
public class UserDataTest {

  private static void settle(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
    }
  }

  /** Scrolling to the last row loads the next page; the short page (78 = 50 + 28) ends paging. */
  @Test
  public void pagingStopsAtAShortPage() throws Exception {
    StubServer.ensureStarted();
    Application app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
        .putString("user", "15550004444").putString("pass", ShuvService.encryptAes("shuv4444")).commit();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND"),
        new ComponentName("com.android.vending", "InAppBillingService"), new LocalBillingService(app));
    UserData.cachedResults = null;
    Robolectric.buildService(ShuvService.class).create();
    Container container = Robolectric.buildActivity(Container.class).setup().get();
    container.switchTab("Shuvs", null);
    settle(() -> UserData.cachedResults != null);
    UserData shuvs = (UserData) container.getTabFragment("Shuvs");
    settle(() -> !shuvs.loading);

    shuvs.getView().findViewById(R.id.radioTrending).performClick();
    assertEquals(50, shuvs.list.getCount());
    shuvs.list.setSelection(49);
    settle(() -> shuvs.list.getCount() > 50 && !shuvs.loading);
    assertEquals(78, shuvs.list.getCount());
    assertTrue(shuvs.getTabFlag(1));

    shuvs.list.setSelection(77);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(77, shuvs.list.getLastVisiblePosition());
    assertFalse(shuvs.loading);
  }
}
