/*
 * Exercises ShuvManagerFragment, the manager under the Shuvs tab, for received and sent shuvs.
 * Assignments are created on StubServer with api calls, then the app is driven through pushes and
 * taps, and results are checked on the list adapter, through the server's get_assignments status
 * and in the local RangTones table. Several waits compare the adapter with the one held before an
 * action, since a reload sets a new adapter. The service is stopped after every test.
 */
package com.torledex.shuv;

import static com.torledex.shuv.ShuvServiceTest.api;
import static com.torledex.shuv.UserDataTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

@RunWith(ShuvTestRunner.class)
public class ShuvManagerFragmentTest {
  private static final String DAN = "15550004444";
  private static final String CARA = "15550003333";
  private Application app;
  private Container container;
  /**
   * Set by openManager, or in the sent-side test straight from the Shuvs tab's child fragment.
   */
  private ShuvManagerFragment manager;

  @After
  public void stop() throws InterruptedException {
    new ShuvServiceTest().stop();
  }

  /** Cara gives Dan her first featured shuv; answers the assignment's id. */
  private static String caraShuvsDan() throws Exception {
    // Started here because this helper runs before openManager and needs the server for both the
    // library and the assignment.
    StubServer.ensureStarted();
    String shuv = new JSONObject(api("command=get_library&username=" + CARA + "&password=shuv3333"))
        .getJSONArray("featured").getJSONObject(0).getString("id");
    return new JSONArray(api("command=assign_ringtone&username=" + CARA + "&password=shuv3333"
        + "&assign_target=" + DAN + "&assign_type=1&assign_shuv=" + shuv)).getJSONObject(0).getString("id");
  }

