/*
 * Drives ShuvService under Robolectric against StubServer, the way Container and the app's
 * receivers use it. login() stores credentials and collects the service's "SHUV_SERV_NOT"
 * broadcasts into events; cmd() and deliver() hand intents to one shared ServiceController;
 * await() keeps running the main looper and forwarding the app's startService calls until a
 * broadcast of the wanted Type arrives. Tests then check Container's views, the UserDatabase
 * tables, notifications and the server's API replies. The static controller and screen are shared
 * by the helpers, and stop() tears them down after every test.
 */
package com.torledex.shuv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.android.vending.billing.LocalBillingService;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** Issue 5 (jobs 1, 6, 7, 16, 18): ShuvService against the stand-in, as Container and the receivers use it. */
@RunWith(ShuvTestRunner.class)
public class ShuvServiceTest {
  /**
   * Filled on the main looper by the receiver that login() registers and emptied from the front by
   * await(); login() clears it, so only broadcasts of the current test are seen.
   */
  static final List<Intent> events = new ArrayList<Intent>();
  /**
   * Built lazily by deliver() from the first intent and reused, so every later intent reaches the
   * same service instance; stop() sets it back to null.
   */
  static ServiceController<ShuvService> controller;
  /**
   * Set by open() so that stop() can run the activity through pause, stop and destroy.
   */
  static ActivityController<Container> screen;

  /**
   * StubServer lives outside the Robolectric sandbox (see ShuvTestRunner), so its state carries
   * over from test to test; tests use their own accounts or one-shot flags such as refuseNext.
   */
  @BeforeClass
  public static void server() {
    StubServer.ensureStarted();
  }

  /** Lets the loaders that are under way finish, so nothing of this test arrives in the next one. */
  @After
  public void stop() throws InterruptedException {
    ShuvService s = ShuvService.getInstance();
    // Waits at most 500 rounds of 10 ms, about 5 s, while any of the four loaders is still
    // running, then runs whatever their results posted to the main looper; with no instance there
    // is nothing to wait for.
    for (int n = 0; n < 500 && s != null && (s.loadingShuvs || s.loadingAssignments || s.loadingAd || s.loadingStats); n++) Thread.sleep(10);
    shadowOf(Looper.getMainLooper()).idle();
    try {
      // The finally block clears both fields even if a teardown step throws, so the next test's
      // deliver() and open() start from scratch.
      if (screen != null) screen.pause().stop().destroy();
      if (controller != null) controller.destroy();
    } finally {
      screen = null;
      controller = null;
      Thread.sleep(200);
    }
  }

