/*
 * Drives the Home tab of a newly opened Container through Robolectric against the stub server.
 * Each test logs in a fixed user, opens the app, waits for the service to report registration and
 * then takes the Home fragment. Tests tap the settings or invite button and pick an entry of the
 * action sheet with sheet(n). They then check the dialogs, started intents, preferences, files or
 * server state that follow. The main looper is idled after taps so posted work runs before the
 * assertions.
 */
package com.torledex.shuv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import stubserver.State;
import stubserver.StubServer;

/** Issue 8, job 17: Home's tutorial, profile picture, terms, report a problem, invites, speaker and mute. */
@RunWith(ShuvTestRunner.class)
public class ChatFragmentTest {
  /**
   * The activity opened in start(); tests read tab fragments, preferences, app files and started
   * intents through it.
   */
  Container c;
  /**
   * Looked up only after registration and an idle, so its view exists; tests reach its views and
   * package-visible fields directly.
   */
  ChatFragment home;

  @Before
  public void start() throws Exception {
    // Order matters: the server must be up before login, and registration must be awaited before
    // the tabs are read.
    StubServer.ensureStarted();
    ShuvServiceTest.login("15550002222", "shuv2222");
    c = ShuvServiceTest.open();
    ShuvServiceTest.await("Registered");
    idle();
    home = (ChatFragment) c.getTabFragment("Home");
  }

  @After
  public void stop() throws Exception {
    // Hands teardown to ShuvServiceTest after every test, so tests don't share a running service.
    new ShuvServiceTest().stop();
  }

