/*
 * Drives the Contacts tab and its pickers through Robolectric against the stub server. Each test
 * signs up a fresh user, installs a fake contacts provider and gallery, opens Container and waits
 * for registration. Server answers come back off the main thread, so helpers poll with until(),
 * which idles the main looper between checks. Lists are compared through rows(), which renders
 * every adapter row, section headers such as "A." included. StubServer.garbleNext spoils the next
 * answer to a named command, so a test can see the unable-to-connect alert before repeating the
 * action successfully.
 */
package com.torledex.shuv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

/** Job 11: the Contacts tab against the stand-in, from Container's start. */
@RunWith(ShuvTestRunner.class)
public class ContactsFragmentTest {
  static void until(BooleanSupplier done) throws InterruptedException {
    // Polls every 10 ms for up to 20 s, idling the main looper on each pass so posted callbacks
    // run. Past the deadline it throws AssertionError "timed out".
    for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Signs the user up on the stand-in, logs in as Login does, starts Container and the service; the phone has a gallery. */
  static Container open(String user) throws Exception {
    StubServer.ensureStarted();
    // Adding a gallery activity and resolving the pick intent to it lets the app's photo pick find
    // something to launch.
    ResolveInfo gallery = new ResolveInfo();
    gallery.activityInfo = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addActivityIfNotPresent(new ComponentName("gallery", "Pick"));
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
    // Signs up through the raw API with password pw, using the given name as both username and
    // phone, so each test has its own account.
    ShuvServiceTest.api("command=sign_up&username=" + user + "&password=pw&firstname=Me&lastname=Test&email=" + user
        + "@mail.example&phone=" + user);
    ShuvServiceTest.login(user, "pw");
    Container c = ShuvServiceTest.open();
    ShuvServiceTest.await("Registered");
    return c;
  }

  @After
  public void stop() throws InterruptedException {
    new ShuvServiceTest().stop();
  }

  /** The phone's address book (the host's contacts provider). */
  static void phoneContacts(final String[] emails, final String[] phones) {
    // Replaces the contacts authority's provider. query ignores selection and returns one row per
    // value, with whatever columns were asked for.
    ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
      public boolean onCreate() { return true; }
      public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
        MatrixCursor c = new MatrixCursor(columns);
        // Email-data queries get the email list; every other URI, phone data included, gets the
        // phones.
        for (String v : uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) ? emails : phones) c.addRow(new Object[] { v });
        return c;
      }
      // The remaining provider operations do nothing.
      public String getType(Uri uri) { return null; }
      public Uri insert(Uri uri, ContentValues v) { return null; }
      public int delete(Uri uri, String s, String[] a) { return 0; }
      public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    });
  }

  /** Opens the Contacts tab and accepts the first-time import. */
  static ContactsFragment contactsTab(Container c) throws Exception {
    // The tab must be resumed before its import prompt exists; btn2 accepts the import.
    c.switchTab("Contacts", null);
    until(() -> c.getTabFragment("Contacts") != null && c.getTabFragment("Contacts").isResumed());
    tap(R.id.btn2);
    ContactsFragment f = (ContactsFragment) c.getTabFragment("Contacts");
    // Imported rows arrive asynchronously from the server check, so the test waits for a non-empty
    // list.
    until(() -> f.contactList.getCount() > 0);
    return f;
  }

  /** Waits until the answer that the stand-in garbled shows as the app's "unable to connect" alert. */
  static void unableToConnect() throws InterruptedException {
    // garbleNext reading null again and the alert are checked together, so an older alert can't
    // pass before the garbled request has gone out.
    until(() -> StubServer.garbleNext == null && ShadowDialog.getLatestDialog() instanceof ShuvAlertDialog);
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_connect_server),
        ShuvServiceTest.message(ShadowDialog.getLatestDialog()));
  }

  static void tap(int id) {
    ShadowDialog.getLatestDialog().findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The text of one view of each row, as the list shows it. */
  static String texts(ListView list, int id) {
    List<String> out = new ArrayList<String>();
    for (int i = 0; i < list.getCount(); i++) {
      // Each row is built fresh through the adapter with no convert view, so the text is what the
      // adapter renders now, headers included.
      out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
    }
    return out.toString();
  }

  static String rows(ListView list) {
    return texts(list, R.id.label);
  }

  static void tapRow(ListView list, String label) {
    // The label's index in rows() equals its adapter position, headers counted. For example, "Bob
    // J" in [A., Ann Smith, B., Bob J, ...] is position 3; a label that isn't there gives -1.
    list.performItemClick(null, Arrays.asList(rows(list).replaceAll("^\\[|\\]$", "").split(", ")).indexOf(label), 0);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The host's gallery: answers the pick with a picture file while Container waits in the background. */
  static void pickPicture() throws Exception {
    // Uses the controller that ShuvServiceTest keeps for the open Container.
    ActivityController<Container> c = ShuvServiceTest.screen;
    Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Pausing first makes the result arrive as it would from the gallery app, with Container not
    // in front.
    c.pause();
    shadowOf(c.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    c.resume();
  }

  /** Import through check_users; is_member: a non-member is refused, a member saved with a gallery photo; edit; delete. */
  @Test
  public void importAddEditAndDelete() throws Exception {
    phoneContacts(new String[] { "cara@mail.example" }, new String[] { "+1 (555) 000-1111", "15557770000" });
    // the first answer is not the users: a message, and the prompt comes back with the tab
    StubServer.garbleNext = "check_users";
    Container c = open("15557770000");
    c.switchTab("Contacts", null);
    until(() -> c.getTabFragment("Contacts") != null && c.getTabFragment("Contacts").isResumed());
    tap(R.id.btn2);
    unableToConnect();
    c.switchTab("Home", null);
    until(() -> c.getTabFragment("Home").isResumed());
    ContactsFragment f = contactsTab(c);
    // Each initial gets a header row ahead of its names.
    assertEquals("[A., Ann Smith, C., Cara Lee]", rows(f.contactList));
    assertEquals(f.getString(R.string.import_success), ShuvServiceTest.message(ShadowDialog.getLatestDialog()));

    f.getView().findViewById(R.id.btnNew).performClick();
    ContactEditDialog d = f.dialog;
    ((EditText) d.findViewById(R.id.tfId)).setText("15550003333");
    d.findViewById(R.id.btnSave).performClick();
    // This first number is refused with existing_number at once, so no wait is needed.
    assertEquals(f.getString(R.string.existing_number), ShuvServiceTest.message(ShadowDialog.getLatestDialog()));
    ((EditText) d.findViewById(R.id.tfId)).setText("15557779999");
    d.firstNameField.setText("Bob");
    d.lastNameField.setText("J");
    d.findViewById(R.id.btnSave).performClick();
    // Membership is decided by the server, so the not-a-member alert is awaited, and no Phonebook
    // row may be written.
    until(() -> ShadowDialog.getLatestDialog() instanceof ShuvAlertDialog);
    assertEquals(f.getString(R.string.not_a_member), ShuvServiceTest.message(ShadowDialog.getLatestDialog()));
    assertEquals(0, ShuvServiceTest.count("SELECT COUNT(*) FROM Phonebook WHERE No = ?", "15557779999"));

    ((EditText) d.findViewById(R.id.tfId)).setText("15550002222");
    // Photo sheet button two is the gallery, answered by pickPicture.
    d.findViewById(R.id.btnPhoto).performClick();
    tap(R.id.btn_2);
    pickPicture();
    d.findViewById(R.id.btnSave).performClick();
    until(() -> !d.isShowing());
    // Saving a member adds the row under a new B. header.
    assertEquals("[A., Ann Smith, B., Bob J, C., Cara Lee]", rows(f.contactList));

    tapRow(f.contactList, "Bob J");
    // Row sheet button five opens a new edit dialog in f.dialog.
    tap(R.id.btn_5);
    f.dialog.firstNameField.setText("Robert");
    ContactEditDialog e = f.dialog;
    e.findViewById(R.id.btnSave).performClick();
    until(() -> !e.isShowing());
    // The rename moves the row under R.
    assertEquals("[A., Ann Smith, C., Cara Lee, R., Robert J]", rows(f.contactList));
    assertEquals(1, ShuvServiceTest.count("SELECT COUNT(*) FROM Phonebook WHERE No = ? AND Photo IS NOT NULL", "15550002222"));
    assertEquals(0, ShuvServiceTest.openFiles()); // the rows and the dialog closed the photo they read
    // the photo's file is gone: the dialog opens with the placeholder
    for (File photo : c.getFilesDir().listFiles()) photo.delete();

    // The dialog is now expected to open with a placeholder, since the photo file was deleted
    // above.
    tapRow(f.contactList, "Robert J");
    tap(R.id.btn_5);
    // Delete asks first, and btn2 confirms.
    f.dialog.findViewById(R.id.btnDelete).performClick();
    tap(R.id.btn2);
    assertEquals("[A., Ann Smith, C., Cara Lee]", rows(f.contactList));
  }

  /** block from the list and from a stranger's chat (kept hidden); Home's blocked list unblocks and deletes. */
  @Test
  public void blockAndTheBlockedList() throws Exception {
    phoneContacts(new String[0], new String[] { "15550001111", "15550003333" });
    Container c = open("15557770001");
    ContactsFragment f = contactsTab(c);
    for (String name : new String[] { "Ann Smith", "Cara Lee" }) {
      tapRow(f.contactList, name);
      // Row sheet button six blocks, btn2 confirms, and the row is expected to leave the list.
      tap(R.id.btn_6);
      tap(R.id.btn2);
      until(() -> !rows(f.contactList).contains(name));
    }
    f.getView().findViewById(R.id.btnNew).performClick();
    ((EditText) f.dialog.findViewById(R.id.tfId)).setText("15550001111");
    // Adding a number that was just blocked is refused with the blocked alert.
    f.dialog.findViewById(R.id.btnSave).performClick();
    assertEquals(f.getString(R.string.blocked), ShuvServiceTest.message(ShadowDialog.getLatestDialog()));
    f.dialog.findViewById(R.id.btnCancel).performClick();
    // A sender outside the phone book writes in, so the chat is with a stranger.
    ShuvServiceTest.api("command=send_message&username=15550004444&password=shuv4444&msg_target=15557770001&msg_body=Hi");
    ConversationFragment chat = MessagesFragmentTest.openChat(MessagesFragmentTest.messagesTab(c), "15550004444");
    chat.getView().findViewById(R.id.btnTitle).performClick();
    // Title sheet button five blocks the stranger; the expected result is one Phonebook row that
    // is both hidden and blocked.
    tap(R.id.btn_5);
    tap(R.id.btn2);
    String login = "command=login&username=15557770001&password=pw&include_blocked=yes";
    until(() -> ShuvServiceTest.count("SELECT COUNT(*) FROM Phonebook WHERE Visible = 0 AND Blocked = 1") == 1);
    // Login with include_blocked appends the blocked numbers after the user's name.
    assertEquals("success|Me Test|15550001111|15550003333|15550004444", ShuvServiceTest.api(login));

    c.switchTab("Home", null);
    until(() -> c.getTabFragment("Home").isResumed());
    c.getTabFragment("Home").getView().findViewById(R.id.btnSettings).performClick();
    // Settings sheet button three opens the blocked list as a ContactsFragment child of Home.
    tap(R.id.btn_3);
    ContactsFragment blocked = (ContactsFragment) child(c.getTabFragment("Home"));
    // A contact with no name is listed by number under the "1." header.
    assertEquals("[1., 15550004444, A., Ann Smith, C., Cara Lee]", rows(blocked.contactList));
    for (String name : new String[] { "Ann Smith", "15550004444" }) {
      tapRow(blocked.contactList, name);
      // Button one unblocks.
      tap(R.id.btn_1);
      until(() -> !rows(blocked.contactList).contains(name));
    }
    tapRow(blocked.contactList, "Cara Lee");
    // Button two deletes.
    tap(R.id.btn_2);
    until(() -> rows(blocked.contactList).equals("[]"));
    assertEquals("success|Me Test", ShuvServiceTest.api(login));
    // Afterwards nothing is blocked, and only rows with the unblocked contact's number remain in
    // Phonebook.
    assertEquals(0, ShuvServiceTest.count("SELECT COUNT(*) FROM Phonebook WHERE No <> ?", "15550001111"));

    // A row written straight into the database is expected in the list once the tab resumes.
    UserDatabase.getInstance(c).getWritableDatabase().execSQL("INSERT INTO Phonebook (Name, No, Visible, Blocked) VALUES ('Eve', '15550009999', 1, 0)");
    c.switchTab("Contacts", null);
    until(f::isResumed);
    assertEquals("[A., Ann Smith, E., Eve]", rows(f.contactList));
  }

  /** The fragment's child (a picker), once it is resumed. */
  static android.support.v4.app.Fragment child(android.support.v4.app.Fragment parent) throws Exception {
    // Both the tag lookup and the resumed state are polled, since the child is added and resumed
    // after the tap returns.
    until(() -> parent.getChildFragmentManager().findFragmentByTag("child") != null
        && parent.getChildFragmentManager().findFragmentByTag("child").isResumed());
    return parent.getChildFragmentManager().findFragmentByTag("child");
  }

  /** Taps the first unlicensed trending shuv of the library. */
  static JSONObject pickShuv(UserData library) throws Exception {
    // Waits for the library's cached results and for loading to end before switching to trending.
    until(() -> UserData.cachedResults != null && !library.loading);
    library.getView().findViewById(R.id.radioTrending).performClick();
    // Scans from position 0 and taps the first unlicensed shuv; the returned JSON lets callers
    // check what was sent.
    for (int i = 0;; i++) {
      JSONObject shuv = (JSONObject) library.list.getItemAtPosition(i);
      if (shuv.getInt("licensed") == 0) {
        library.list.performItemClick(null, i, 0);
        return shuv;
      }
    }
  }

  /** call asks the service; assign_ringtone; a picture to S3, then the voice-less call; the chat opens in Messages. */
  @Test
  public void callAssignSendAPictureAndOpenTheChat() throws Exception {
    phoneContacts(new String[0], new String[] { "15550002222" });
    Container c = open("15557770002");
    ContactsFragment f = contactsTab(c);
    // Cleared so that the next started service is the call's.
    shadowOf(c).clearStartedServices();
    tapRow(f.contactList, "Bob Jones");
    // Row sheet button three asks the service to call the contact's number.
    tap(R.id.btn_3);
    Intent call = shadowOf(c).getNextStartedService();
    assertTrue(call.getBooleanExtra("Call", false));
    assertEquals("15550002222", call.getStringExtra("No"));

    StubServer.garbleNext = "assign_ringtone"; // an answer that is not the assignment: a message
    tapRow(f.contactList, "Bob Jones");
    tap(R.id.btn_4);
    pickShuv((UserData) child(f));
    // The garbled assign answer gives the unable-to-connect alert; the second attempt below
    // succeeds.
    unableToConnect();
    tapRow(f.contactList, "Bob Jones");
    tap(R.id.btn_4);
    JSONObject shuv = pickShuv((UserData) child(f));
    until(() -> ShadowDialog.getLatestDialog() instanceof ShuvAlertDialog);
    // The success message is formatted with the contact's name.
    assertEquals(String.format(f.getString(R.string.assignment_success_1), "Bob Jones"), ShuvServiceTest.message(ShadowDialog.getLatestDialog()));
    String sent = ShuvServiceTest.api("command=get_assignments&username=15557770002&password=pw");
    assertTrue(sent, sent.contains("\"to\":\"15550002222\",\"shuv_id\":" + shuv.getInt("id")));
    // Position 1 is Bob Jones, after the B. header; lastSent reads "artist - title".
    assertEquals(shuv.getString("artist") + " - " + shuv.getString("title"), ((Contact) f.contactList.getItemAtPosition(1)).lastSent);

    tapRow(f.contactList, "Bob Jones");
    // Row sheet button two, then the picture sheet's button two for the gallery; a shuv is picked
    // to go with the picture.
    tap(R.id.btn_2);
    tap(R.id.btn_2);
    pickPicture();
    shuv = pickShuv((UserData) child(f));
    shadowOf(c).clearStartedServices();
    // Waits for a started service carrying ImageHeader, since earlier starts were cleared.
    until(() -> shadowOf(c).peekNextStartedService() != null && shadowOf(c).peekNextStartedService().hasExtra("ImageHeader"));
    Intent picture = shadowOf(c).getNextStartedService();
    assertTrue(picture.getBooleanExtra("VoiplessCall", false));
    assertEquals("15550002222", picture.getStringExtra("No"));
    // The header is pipe-separated: an image key, then the shuv's m_fn, licensed and id. The key
    // names the uploaded jpg fetched below.
    String[] header = picture.getStringExtra("ImageHeader").split("\\|");
    assertEquals(shuv.getString("m_fn") + "|" + shuv.getInt("licensed") + "|" + shuv.getString("id"), header[1] + "|" + header[2] + "|" + header[3]);
    assertEquals(200, new DefaultHttpClient().execute(new HttpGet("https://s3.amazonaws.com/images.example/" + header[0] + ".jpg")).getStatusLine().getStatusCode());

    tapRow(f.contactList, "Bob Jones");
    // Button one opens the chat: Messages gets a ConversationFragment child for the contact's
    // number.
    tap(R.id.btn_1);
    until(() -> c.getTabFragment("Messages") != null && c.getTabFragment("Messages").getChildFragmentManager().findFragmentByTag("child") != null);
    assertEquals("15550002222", ((ConversationFragment) c.getTabFragment("Messages").getChildFragmentManager().findFragmentByTag("child")).getPhoneNumber());
  }

  /** Multiple selection (assigning from the library): Done needs a check; the checked numbers get the shuv. */
  @Test
  public void multiplePickerNeedsACheckAndAssignsTheChecked() throws Exception {
    phoneContacts(new String[0], new String[] { "15550001111", "15550002222", "15550003333" });
    Container c = open("15557770003");
    contactsTab(c);
    c.switchTab("Shuvs", null);
    until(() -> c.getTabFragment("Shuvs") != null && c.getTabFragment("Shuvs").isResumed());
    // Picking a shuv in the Shuvs tab opens a multiple-selection contact picker as its child.
    JSONObject shuv = pickShuv((UserData) c.getTabFragment("Shuvs"));
    ContactsFragment picker = (ContactsFragment) child(c.getTabFragment("Shuvs"));
    assertEquals("[A., Ann Smith, B., Bob Jones, C., Cara Lee]", rows(picker.contactList));
    // Done with nothing checked gets the at-least-one alert.
    picker.getView().findViewById(R.id.btnDone).performClick();
    assertEquals(c.getString(R.string.at_least_one_contact), ShuvServiceTest.message(ShadowDialog.getLatestDialog()));
    // Clicking a row's image checks it. Positions 1 and 5 are Ann Smith and Cara Lee after the A.
    // and C. headers, so Bob Jones stays unchecked.
    for (int row : new int[] { 1, 5 }) {
      picker.contactList.getAdapter().getView(row, null, picker.contactList).findViewById(R.id.image).performClick();
    }
    picker.getView().findViewById(R.id.btnDone).performClick();
    until(() -> ShadowDialog.getLatestDialog() instanceof ShuvAlertDialog && ShadowDialog.getLatestDialog().isShowing());
    assertEquals(c.getString(R.string.assignment_success_2), ShuvServiceTest.message(ShadowDialog.getLatestDialog()));
    String sent = ShuvServiceTest.api("command=get_assignments&username=15557770003&password=pw");
    assertTrue(sent.contains("\"to\":\"15550001111\",\"shuv_id\":" + shuv.getInt("id")));
    assertTrue(sent.contains("\"to\":\"15550003333\",\"shuv_id\":" + shuv.getInt("id")));
    assertFalse(sent.contains("15550002222"));
    // an answer that is not the assignments: a message
    StubServer.garbleNext = "assign_ringtone";
    // A second round on a new picker with one check; the garbled answer must end in the
    // unable-to-connect alert.
    pickShuv((UserData) c.getTabFragment("Shuvs"));
    ContactsFragment again = (ContactsFragment) child(c.getTabFragment("Shuvs"));
    again.contactList.getAdapter().getView(1, null, again.contactList).findViewById(R.id.image).performClick();
    again.getView().findViewById(R.id.btnDone).performClick();
    unableToConnect();
  }
}