  static Container open() {
    // setup() runs Container through create, start and resume; its startup calls startService, and
    // await() later forwards that call to the service through pump().
    screen = Robolectric.buildActivity(Container.class).setup();
    return screen.get();
  }

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Saves the credentials as Login does and records the service's broadcasts. */
  static void login(String user, String pass) {
    // The leftover instance has no controller in this test, so its onDestroy is called directly.
    if (ShuvService.getInstance() != null) ShuvService.getInstance().onDestroy(); // one another test left running
    // Gives ShadowMediaPlayer media info for both raw resource URIs, so a MediaPlayer given either
    // one can be prepared under Robolectric.
    for (String tone : new String[] { "2131034112", "2131034115" }) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("android.resource://com.torledex.shuv/raw/" + tone)),
          new ShadowMediaPlayer.MediaInfo());
    }
    // Binding with the billing action returns a LocalBillingService, so the service's billing
    // calls are answered inside the test process.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.billing.InAppBillingService.BIND"),
        new ComponentName("com.android.vending", "InAppBillingService"), new LocalBillingService(app()));
    // The password is stored in the form encryptAes produces, which decryptAes turns back into the
    // plain text; commit() writes synchronously, so the service reads the values as soon as it
    // starts.
    app().getSharedPreferences("Prefs", 0).edit().putString("user", user).putString("pass", ShuvService.encryptAes(pass)).commit();
    events.clear();
    // Registered on the application context, so broadcasts are recorded whether or not a screen is
    // open.
    app().registerReceiver(new BroadcastReceiver() {
      public void onReceive(Context c, Intent i) {
        events.add(i);
      }
    }, new IntentFilter("SHUV_SERV_NOT"));
  }

  /**
   * Starts the service without any screen through a Status command and returns the running
   * instance once it has registered.
   */
  static ShuvService start(String user, String pass) throws Exception {
    login(user, pass);
    cmd("Status");
    await("Registered");
    return ShuvService.getInstance();
  }

  /** The host's part of startService: hands the intent to the service (created on the first one). */
  static void deliver(Intent i) {
    // create() runs onCreate only once, on the first intent; every intent, the first one included,
    // then goes through onStartCommand.
    if (controller == null) controller = Robolectric.buildService(ShuvService.class, i).create();
    controller.withIntent(i).startCommand(0, 0);
  }

  static void cmd(String flag, String... extras) {
    // Each command is a boolean extra named by its flag; the extras come in key and value pairs,
    // so cmd("X", "a", "1") also puts the string extra a = "1".
    Intent i = new Intent(app(), ShuvService.class).putExtra(flag, true);
    for (int n = 0; n < extras.length; n += 2) i.putExtra(extras[n], extras[n + 1]);
    deliver(i);
  }

  static void pump() {
    // getNextStartedService removes each intent from the shadow's queue, so every startService
    // call is delivered once, in the order it was made.
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) deliver(i);
  }

  /** Runs the host (main looper, the app's startService calls) until the service broadcasts type. */
  static Intent await(String type) throws InterruptedException {
    // Each 10 ms round runs the main looper (which delivers pending broadcasts into events),
    // forwards started services, then scans the events; events of any other type are thrown away,
    // so a sequence of awaits must follow the order in which the service broadcasts.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      pump();
      while (!events.isEmpty()) {
        Intent i = events.remove(0);
        if (type.equals(i.getStringExtra("Type"))) return i;
      }
    }
    // On a timeout the failure text includes the service's log, when an instance exists.
    throw new AssertionError("no " + type + "\n" + (ShuvService.getInstance() == null ? "" : ShuvService.getInstance().getLog()));
  }

  static void advance(int seconds) throws InterruptedException {
    // The sleep gives background threads time to post their results; idleFor then moves the main
    // looper's clock ahead and runs everything that is due, so advance(0) runs only what is due
    // now.
    Thread.sleep(10);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /**
   * Reads the first column of the first row only, so the query must return at least one row; the
   * cursor and the database are closed on each call.
   */
  static int count(String sql, String... args) {
    UserDatabase db = UserDatabase.getInstance(app());
    Cursor c = db.getWritableDatabase().rawQuery(sql, args);
    c.moveToNext();
    int n = c.getInt(0);
    c.close();
    db.close();
    return n;
  }

  /** How many files of the app's private storage this process holds open (Linux's /proc/self/fd). */
  static int openFiles() throws IOException {
    String dir = app().getFilesDir().getCanonicalPath() + "/";
    int n = 0;
    for (File fd : new File("/proc/self/fd").listFiles()) {
      try {
        if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(dir)) n++;
      } catch (IOException e) {
        // closed meanwhile
      }
    }
    return n;
  }

  static String api(String form) throws Exception {
    // Calls the server API directly, apart from the app, to set up or read server state; the reply
    // body comes back as text, for example "success" or a JSON array.
    HttpPost post = new HttpPost("https://www.service.example/api/");
    post.setEntity(new StringEntity(form, "application/x-www-form-urlencoded", "UTF-8"));
    return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
  }

  /** A GCM push as the phone hands it to GcmBroadcastReceiver; with the screen open, its alert is closed. */
  static void push(Context context, String type, String body) {
    // The type t picks the receiver's path: in these tests "a" leads to an assignments refresh,
    // "m" to a message download and "c" to an alert.
    new GcmBroadcastReceiver().onReceive(context, new Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtra("t", type).putExtra("u", "15550001111").putExtra("body", body));
    // Only an activity context shows the alert; the latest dialog is taken to be that alert and
    // its btn1 closes it.
    if (context instanceof Container) ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
  }

  static String message(Object dialog) {
    // Casts to ShuvAlertDialog, so any other kind of dialog throws ClassCastException.
    return ((TextView) ((ShuvAlertDialog) dialog).findViewById(R.id.message)).getText().toString();
  }

  @Test
  public void startRegistersShowsReadyReRegistersAndReconnects() throws Exception {
    // Unlike start(), no command is sent here: opening Container is what starts the service.
    login("15550003333", "shuv3333");
    Container c = open();
    await("Registered");
    // Runs the UI updates that the Registered broadcast queued before the status label is read.
    shadowOf(Looper.getMainLooper()).idle();
    ChatFragment home = (ChatFragment) c.getTabFragment("Home");
    assertEquals(c.getString(R.string.status_ready), home.statusLabel.getText().toString());
    // Compares references: the indicator must hold the very greenDrawable instance.
    assertTrue(c.indicator1.getDrawable() == c.greenDrawable);
    assertEquals("$2.99", ShuvService.getInstance().getPriceText());
    assertEquals(1, ShuvService.getInstance().getSubscriptionStatus());
    // the alarm re-registers
    ShuvService s = ShuvService.getInstance();
    AlarmManager alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    // split gives one more piece for each new "200 OK" in the log, so comparing piece counts
    // before and after detects one new registrar answer.
    int answers = s.getLog().split("Received SIP/2.0 200 OK").length;
    // Sends the next scheduled alarm's PendingIntent directly, as the alarm would when it goes
    // off.
    shadowOf(alarms).getNextScheduledAlarm().operation.send();
    for (int n = 0; n < 500 && s.getLog().split("Received SIP/2.0 200 OK").length == answers; n++) advance(0);
    assertEquals(answers + 1, s.getLog().split("Received SIP/2.0 200 OK").length);
    // a read error on the connection (SipReadLoop's report): reconnected and registered again
    s.handler.post(new SipErrorNotifier(new SipReadLoop(s)));
    await("Disconnected");
    await("Connecting");
    await("Registered");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(c.getString(R.string.status_ready), home.statusLabel.getText().toString());
    // a push with the screen open: an alert with its text
    new GcmBroadcastReceiver().onReceive(c, new Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtra("t", "c").putExtra("u", "15550004444").putExtra("body", "Dan called you"));
    assertEquals("Dan called you", message(ShadowDialog.getLatestDialog()));
    // another app's broadcast of the service's action reaches none of the app's receivers
    PackageInfo other = new PackageInfo();
    other.packageName = "com.example.other";
    other.applicationInfo = new ApplicationInfo();
    other.applicationInfo.packageName = other.packageName;
    shadowOf(c.getPackageManager()).installPackage(other);
    c.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("SHUV_SERV_NOT")
        .putExtra("Type", "VersionTest").putExtra("Message", "Update now"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Dan called you", message(ShadowDialog.getLatestDialog()));
  }

  @Test
  public void wrongPasswordFailsRegistration() throws Exception {
    // The server refuses this password: the Reason extra, the Home status label and the alert text
    // are all checked.
    login("15550004444", "wrong");
    Container c = open();
    assertEquals("InvalidCredentials", await("FailedRegistration").getStringExtra("Reason"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(c.getString(R.string.registration_failed), ((ChatFragment) c.getTabFragment("Home")).statusLabel.getText().toString());
    assertEquals(c.getString(R.string.incorrect_credentials), message(ShadowDialog.getLatestDialog()));
  }

  @Test
  public void logoutSignsOutAndDisconnects() throws Exception {
    login("15550003333", "shuv3333");
    Container c = open();
    await("Registered");
    shadowOf(Looper.getMainLooper()).idle();
    // The listener is called with a null view; the test then expects the stored user removed,
    // userNo null, stopSelf called and Login started.
    new LogoutClickListener((ChatFragment) c.getTabFragment("Home")).onClick(null);
    await("Disconnected");
    assertNull(c.getSharedPreferences("Prefs", 0).getString("user", null));
    assertNull(ShuvService.getInstance().userNo);
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    assertEquals(Login.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void downloadedMessagesGoToMessagesWithTheUnreadBadge() throws Exception {
    // The message is sent through the API before the recipient logs in, so the download after
    // registration finds it waiting.
    assertEquals("success", api("command=send_message&username=15550003333&password=shuv3333&msg_target=15550004444&msg_body=Hi+Dan"));
    login("15550004444", "shuv4444");
    Container c = open();
    await("DownloadedNewMessages");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, count("SELECT COUNT(*) FROM Messages WHERE Sender = ? AND Body = ? AND Read = 0", "15550003333", "Hi Dan"));
    TextView badge = (TextView) c.findViewById(R.id.badgeMessages);
    assertEquals(View.VISIBLE, badge.getVisibility());
    // The badge shows the count of all unread rows in Messages, not only the new one.
    assertEquals(String.valueOf(count("SELECT COUNT(*) FROM Messages WHERE Read = 0")), badge.getText().toString());
  }

  @Test
  public void pushesAssignmentsAdAndStats() throws Exception {
    ShuvService s = start("15550003333", "shuv3333");
    await("RefreshedAssignments");
    // After the first assignments refresh, the first "sent" entry of the stats goes to the number
    // the server has recorded for this account.
    assertEquals("15550001111", s.getStatsJson().getJSONArray("sent").getJSONObject(0).getString("to"));
    // yesterday's plays are uploaded and then removed
    ContentValues row = new ContentValues();
    // A Time one day (86400 s) before todayEpochSeconds puts the row in an earlier day, which
    // startStatsUpload sends and then deletes; the wait loop only sleeps, so the deletion does not
    // need the main looper.
    row.put("Time", s.todayEpochSeconds() - 86400);
    row.put("ShuvID", "5");
    row.put("NumPlays", 2);
    row.put("Licensed", 0);
    UserDatabase db = UserDatabase.getInstance(app());
    db.getWritableDatabase().insert("SonyStats", null, row);
    db.close();
    s.startStatsUpload();
    for (int n = 0; n < 500 && count("SELECT COUNT(*) FROM SonyStats") > 0; n++) Thread.sleep(10);
    assertEquals(0, count("SELECT COUNT(*) FROM SonyStats"));
    // adId is set once the ad load's result has been handled on the main looper, hence advance(0)
    // in the loop.
    for (int n = 0; n < 500 && s.adId == null; n++) advance(0);
    assertEquals("1", s.adId);
    // a push without the screen: the loader runs and a notification shows the text
    new GcmBroadcastReceiver().onReceive(app(), new Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtra("t", "a").putExtra("u", "15550001111").putExtra("body", "Ann sent you a shuv"));
    await("RefreshedAssignments");
    NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals("Ann sent you a shuv", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
    // a second sender's push: each notification keeps its own sender
    new GcmBroadcastReceiver().onReceive(app(), new Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtra("t", "a").putExtra("u", "15550004444").putExtra("body", "Dan sent you a shuv"));
    await("RefreshedAssignments");
    // Each notification's content intent must carry the "from" of its own push; the two are told
    // apart by the first word of the ticker.
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      String from = shadowOf(n.contentIntent).getSavedIntent().getStringExtra("from");
      assertEquals(n.tickerText.toString().startsWith("Ann") ? "15550001111" : "15550004444", from);
    }
  }

  @Test
  public void failedLoadIsRetried() throws Exception {
    ShuvService s = start("15550003333", "shuv3333");
    await("RefreshedAssignments");
    // refuseNext names one API command for StubServer to refuse; it returns to null once used,
    // which proves the failed request was made. advance(31) then moves the clock far enough for
    // the retry to be due, and that retry succeeds.
    StubServer.refuseNext = "get_assignments";
    push(app(), "a", "Ann sent you a shuv");
    for (int n = 0; n < 500 && s.loadingAssignments; n++) advance(0);
    assertNull(StubServer.refuseNext);
    advance(31);
    await("RefreshedAssignments");
    // a reply that is not the assignments is retried too
    StubServer.garbleNext = "get_assignments";
    push(app(), "a", "Ann sent you a shuv");
    for (int n = 0; n < 500 && s.loadingAssignments; n++) advance(0);
    assertNull(StubServer.garbleNext);
    advance(31);
    await("RefreshedAssignments");
    // so is a reply that is not the messages; a delete that gets no answer still keeps the messages
    api("command=send_message&username=15550004444&password=shuv4444&msg_target=15550003333&msg_body=Hi+Cara");
    StubServer.garbleNext = "get_messages";
    push(app(), "m", "Dan sent you a message");
    for (int n = 0; n < 500 && s.loadingShuvs; n++) advance(0);
    assertNull(StubServer.garbleNext);
    StubServer.dropNext = "delete_messages";
    advance(31);
    await("DownloadedNewMessages");
    assertNull(StubServer.dropNext);
    assertEquals(1, count("SELECT COUNT(*) FROM Messages WHERE Sender = ? AND Body = ?", "15550004444", "Hi Cara"));
  }

  @Test
  public void assignmentStoreReplacesByTarget() throws Exception {
    ShuvService s = start("15550003333", "shuv3333");
    await("RefreshedAssignments");
    // Entries are keyed by target: two targets give two entries with the newest (id 2) first; the
    // same target with status -1 removes its entry, and deleteShuv("7") removes the last entry,
    // whose shuv_id is "7".
    s.recordAssignment(new JSONObject("{id:1,status:0,to:'15550002222',shuv_id:'7'}"));
    s.recordAssignment(new JSONObject("{id:2,status:0,to:'15550001111',shuv_id:'8'}"));
    assertEquals(2, s.getStatsJson().getJSONArray("sent").length());
    assertEquals("2", s.getStatsJson().getJSONArray("sent").getJSONObject(0).getString("id"));
    s.recordAssignment(new JSONObject("{id:2,status:-1,to:'15550001111',shuv_id:'8'}"));
    assertEquals(1, s.getStatsJson().getJSONArray("sent").length());
    s.deleteShuv("7");
    assertEquals(0, s.getStatsJson().getJSONArray("sent").length());
  }

  /** SipReadLoop cuts a message longer than one read out of the stream; a body over its buffer drops the connection. */
  @Test
  public void sipFramingAcrossReadsAndBadLength() throws Exception {
    // A second registered client plays the far side; 90 copies of ten characters give a
    // 900-character body, which fits the read loop's buffer only after more than one read.
    ShuvService s = start("15550003333", "shuv3333");
    SipPeer dan = new SipPeer("15550004444", "shuv4444");
    String text = String.join("", Collections.nCopies(90, "0123456789"));
    dan.request("MESSAGE", "15550003333", "framing", 1, "", text);
    // A 481 answer shows that the service parsed the whole request, and the log holds the body in
    // one piece.
    assertTrue(dan.next().startsWith("SIP/2.0 481")); // answered (no call): the request was cut out whole
    assertTrue(s.getLog().contains("Received " + text + "\n"));
    // A body of 1800 characters exceeds the buffer, so the service reports an invalid
    // Content-Length, drops the connection and registers again.
    dan.request("MESSAGE", "15550003333", "framing", 2, "", text + text);
    await("Disconnected");
    assertTrue(s.getLog().contains("Invalid Content-Length"));
    await("Registered");
    // a header block longer than the buffer drops the connection too
    dan.request("MESSAGE", "15550003333", "framing", 3, "Subject: " + text + text + "\r\n", "");
    await("Disconnected");
    assertTrue(s.getLog().contains("Headers longer than the buffer"));
    await("Registered");
    dan.close();
  }

  @Test
  public void passwordSurvivesEncryptionAndForeignTextFails() {
    // A round trip returns the plain text; text that encryptAes did not produce, and null, both
    // decrypt to null.
    String enc = ShuvService.encryptAes("shuv1111");
    assertNotNull(enc);
    assertEquals("shuv1111", ShuvService.decryptAes(enc));
    assertNull(ShuvService.decryptAes("shuv1111"));
    assertNull(ShuvService.decryptAes(null));
  }
}