  static void idle() {
    // Runs the tasks queued on the main looper, so work posted by clicks and broadcasts takes
    // effect before the next assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps button n of the action sheet on top. */
  static void sheet(int n) {
    // n counts the six sheet buttons from 0, so sheet(0) taps btn_1 and sheet(5) taps btn_6; a
    // value outside 0..5 throws ArrayIndexOutOfBoundsException. The latest dialog must be the
    // sheet.
    ShadowDialog.getLatestDialog().findViewById(new int[] { R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6 }[n])
        .performClick();
    idle();
  }

  static void fling(Dialog d, float from, float to) {
    // One swipe at height 300: down at from, a move at the midpoint 10 ms later and up at to after
    // 20 ms. For example, 400 to 100 passes through 250.
    long t = SystemClock.uptimeMillis();
    d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
    d.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
    d.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 300, 0));
    idle();
  }

  @Test
  public void tutorialShowsOnFirstStartAndSwipesToTheEnd() {
    // The first-start tutorial is searched for among all shown dialogs, since others may have
    // opened after it.
    TutorialDialog t = (TutorialDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof TutorialDialog).findFirst().get();
    assertTrue(t.isShowing());
    // Showing it writes 0 under first_time_tutorial; the -1 default would mean the key was never
    // written.
    assertEquals(0, c.getSharedPreferences("Prefs", 0).getInt("first_time_tutorial", -1));
    // A swipe from 400 to 100 advances one slide; one from 100 to 400 goes back.
    fling(t, 400, 100);
    assertEquals(1, t.slideIndex);
    fling(t, 100, 400);
    assertEquals(0, t.slideIndex);
    // From slide 0, three forward swipes reach slide 3, whose finish button shows the finish
    // image; one more swipe closes the dialog.
    for (int n = 0; n < 3; n++) fling(t, 400, 100);
    assertEquals(R.drawable.btn_tutorial_finish, shadowOf(t.finishButton.getDrawable()).getCreatedFromResId());
    fling(t, 400, 100);
    assertFalse(t.isShowing());
    // an incoming call closes it; "How to use" opens it again
    home.getView().findViewById(R.id.btnSettings).performClick();
    sheet(0);
    TutorialDialog again = (TutorialDialog) ShadowDialog.getLatestDialog();
    // The service's notification broadcast with Type IncomingCall must dismiss a showing tutorial.
    c.sendBroadcast(new Intent("SHUV_SERV_NOT").putExtra("Type", "IncomingCall"));
    idle();
    assertFalse(again.isShowing());
    // not again on the next start
    Robolectric.buildActivity(Container.class).setup();
    idle();
    // The second Container start must not add another tutorial, so the count stays at 2: the
    // first-start one and the one reopened from the settings sheet.
    assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof TutorialDialog).count());
  }

  @Test
  public void speakerAndMuteButtonsKeepTheirState() {
    AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
    // The speaker button switches AudioManager's speakerphone and relabels itself.
    home.speakerButton.performClick();
    assertTrue(audio.isSpeakerphoneOn());
    assertEquals(c.getString(R.string.speaker_on), home.speakerLabel.getText().toString());
    home.muteButton.performClick();
    // Mute is handed to the service: each tap starts it with a MuteOn or MuteOff extra.
    // getNextStartedService takes those intents in order, so the second check sees the second tap.
    assertTrue(shadowOf(c.getApplication()).getNextStartedService().getBooleanExtra("MuteOn", false));
    assertEquals(c.getString(R.string.mic_off), home.muteLabel.getText().toString());
    home.muteButton.performClick();
    assertTrue(shadowOf(c.getApplication()).getNextStartedService().getBooleanExtra("MuteOff", false));
    assertEquals(c.getString(R.string.mic_on), home.muteLabel.getText().toString());
    // a new Home view mirrors the speaker route
    ChatFragment again = (ChatFragment) ((Container) Robolectric.buildActivity(Container.class).setup().get()).getTabFragment("Home");
    assertTrue(again.speakerOn);
    assertEquals(c.getString(R.string.speaker_on), again.speakerLabel.getText().toString());
    // Tapping in the new fragment toggles from the state it read, turning the route off.
    again.speakerButton.performClick();
    assertFalse(audio.isSpeakerphoneOn());
    assertEquals(c.getString(R.string.speaker_off), again.speakerLabel.getText().toString());
  }

  /**
   * Native graphics mode makes PNG encoding and decoding keep real pixel sizes, and the size check
   * depends on that.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void profilePictureFromTheGalleryIsSavedScaled() throws Exception {
    // the host's gallery: an app that picks, and the picked 300x150 image
    Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    ResolveInfo gallery = new ResolveInfo();
    gallery.activityInfo = new android.content.pm.ActivityInfo();
    gallery.activityInfo.packageName = "gallery";
    gallery.activityInfo.name = "Pick";
    // Resolving the pick intent to this entry gives the app a gallery to launch.
    shadowOf(c.getPackageManager()).addResolveInfoForIntent(pick, gallery);
    File image = new File(Environment.getExternalStorageDirectory(), "picked.png");
    try (FileOutputStream out = new FileOutputStream(image)) {
      Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    home.getView().findViewById(R.id.btnSettings).performClick();
    // Settings entry 1 opens the picture sheet, whose entry 1 asks the gallery for a pick.
    sheet(1);
    sheet(1);
    ShadowActivity.IntentForResult asked = shadowOf(c).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
    // Handing back the file's URI as the pick result makes the app decode, scale and save the
    // picture.
    shadowOf(c).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    // The picture is stored in app files under the user's number plus _photo. The 300x150 source
    // is expected at 128x64: width 128, with the 2:1 ratio kept.
    Bitmap saved = BitmapFactory.decodeStream(c.openFileInput("15550002222_photo"));
    assertEquals(128, saved.getWidth());
    assertEquals(64, saved.getHeight());
  }

  @Test
  public void termsPageShowsTheBundledPageAndCloses() {
    home.getView().findViewById(R.id.btnSettings).performClick();
    // Settings entry 3 opens the terms in a WebFragment added under the child tag "child".
    sheet(3);
    WebFragment web = (WebFragment) home.getChildFragmentManager().findFragmentByTag("child");
    assertEquals(c.getString(R.string.terms_of_service), ((TextView) web.getView().findViewById(R.id.lblTitle)).getText().toString());
    WebView browser = (WebView) web.getView().findViewById(R.id.browser);
    // The page is expected from the app's bundled assets.
    assertEquals("file:///android_asset/tos.html", shadowOf(browser).getLastLoadedUrl());
    // the host's page load ends: the progress dialog goes
    Dialog progress = ShadowDialog.getLatestDialog();
    shadowOf(browser).getWebViewClient().onPageFinished(browser, "file:///android_asset/tos.html");
    assertFalse(progress.isShowing());
    web.getView().findViewById(R.id.btnClose).performClick();
    idle();
    // Close pops the child, leaving Home's child back stack empty.
    assertEquals(0, home.getChildFragmentManager().getBackStackEntryCount());
  }

  @Test
  public void reportAProblemMailsTheEncryptedLog() {
    home.getView().findViewById(R.id.btnSettings).performClick();
    sheet(5);
    // The app starts a chooser, and the actual send intent rides in its EXTRA_INTENT.
    Intent chooser = shadowOf(c).getNextStartedActivity();
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("android@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    // The attachment size is derived from the service log: the byte length is rounded up to whole
    // 117-byte blocks and each block becomes 128 bytes. For example, a 300-byte log gives
    // (300+116)/117 = 3 blocks and a 384-byte file.
    int blocks = (ShuvService.getInstance().getLog().getBytes().length + 116) / 117;
    assertEquals(128 * blocks, log.length());
    assertTrue(home.pendingKeyboard);
  }

  @Test
  public void smsInvitePicksAContactThenOpensTheSmsScreen() {
    home.getView().findViewById(R.id.btnInvite).performClick();
    // Invite sheet entry 0 is SMS, which first asks for a contact pick on phone data.
    sheet(0);
    ShadowActivity.IntentForResult asked = shadowOf(c).getNextStartedActivityForResult();
    assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, asked.intent.getData());
    // the host's contacts: the picked phone row
    Uri row = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7");
    RoboCursor cursor = new RoboCursor();
    cursor.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.NUMBER));
    cursor.setResults(new Object[][] { { "15557770000" } });
    // Queries on the picked row's URI get this one-column cursor, and the app reads the number
    // from it.
    shadowOf(c.getContentResolver()).setCursor(row, cursor);
    shadowOf(c).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(row));
    // The SMS screen is started for a result, with the picked number as address and the invite
    // text as sms_body.
    ShadowActivity.IntentForResult sms = shadowOf(c).getNextStartedActivityForResult();
    assertEquals("15557770000", sms.intent.getStringExtra("address"));
    assertEquals(c.getString(R.string.invite_sms), sms.intent.getStringExtra("sms_body"));
    // back from the SMS screen: invite another? yes picks again
    shadowOf(c).receiveResult(sms.intent, Activity.RESULT_OK, null);
    idle();
    sheet(1);
    assertEquals(Intent.ACTION_PICK, shadowOf(c).getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void emailInviteIsSentAndTheServerRefusesABadAddress() throws Exception {
    home.getView().findViewById(R.id.btnInvite).performClick();
    sheet(1);
    InviteDialog dialog = home.emailDialog;
    EditText email = dialog.emailField;
    // Sending with the field empty is refused right away with the enter-the-email alert, so no
    // wait is needed.
    dialog.findViewById(R.id.btnSend).performClick();
    assertEquals(c.getString(R.string.enter_the_email), alert());
    email.setText("not an address");
    dialog.findViewById(R.id.btnSend).performClick();
    // The server's refusal of a malformed address arrives asynchronously, so settle polls for the
    // alert; the dialog stays open for another try.
    RecordFragmentTest.settle(() -> c.getString(R.string.couldnt_send_invite).equals(alert()));
    assertTrue(dialog.isShowing());
    email.setText("friend17@mail.example");
    dialog.findViewById(R.id.btnSend).performClick();
    RecordFragmentTest.settle(() -> c.getString(R.string.invite_sent).equals(alert()));
    assertFalse(dialog.isShowing());
    // Success both closes the dialog and clears Home's reference to it.
    assertNull(home.emailDialog);
    // invites is private in the stub's State, so it is read by reflection; its last entry holds
    // the sender and the invited address.
    Field f = State.class.getDeclaredField("invites");
    f.setAccessible(true);
    List<String[]> invites = (List<String[]>) f.get(StubServer.state());
    assertEquals("15550002222 friend17@mail.example", invites.get(invites.size() - 1)[0] + " " + invites.get(invites.size() - 1)[1]);
  }

  static String alert() {
    // Returns the message only for a ShuvAlertDialog and null otherwise, so a comparison with an
    // expected string fails instead of throwing.
    Dialog d = ShadowDialog.getLatestDialog();
    return d instanceof ShuvAlertDialog ? ShuvServiceTest.message(d) : null;
  }
}
