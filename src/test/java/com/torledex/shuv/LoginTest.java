/*
 * Drives the Login activity under Robolectric by filling its user and password fields, clicking a
 * button and polling until an alert appears or the activity finishes. The server is started once
 * for the class, before any activity is built, and a fresh activity is set up for every test.
 */
package com.torledex.shuv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Jobs 2 and 4: log in and reset the password through Login against the stand-in server. */
@RunWith(ShuvTestRunner.class)
public class LoginTest {
  /**
   * Replaced before every test by open(), so no state from an earlier click carries over.
   */
  private Login login;

  @BeforeClass
  public static void startServer() {
    StubServer.ensureStarted();
  }

  @Before
  public void open() {
    login = Robolectric.setupActivity(Login.class);
  }

  /**
   * Idles the main looper until the activity finishes or a new alert shows; returns its message
   * (null when the activity finished).
   */
  static String awaitAlert(Activity activity, Dialog before) throws InterruptedException {
    // Polls for at most 20 seconds, idling the main looper and sleeping 10 ms between checks so
    // that work posted back to the main thread runs; if neither outcome comes, an AssertionError
    // fails the test.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      Dialog d = ShadowDialog.getLatestDialog();
      // Comparing with the dialog seen before the click keeps an older alert from being read
      // again; only a ShuvAlertDialog counts, and its R.id.message text is returned.
      if (d != before && d instanceof ShuvAlertDialog) return ((TextView) d.findViewById(R.id.message)).getText().toString();
      if (activity.isFinishing()) return null;
    }
    throw new AssertionError("no answer");
  }

  private String press(int button, String user, String pass) throws InterruptedException {
    // Taken before the fields change, so awaitAlert waits for a dialog this press creates.
    Dialog before = ShadowDialog.getLatestDialog();
    login.userField.setText(user);
    login.passField.setText(pass);
    login.findViewById(button).performClick();
    return awaitAlert(login, before);
  }

  @Test
  public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
    // Whitespace-only fields count as empty: two spaces as user or one space as password draw the
    // matching prompt.
    assertEquals(login.getString(R.string.enter_your_shuv_id), press(R.id.btnLogin, "  ", "shuv1111"));
    assertEquals(login.getString(R.string.enter_pass), press(R.id.btnLogin, "15550001111", " "));
    assertEquals(login.getString(R.string.incorrect_credentials), press(R.id.btnLogin, "15550001111", "shuv2222"));
  }

  @Test
  public void loginKeepsNameAndBlockedNumbers() throws Exception {
    // The user id has spaces around it; a null answer means the activity finished without an
    // alert, and RESULT_OK shows the login succeeded.
    assertEquals(null, press(R.id.btnLogin, " 15550001111 ", "shuv1111"));
    assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    assertEquals("Ann Smith", login.getSharedPreferences("Prefs", 0).getString("name", null));
    // After login the blocked number sits in Phonebook with Visible 0 and Blocked 1.
    Cursor c = UserDatabase.getInstance(login).getReadableDatabase()
        .rawQuery("SELECT Visible, Blocked FROM Phonebook WHERE No = ?", new String[] { "15550004444" });
    assertTrue(c.moveToNext());
    assertEquals(0, c.getInt(0));
    assertEquals(1, c.getInt(1));
    c.close();
  }

  @Test
  public void resetPasswordByEmailAndUnknownUser() throws Exception {
    // Forgot reads the user field: a mixed-case email gets the reset message, an unknown name the
    // connection error.
    assertEquals(login.getString(R.string.password_reset_msg), press(R.id.btnForgot, "Bob@mail.example", ""));
    assertEquals(login.getString(R.string.unable_to_connect_server), press(R.id.btnForgot, "nobody", ""));
  }
}
