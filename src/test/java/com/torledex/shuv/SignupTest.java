/*
 * Drives Signup and Login against StubServer: each test fills the fields, presses Done and reads
 * the alert through LoginTest.awaitAlert, which passes the dialog shown before the click so that
 * only a new alert counts; it returns null when sign-up succeeds. The tests cover the order of the
 * field checks, the server's refusal messages, and a social sign-in that opens Signup with the
 * name, the email and a photo filled in, storing the photo once the account is made.
 */
package com.torledex.shuv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Jobs 3 and 5: sign up, and sign up from a Facebook sign-in, against the stand-in server. */
@RunWith(ShuvTestRunner.class)
public class SignupTest {
  @BeforeClass
  public static void startServer() {
    // StubServer keeps its accounts across tests, so the refusals below depend on the accounts it
    // already holds.
    StubServer.ensureStarted();
  }

  private static String submit(Signup signup, String user, String email) throws InterruptedException {
    // Names are filled only when the first name is empty, so names filled in from a sign-in are
    // kept; a null email keeps the email already in the field.
    if (signup.firstNameField.length() == 0) {
      signup.firstNameField.setText("Gil");
      signup.lastNameField.setText("Grey");
    }
    signup.userField.setText(user);
    signup.pass1Field.setText("gil-pass");
    ((EditText) signup.findViewById(R.id.tfPass2)).setText("gil-pass");
    if (email != null) signup.emailField.setText(email);
    ((EditText) signup.findViewById(R.id.tfPhone)).setText("+1 (555) 000-7777");
    // The dialog shown before the click lets awaitAlert tell the new alert from an old one.
    android.app.Dialog before = ShadowDialog.getLatestDialog();
    signup.findViewById(R.id.btnDone).performClick();
    return LoginTest.awaitAlert(signup, before);
  }

  private static String done(Signup signup) throws InterruptedException {
    android.app.Dialog before = ShadowDialog.getLatestDialog();
    signup.findViewById(R.id.btnDone).performClick();
    return LoginTest.awaitAlert(signup, before);
  }

  @Test
  public void emptyFieldsInOrderMismatchAndPhoneWithoutDigits() throws Exception {
    // Each press of Done reports the first empty field in order, and the loop then fills that
    // field, so all six messages are checked in sequence before the mismatch and the phone checks.
    Signup signup = Robolectric.setupActivity(Signup.class);
    int[] fields = { R.id.tfFirstName, R.id.tfLastName, R.id.tfUser, R.id.tfPass1, R.id.tfPass2, R.id.tfEmail };
    int[] messages = { R.string.enter_your_firstname, R.string.enter_your_lastname, R.string.enter_your_shuv_id,
        R.string.enter_pass, R.string.enter_pass_again, R.string.enter_your_email };
    String[] values = { "Gil", "Grey", "gil.grey", "gil-pass", "gil-pass", "gil@mail.example" };
    for (int i = 0; i < fields.length; i++) {
      assertEquals(signup.getString(messages[i]), done(signup));
      ((EditText) signup.findViewById(fields[i])).setText(values[i]);
    }
    ((EditText) signup.findViewById(R.id.tfPass2)).setText("other");
    assertEquals(signup.getString(R.string.passwords_mismatch), done(signup));
    ((EditText) signup.findViewById(R.id.tfPass2)).setText("gil-pass");
    ((EditText) signup.findViewById(R.id.tfPhone)).setText("+-()");
    assertEquals(signup.getString(R.string.enter_your_phone), done(signup));
  }

  @Test
  public void eachRefusalHasItsMessage() throws Exception {
    Signup signup = Robolectric.setupActivity(Signup.class);
    // The same activity is reused; each call overwrites the fields. The email used check still
    // matches when the address is in different letter case, a user id with a space and "!" gets
    // phone_invalid, and an email without "@" gets invalid_email.
    assertEquals(signup.getString(R.string.phone_taken), submit(signup, "15550002222", "gil@mail.example"));
    assertEquals(signup.getString(R.string.email_used), submit(signup, "gil.grey", "CARA@mail.example"));
    assertEquals(signup.getString(R.string.phone_invalid), submit(signup, "gil grey!", "gil@mail.example"));
    assertEquals(signup.getString(R.string.invalid_email), submit(signup, "gil.grey", "gil.mail.example"));
  }

  @Test
  public void facebookSignInPrefillsSignupAndKeepsThePhoto() throws Exception {
    Login login = Robolectric.setupActivity(Login.class);
    // The first sign-in cannot fetch the picture: the test waits up to 20 s for a ShuvAlertDialog
    // and checks that no screen was started for a result.
    StubServer.refuseNext = "picture"; // the picture can't be had: a message, no Signup
    login.findViewById(R.id.btnFacebook).performClick();
    for (long end = System.currentTimeMillis() + 20000; !(ShadowDialog.getLatestDialog() instanceof ShuvAlertDialog)
        && System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(login.getString(R.string.unable_to_connect_server),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    assertNull(shadowOf(login).peekNextStartedActivityForResult());
    // The second sign-in succeeds; the test waits up to 20 s for the activity started for a
    // result, whose intent opens Signup.
    login.findViewById(R.id.btnFacebook).performClick();
    for (long end = System.currentTimeMillis() + 20000; shadowOf(login).peekNextStartedActivityForResult() == null
        && System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
    }
    Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
    Signup signup = Robolectric.buildActivity(Signup.class, intent).setup().get();
    assertEquals("Frank Fisher frank.fisher@mail.example", signup.firstNameField.getText() + " "
        + signup.lastNameField.getText() + " " + signup.emailField.getText());

    // The user id "Frank.Fisher " has capitals and a trailing space, yet the photo file is
    // "frank.fisher_photo", so the id is trimmed and lowercased before the file is named; a null
    // result means no alert.
    assertEquals(null, submit(signup, "Frank.Fisher ", null));
    assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
    InputStream in = signup.openFileInput("frank.fisher_photo");
    byte[] photo = new byte[intent.getByteArrayExtra("Photo").length];
    // One read must return every byte, which holds for a small private file, and the bytes must
    // equal the Photo extra and decode as a bitmap.
    assertEquals(photo.length, in.read(photo));
    in.close();
    assertArrayEquals(intent.getByteArrayExtra("Photo"), photo);
    assertNotNull(BitmapFactory.decodeByteArray(photo, 0, photo.length));
  }
}