  /** The assignment's status on the server, or -1 once it is gone. */
  private static int serverStatus(String id) throws Exception {
    JSONArray all = new JSONArray(api("command=get_assignments&username=" + DAN + "&password=shuv4444"));
    // Linear scan by id; an assignment no longer returned reads as -1, which is how a refused one
    // shows.
    for (int i = 0; i < all.length(); i++) {
      if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i).getInt("status");
    }
    return -1;
  }

  private int rangTones(String id) {
    // Counts the local RangTones rows for the assignment; the cursor is closed before returning.
    Cursor c = UserDatabase.getInstance(app).getReadableDatabase()
        .rawQuery("SELECT Id FROM RangTones WHERE AssignmentID = ?", new String[] { id });
    int n = c.getCount();
    c.close();
    return n;
  }

  /** Dan, logged in, opens the manager from the Shuvs tab. */
  private void openManager() throws Exception {
    app = RuntimeEnvironment.getApplication();
    ShuvServiceTest.login(DAN, "shuv4444");
    container = ShuvServiceTest.open();
    ShuvServiceTest.await("RefreshedAssignments");
    container.switchTab("Shuvs", null);
    // Tab switches and radio clicks attach fragments later, so each step waits for the fragment
    // and its view.
    settle(() -> container.getTabFragment("Shuvs") != null && container.getTabFragment("Shuvs").getView() != null);
    UserData shuvs = (UserData) container.getTabFragment("Shuvs");
    shuvs.getView().findViewById(R.id.radioManager).performClick();
    settle(() -> shuvs.getChildFragmentManager().findFragmentByTag("child") != null);
    manager = (ShuvManagerFragment) shuvs.getChildFragmentManager().findFragmentByTag("child");
  }

  /** An "a" push: the service reloads the assignments; StateReceiver rebuilds the list. */
  private void reload() throws Exception {
    // Holding the old adapter lets the wait end only when a new one is set.
    ListAdapter before = manager.listView.getAdapter();
    ShuvServiceTest.push(container, "a", "Cara sent you a shuv");
    settle(() -> manager.listView.getAdapter() != before);
  }

  private ShuvItem row(int position) {
    return (ShuvItem) manager.listView.getAdapter().getItem(position);
  }

  /** Taps the row, then the sheet's button; waits for AcceptTask's answer and the list it reloads. */
  private void choose(int position, int label) throws Exception {
    ListAdapter before = manager.listView.getAdapter();
    manager.listView.performItemClick(null, position, 0);
    Dialog sheet = ShadowDialog.getLatestDialog();
    // The sheet's two buttons are matched by text, so it does not matter which of btn1 and btn2
    // carries the label.
    for (int id : new int[] { R.id.btn1, R.id.btn2 }) {
      Button button = (Button) sheet.findViewById(id);
      if (button.getText().toString().equals(app.getString(label))) button.performClick();
    }
    // After the click the latest dialog is the progress dialog; waiting for it to close and for a
    // new adapter covers both the answer and the reload.
    Dialog progress = ShadowDialog.getLatestDialog();
    settle(() -> !progress.isShowing() && manager.listView.getAdapter() != before);
  }

  @Test
  public void headerRowsFrameTheReceivedShuvs() throws Exception {
    caraShuvsDan();
    openManager();
    reload();
    ListAdapter adapter = manager.listView.getAdapter();
    // One received shuv gives three rows: the acceptq header, the shuv, then the accepted header;
    // the middle row's play button carries tag 1.
    assertEquals(3, adapter.getCount());
    TextView first = (TextView) adapter.getView(0, null, manager.listView).findViewById(R.id.label);
    TextView last = (TextView) adapter.getView(2, null, manager.listView).findViewById(R.id.label);
    assertEquals(app.getString(R.string.acceptq), first.getText().toString());
    assertEquals(app.getString(R.string.accepted), last.getText().toString());
    assertEquals(1, adapter.getView(1, null, manager.listView).findViewById(R.id.ivPlay).getTag());
  }

  /** Always keeps the shuv in RangTones; ignore refuses it and drops it; once keeps nothing. */
  @Test
  public void acceptAlwaysOnceAndIgnore() throws Exception {
    String first = caraShuvsDan();
    openManager();
    reload();
    // accept_always leaves server status 2 and one RangTones row; the shuv then sits at position
    // 2, under the accepted header, with isAssigned set.
    choose(1, R.string.accept_always);
    assertEquals(2, serverStatus(first));
    assertEquals(1, rangTones(first));

    assertTrue(row(2).isAssigned);
    // Ignoring it removes it both on the server (-1) and locally (0).
    choose(2, R.string.ignore);
    assertEquals(-1, serverStatus(first));
    assertEquals(0, rangTones(first));

    // A second assignment, accepted once, gets status 1 and no RangTones row.
    String second = caraShuvsDan();
    reload();
    choose(1, R.string.accept_once);
    assertEquals(1, serverStatus(second));
    assertEquals(0, rangTones(second));
  }

  private static String recipients(ShuvDetailsFragment details) {
    String labels = "";
    // Each label gets a trailing semicolon, so two recipients read as "U x;U y;".
    for (int i = 0; i < details.listView.getCount(); i++) labels += ((ContactItem) details.listView.getItemAtPosition(i)).label + ";";
    return labels;
  }

  /** Sent side: one row per shuv; its details remove a recipient (type 0), then the picker drops one and adds one (0|1). */
  @Test
  public void sentShuvDetailsRemoveAndAddRecipients() throws Exception {
    // Four fresh accounts: the sender and three possible recipients.
    String me = UserDataTest.user("15550007201"), b = UserDataTest.user("15550007202"), c = UserDataTest.user("15550007203"),
        d = UserDataTest.user("15550007204");
    String shuv = new JSONObject(api("command=get_library&username=" + me + "&password=pw" + me))
        .getJSONArray("featured").getJSONObject(0).getString("id");
    // One assign_ringtone call with %7C-encoded pipes gives the same shuv to two targets, each
    // with type 1; the sent side still lists it as one row.
    api("command=assign_ringtone&username=" + me + "&password=pw" + me + "&assign_target=" + b + "%7C" + c
        + "&assign_type=1%7C1&assign_shuv=" + shuv);
    UserData shuvs = UserDataTest.shuvsTab(me, b, c, d);
    Application app = RuntimeEnvironment.getApplication();
    // A three-byte photo file is written and linked to one recipient in Phonebook, so that row's
    // view reads a file.
    try (FileOutputStream photo = app.openFileOutput("b.png", 0)) {
      photo.write(new byte[] { 1, 2, 3 });
    }
    UserDatabase.getInstance(app).getWritableDatabase().execSQL("UPDATE Phonebook SET Photo = 'b.png' WHERE No = ?", new Object[] { b });
    UserDataTest.tap(shuvs.getView().findViewById(R.id.radioManager));
    manager = (ShuvManagerFragment) shuvs.getChildFragmentManager().findFragmentByTag("child");
    UserDataTest.tap(manager.othersRadio);
    settle(() -> manager.listView.getCount() == 1);
    assertEquals(shuv, row(0).shuvId);

    manager.listView.performItemClick(null, 0, 0);
    settle(() -> manager.getChildFragmentManager().findFragmentByTag("child") != null);
    ShuvDetailsFragment details = (ShuvDetailsFragment) manager.getChildFragmentManager().findFragmentByTag("child");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("U " + b + ";U " + c + ";", recipients(details));
    // Building every row's view makes each load its photo before the open-file count is checked.
    for (int i = 0; i < details.listView.getCount(); i++) details.listView.getAdapter().getView(i, null, details.listView);
    assertEquals(0, ShuvServiceTest.openFiles()); // b's row closed the photo it read
    StubServer.garbleNext = "assign_ringtone"; // an answer that is not the assignments: a message
    // The first removal of row 1 gets the spoiled answer and ends in the connection alert; the
    // retry removes that recipient, leaving one row and no shuv for it.
    details.listView.performItemClick(null, 1, 0);
    UserDataTest.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn1));
    ContactsFragmentTest.unableToConnect();
    details.listView.performItemClick(null, 1, 0);
    UserDataTest.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn1));
    settle(() -> details.listView.getCount() == 1);
    assertNull(UserDataTest.shuvFor(c));

    // btnEdit opens the picker; after picking the fourth account, it is the only recipient, the
    // earlier one loses the shuv and the new one has it.
    UserDataTest.tap(details.getView().findViewById(R.id.btnEdit));
    UserDataTest.pick(details, d);
    settle(() -> recipients(details).equals("U " + d + ";"));
    assertNull(UserDataTest.shuvFor(b));
    assertEquals(shuv, UserDataTest.shuvFor(d));
  }
}
