/*
 * Exercises the Shuvs tab (UserData) inside Container, with ShuvService running against
 * StubServer. Helpers create fresh server accounts through the API, log in, add phone book rows,
 * open the tab and wait with settle(), which moves the main looper's clock on and sleeps on each
 * round so that AsyncTasks and looper work both make progress. Tests cover paging, browsing and
 * preview, assigning through the contact picker, deleting an own recording, and the subscription
 * path through LocalBillingService and PurchaseActivity. Every test ends with ShuvServiceTest's
 * teardown.
 */
package com.torledex.shuv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import com.android.vending.billing.LocalBillingService;
import com.android.vending.billing.PurchaseActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import stubserver.StubServer;

@RunWith(ShuvTestRunner.class)
public class UserDataTest {
  /**
   * Set by shuvsTab to the instance the service binds to, so a test can mark a purchase as paid on
   * that same instance.
   */
  static LocalBillingService billing;

  /**
   * At most 200 rounds of 20 ms looper time and 20 ms sleep, about 4 s; it returns quietly when
   * time runs out, leaving the following asserts to fail.
   */
  static void settle(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
    }
  }

  /** Scrolling to the last row loads the next page; the short page (78 = 50 + 28) ends paging. */
  @Test
  public void pagingStopsAtAShortPage() throws Exception {
    // This test sets up its own account and creates the service with no start command, instead of
    // using shuvsTab.
    StubServer.ensureStarted();
    Application app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
        .putString("user", "15550004444").putString("pass", ShuvService.encryptAes("shuv4444")).commit();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND"),
        new ComponentName("com.android.vending", "InAppBillingService"), new LocalBillingService(app));
    // cachedResults is static and outlives a fragment, so it is cleared to make the first showing
    // of the tab load.
    UserData.cachedResults = null;
    Robolectric.buildService(ShuvService.class).create();
    Container container = Robolectric.buildActivity(Container.class).setup().get();
    // the first answer is not the library: a message
    StubServer.garbleNext = "get_library";
    container.switchTab("Shuvs", null);
    // Waits until the server has used the garble flag and the tab's load has finished before the
    // alert is read.
    settle(() -> StubServer.garbleNext == null && !((UserData) container.getTabFragment("Shuvs")).loading);
    assertEquals(container.getString(R.string.unable_to_connect_server), ShuvServiceTest.message(ShadowDialog.getLatestDialog()));
    // back on the tab it loads again; shown again before that load has its answer, it waits for it
    List<Runnable> held = new ArrayList<Runnable>();
    // Every AsyncTask queued while the tabs switch Home, Shuvs, Home, Shuvs is held back, so Shuvs
    // is shown again while its reload has no answer yet; the held tasks then run on the real
    // thread pool and the tab must still end with results and loading off.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    for (String tab : new String[] { "Home", "Shuvs", "Home", "Shuvs" }) {
      container.switchTab(tab, null);
      shadowOf(Looper.getMainLooper()).idle();
    }
    ShadowPausedAsyncTask.overrideExecutor(null);
    held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
    settle(() -> UserData.cachedResults != null);
    UserData shuvs = (UserData) container.getTabFragment("Shuvs");
    settle(() -> !shuvs.loading);

    // Trending shows a first page of 50 rows; selecting the last row, 49, loads the next page,
    // which adds only 28 (78 = 50 + 28), and getTabFlag(1) is then set.
    shuvs.getView().findViewById(R.id.radioTrending).performClick();
    assertEquals(50, shuvs.list.getCount());
    shuvs.list.setSelection(49);
    settle(() -> shuvs.list.getCount() > 50 && !shuvs.loading);
    assertEquals(78, shuvs.list.getCount());
    assertTrue(shuvs.getTabFlag(1));

    // After the short page, selecting the last row, 77, starts no further load.
    shuvs.list.setSelection(77);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(77, shuvs.list.getLastVisiblePosition());
    assertFalse(shuvs.loading);
  }

  @After
  public void stop() throws InterruptedException {
    // Reuses ShuvServiceTest's teardown, which reads the static controller and screen that
    // shuvsTab sets through ShuvServiceTest.open().
    new ShuvServiceTest().stop();
  }

  /** A fresh stand-in user (password "pw" + number), so no other test's data is touched. */
  static String user(String no) throws Exception {
    StubServer.ensureStarted();
    // The password follows the rule "pw" plus the number, which creds() and shuvsTab repeat; the
    // reply is not checked.
    ShuvServiceTest.api("command=sign_up&username=" + no + "&password=pw" + no + "&firstname=U&lastname=" + no + "&email=" + no
        + "@mail.example&phone=" + no);
    return no;
  }

  static String creds(String no) {
    return "&username=" + no + "&password=pw" + no;
  }

  /** The shuv the sender last assigned to this user, as the stand-in keeps it, or null. */
  static String shuvFor(String to) throws Exception {
    // The stored assignment is the first element of the get_assignments array; an empty array
    // means none.
    JSONArray a = new JSONArray(ShuvServiceTest.api("command=get_assignments" + creds(to)));
    return a.length() == 0 ? null : a.getJSONObject(0).getString("shuv_id");
  }

  /** The user, with these numbers in the phone book, starts the app (the service registers) and opens Shuvs. */
  static UserData shuvsTab(String me, String... contacts) throws Exception {
    // login() already binds a billing service; binding again here keeps the instance in the static
    // billing field.
    ShuvServiceTest.login(me, "pw" + me);
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND"),
        new ComponentName("com.android.vending", "InAppBillingService"), billing = new LocalBillingService(ShuvServiceTest.app()));
    for (String no : contacts) {
      // Each contact gets Name "U" and the number as both Surname and No, visible and not blocked,
      // so the picker lists it.
      UserDatabase.getInstance(ShuvServiceTest.app()).getWritableDatabase().execSQL(
          "INSERT INTO Phonebook (Name, Surname, No, Visible, Blocked) VALUES ('U', ?, ?, 1, 0)", new Object[] { no, no });
    }
    // Resets the static cache and page so the tab loads from the first page.
    UserData.cachedResults = null;
    UserData.cachePage = 0;
    Container container = ShuvServiceTest.open();
    ShuvServiceTest.await("Registered");
    container.switchTab("Shuvs", null);
    settle(() -> UserData.cachedResults != null && !((UserData) container.getTabFragment("Shuvs")).loading);
    shadowOf(Looper.getMainLooper()).idle();
    return (UserData) container.getTabFragment("Shuvs");
  }

  static void tap(View v) {
    v.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void drill(UserData shuvs, int row) throws Exception {
    // Clicks the row by position with no view, then waits for its load and runs the UI work it
    // posted.
    shuvs.list.performItemClick(null, row, 0);
    settle(() -> !shuvs.loading);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** In the multi-select picker the holder opened, leaves exactly these numbers checked and taps Done. */
  static void pick(Fragment holder, String... numbers) throws Exception {
    // Waits until a resumed ContactsFragment sits under the tag "child" in the holder's child
    // fragment manager.
    settle(() -> holder.getChildFragmentManager().findFragmentByTag("child") instanceof ContactsFragment
        && holder.getChildFragmentManager().findFragmentByTag("child").isResumed());
    ContactsFragment picker = (ContactsFragment) holder.getChildFragmentManager().findFragmentByTag("child");
    for (int i = 0; i < picker.contactList.getCount(); i++) {
      Contact c = (Contact) picker.contactList.getItemAtPosition(i);
      // Header rows are skipped; a row is clicked only when its selected state differs from the
      // wanted one, so each click toggles it into the wanted state.
      if (!c.header && Arrays.asList(numbers).contains(c.number) != c.selected) {
        // A fresh row view from the adapter is made for each click, so rows scrolled out of view
        // can still be toggled.
        picker.contactList.getAdapter().getView(i, null, picker.contactList).findViewById(R.id.image).performClick();
      }
    }
    tap(picker.getView().findViewById(R.id.btnDone));
  }

  /** The host's part of Google Play: runs the purchase screen the app started and hands its result back. */
  private static int purchase(UserData shuvs) throws Exception {
    Activity container = shuvs.getActivity();
    // Waits for the screen that Container started for a result, runs PurchaseActivity with its
    // intent, and hands that screen's result code and intent back to Container.
    settle(() -> shadowOf(container).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult flow = shadowOf(container).getNextStartedActivityForResult();
    Activity screen = Robolectric.buildActivity(PurchaseActivity.class, flow.intent).setup().get();
    shadowOf(container).receiveResult(flow.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1002, flow.requestCode);
    return shadowOf(screen).getResultCode();
  }

  /** Job 12 from the start: first load, each tab, drill-downs and back, search, preview, assign, share, delete own. */
  @Test
  public void browsePreviewAssignShareAndDeleteOwn() throws Exception {
    String me = user("15550007001"), b = user("15550007002"), c = user("15550007003");
    // a recording of one's own, uploaded as Record does it (S3 PUT, then upload_shuv)
    String token = new JSONObject(ShuvServiceTest.api("command=get_upload_creds" + creds(me))).getString("token");
    HttpPut put = new HttpPut("https://s3.amazonaws.com/music.voicenotes.example/" + me + "_-_mine.mp3");
    put.setHeader("x-amz-security-token", token);
    put.setEntity(new ByteArrayEntity(new byte[144]));
    new DefaultHttpClient().execute(put);
    String mine = new JSONObject(ShuvServiceTest.api("command=upload_shuv" + creds(me) + "&shuv_title=Mine&shuv_key=" + me
        + "_-_mine&shuv_duration=3")).getString("id");
    UserData shuvs = shuvsTab(me, b, c);
    // The first view shows one row; trending then shows 50 and music 4, drilling into rows 1 and 0
    // gives 2 and then 3, and two backs return to the 4 music rows.
    assertEquals(1, shuvs.list.getCount());
    tap(shuvs.trendingRadio);
    assertEquals(50, shuvs.list.getCount());
    tap(shuvs.musicRadio);
    assertEquals(4, shuvs.list.getCount());
    drill(shuvs, 1);
    assertEquals(2, shuvs.list.getCount());
    drill(shuvs, 0);
    assertEquals(3, shuvs.list.getCount());
    tap(shuvs.backButton);
    tap(shuvs.backButton);
    assertEquals(4, shuvs.list.getCount());
    shuvs.searchField.setText("ring");
    shuvs.searchField.onEditorAction(EditorInfo.IME_ACTION_DONE);
    // Searching "ring" gives 3 rows; tones shows 5, and drilling into row 1 gives 15.
    settle(() -> shuvs.searchResults != null && !shuvs.loading);
    assertEquals(3, shuvs.list.getCount());
    tap(shuvs.tonesRadio);
    assertEquals(5, shuvs.list.getCount());
    drill(shuvs, 1);
    assertEquals(15, shuvs.list.getCount());

    // preview: the host gives the MediaPlayer the stand-in's stream (32 kbit/s: 4 bytes a millisecond)
    JSONObject tone = (JSONObject) shuvs.list.getItemAtPosition(0);
    String url = "http://music.tones.example/" + tone.getString("m_fn") + ".mp3";
    byte[] mp3 = EntityUtils.toByteArray(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
    // At 32 kbit/s the stream holds 4000 bytes a second, that is 4 bytes a millisecond, so the
    // byte count divided by 4 is the duration in milliseconds.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(mp3.length / 4, 0));
    View row = shuvs.list.getChildAt(0);
    TextView time = (TextView) row.findViewById(R.id.lblDuration);
    String full = time.getText().toString();
    tap(row.findViewById(R.id.ivPlay));
    // After 2.1 s of playback the label shows "0:02"; a second tap stops it, restores the full
    // duration and clears the player.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals("0:02", time.getText().toString());
    assertTrue(shuvs.player.isPlaying());
    tap(row.findViewById(R.id.ivPlay));
    assertEquals(full, time.getText().toString());
    assertNull(shuvs.player);

    // Tapping the row opens the picker; with both contacts checked, the server then holds the tone
    // for each of them.
    shuvs.list.performItemClick(null, 0, 0);
    pick(shuvs, b, c);
    settle(() -> shuvs.pendingItem == null);
    assertEquals(shuvs.getString(R.string.assignment_success_2), ShuvServiceTest.message(ShadowDialog.getLatestDialog()));
    assertEquals(tone.getString("id"), shuvFor(b));
    assertEquals(tone.getString("id"), shuvFor(c));
    tap(shuvs.backButton);
    assertEquals(5, shuvs.list.getCount());

    // The custom tab lists the recording uploaded above; btn_1 of its dialog assigns it, replacing
    // the earlier assignment to the same contact.
    tap(shuvs.customRadio);
    assertEquals(1, shuvs.list.getCount());
    shuvs.list.performItemClick(null, 0, 0);
    tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_1));
    pick(shuvs, b);
    settle(() -> shuvs.pendingItem == null);
    assertEquals(mine, shuvFor(b));
    shuvs.list.performItemClick(null, 0, 0);
    // btn_2 and then btn2 delete the recording: the list and the server's recorded library become
    // empty, the assignment to the first contact goes with it, and only the other contact's "sent"
    // entry remains.
    tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_2));
    tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn2));
    settle(() -> shuvs.pendingItem == null);
    assertEquals(0, shuvs.list.getCount());
    assertEquals("[]", ShuvServiceTest.api("command=get_library" + creds(me) + "&lib_type=recorded&lib_page=1&lib_slide=0"));
    assertNull(shuvFor(b));
    JSONArray sent = ShuvService.getInstance().getStatsJson().getJSONArray("sent");
    assertEquals(1, sent.length());
    assertEquals(c, sent.getJSONObject(0).getString("to"));
  }

  /** Job 15: a licensed item asks for the subscription at the server's price; Sure opens billing, which answers unpaid. */
  @Test
  public void licensedItemAsksForSubscriptionAndUnpaidUnlocksNothing() throws Exception {
    String me = user("15550007101");
    UserData shuvs = shuvsTab(me);
    // The cover in the fifth item slot of the first row is a licensed item; tapping it asks for
    // the subscription at the price "$2.99".
    View music = shuvs.list.getChildAt(0).findViewById(UserData.itemIds[4]).findViewById(R.id.cover);
    tap(music);
    Dialog ask = ShadowDialog.getLatestDialog();
    assertEquals(shuvs.getString(R.string.subscribe_prompt, "$2.99"), ShuvServiceTest.message(ask));
    // btn2 opens the purchase screen, which answers canceled: no order id is stored and the
    // subscription status stays 1.
    tap(ask.findViewById(R.id.btn2));
    assertEquals(Activity.RESULT_CANCELED, purchase(shuvs));
    assertFalse(shuvs.getActivity().getSharedPreferences("Prefs", 0).contains(me + "_order_id"));
    assertEquals(1, ShuvService.getInstance().getSubscriptionStatus());
    // Tapping again shows a new dialog, not the old one, and opens no picker.
    tap(music);
    assertNotSame(ask, ShadowDialog.getLatestDialog());
    assertNull(shuvs.getChildFragmentManager().findFragmentByTag("child"));
  }

  /** Even a paid order unlocks nothing: it is stored, verifyiab refuses it, and restore re-verifies it (refused again). */
  @Test
  public void verificationIsRefusedAndTheOrderKeptForRestore() throws Exception {
    String me = user("15550007102");
    UserData shuvs = shuvsTab(me);
    // The bound billing instance now answers this order and token as paid.
    billing.setPaidForTest("GPA.7102", "token7102");
    // The first round goes through the purchase screen; in the second no purchase is started and
    // the stored order is verified again. Both end with the server error alert, the token stored
    // and status 1, and btn1 closes the alert.
    for (int n = 0; n < 2; n++) {
      View subscribe = shuvs.list.getChildAt(0).findViewById(R.id.btnSubscribe);
      assertEquals(View.VISIBLE, subscribe.getVisibility());
      tap(subscribe);
      if (n == 0) assertEquals(Activity.RESULT_OK, purchase(shuvs));
      Dialog progress = ShadowDialog.getLatestDialog();
      settle(() -> !progress.isShowing());
      assertEquals(shuvs.getString(R.string.unable_to_connect_server), ShuvServiceTest.message(ShadowDialog.getLatestDialog()));
      assertEquals("token7102", shuvs.getActivity().getSharedPreferences("Prefs", 0).getString(me + "_purchase_token", null));
      assertEquals(1, ShuvService.getInstance().getSubscriptionStatus());
      tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn1));
    }
    // No further purchase screen was started after the second round.
    assertNull(shadowOf(shuvs.getActivity()).peekNextStartedActivityForResult());
  }
}
