/*
 * Login screen that checks the ID and password fields before starting LoginTask. It can also open
 * sign-up, start password recovery, or open a Facebook read session. onClick dispatches by the
 * clicked view, and onActivityResult routes results back by request code.
 */
package com.torledex.shuv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.Session;

public class Login extends Activity implements View.OnClickListener {

	EditText userField;
	EditText passField;
	private Button loginButton;
	private Button signupButton;
	private Button facebookButton;
	private Button forgotButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		userField = (EditText)findViewById(R.id.tfUser);
		
		passField = (EditText)findViewById(R.id.tfPass);
		passField.setTypeface(Typeface.DEFAULT);
		passField.setOnEditorActionListener(new LoginEditorActionListener(this));
		
		forgotButton = (Button)findViewById(R.id.btnForgot);
		// The underline flag is ORed into the existing paint flags, so the flags already set are
		// kept.
		forgotButton.setPaintFlags(forgotButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		forgotButton.setOnClickListener(this);
		
		signupButton = (Button)findViewById(R.id.btnSignup);
		signupButton.setOnClickListener(this);
		
		loginButton = (Button)findViewById(R.id.btnLogin);
		loginButton.setOnClickListener(this);
		
		facebookButton = (Button)findViewById(R.id.btnFacebook);
		facebookButton.setOnClickListener(this);
		
	}
	
	// Main UI thread
	public void onClick(View v) {
		if (v == loginButton) {
			attemptLogin();
		} else if (v == signupButton) {
			openSignup();
		} else if (v == forgotButton) {
			recoverPassword();
		} else {
			// Any view other than the three known buttons falls through to the Facebook login.
			loginWithFacebook();
		}
	}
	
	// Main UI thread
	final void attemptLogin() {
		// Both fields are trimmed first, so input made only of spaces counts as empty.
		if (userField.getText().toString().trim().length() == 0) { // empty username
			userField.requestFocus();
			new ShuvAlertDialog(this)
				.setMessage(getString(R.string.enter_your_shuv_id))
				.setSingleButton(getString(R.string.close), null)
				.show();
		} else if (passField.getText().toString().trim().length() == 0) { // empty password
			passField.requestFocus();
			new ShuvAlertDialog(this)
				.setMessage(getString(R.string.enter_pass))
				.setSingleButton(getString(R.string.close), null)
				.show();
		} else {
			// Hide soft keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(userField.getWindowToken(), 0);
			
			ShuvProgressDialog dialog = new ShuvProgressDialog(this);
			dialog.setMessage(getString(R.string.please_wait));
			dialog.show();
			// The progress dialog is handed to LoginTask together with this activity.
			new LoginTask(this, dialog).execute();
		}
	}
	
	// Main UI thread
	private void openSignup() {		
		// Request code 1 is the code that onActivityResult checks for the sign-up result.
		startActivityForResult(new Intent(this, Signup.class), 1);
	}
	
	// Main UI thread
	private void recoverPassword() {
		// This check uses the untrimmed length, so a username of only spaces passes here, unlike
		// in attemptLogin.
		if (userField.getText().length() == 0) {
			userField.requestFocus();
			new ShuvAlertDialog(this)
				.setMessage(getString(R.string.enter_your_phone_or_email))
				.setSingleButton(getString(R.string.close), null)
				.show();
		} else {
			ShuvProgressDialog dialog = new ShuvProgressDialog(this);
			dialog.setMessage(getString(R.string.please_wait));
			dialog.show();
			new ResetPasswordTask(this, dialog).execute();
		}
	}
	
	private void loginWithFacebook() {
		Session.OpenRequest request = new Session.OpenRequest(this);
		request.setPermissions("basic_info", "email");
		request.setCallback(new FacebookSessionCallback(this));
		Session session = new Session.Builder(this).build();
		// The session is made active before opening, so onActivityResult can find it again through
		// getActiveSession.
		Session.setActiveSession(session);
		session.openForRead(request);
	}
	
	// Main UI thread
	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		// The Back key is consumed, so it cannot leave this screen. All other keys get the default
		// handling.
		return key == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(key, event);
	}
	
	// Main UI thread
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				// A successful sign-up also finishes this screen with RESULT_OK.
				setResult(Activity.RESULT_OK);
				finish();
			}
		} else if (requestCode != 2) {
			Session session = Session.getActiveSession();
			session.onActivityResult(this, requestCode, resultCode, data);
		}
    }
}
