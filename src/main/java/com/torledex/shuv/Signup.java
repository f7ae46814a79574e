/*
 * Sign-up form, prefilled from intent extras, that checks each field in order. It stops at the
 * first problem with one alert and, in most cases, moves focus to that field. When every check
 * passes, it keeps only the digits of the phone entry, hides the keyboard and starts SignupTask
 * with a progress dialog. Cancel returns RESULT_CANCELED to the caller.
 */
package com.torledex.shuv;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class Signup extends Activity implements View.OnClickListener {
	
	EditText firstNameField;
	EditText lastNameField;
	EditText userField;
	EditText pass1Field;
	private EditText pass2Field;
	EditText emailField;
	private EditText phoneField;
	private Button doneButton;
	private Button cancelButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		
		firstNameField = (EditText)findViewById(R.id.tfFirstName);
		firstNameField.setText(getIntent().getStringExtra("First Name"));
		lastNameField = (EditText)findViewById(R.id.tfLastName);
		lastNameField.setText(getIntent().getStringExtra("Last Name"));
		
		userField = (EditText)findViewById(R.id.tfUser);
		
		pass1Field = (EditText)findViewById(R.id.tfPass1);
		pass1Field.setTypeface(Typeface.DEFAULT);
		
		pass2Field = (EditText)findViewById(R.id.tfPass2);
		pass2Field.setTypeface(Typeface.DEFAULT);
		
		emailField = (EditText)findViewById(R.id.tfEmail);
		// The e-mail field is filled only when the Email extra is present.
		if (getIntent().hasExtra("Email")) emailField.setText(getIntent().getStringExtra("Email"));
		
		phoneField = (EditText)findViewById(R.id.tfPhone);
		phoneField.setOnEditorActionListener(new SignupEditorListener(this));
		
		cancelButton = (Button)findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(this);
		
		doneButton = (Button)findViewById(R.id.btnDone);
		doneButton.setOnClickListener(this);
		
	}
	
	// Main UI thread
	public void onClick(View v) {
		// Any view other than the cancel button submits the form.
		if (v == cancelButton)
			cancel();
		else
			submitForm();
	}

	// Main UI thread
	final void submitForm() {
		// The name and e-mail checks use the raw length, so spaces alone pass. The ID and both
		// password fields are trimmed before their checks.
		if (firstNameField.getText().length() == 0) { // empty Name
			firstNameField.requestFocus();
			new ShuvAlertDialog(this)
				.setMessage(getString(R.string.enter_your_firstname))
				.setSingleButton(getString(R.string.close), null)
				.show();
		} else if (lastNameField.getText().length() == 0) { // empty Surname
			lastNameField.requestFocus();
			new ShuvAlertDialog(this)
				.setMessage(getString(R.string.enter_your_lastname))
				.setSingleButton(getString(R.string.close), null)
				.show();
		}else if (userField.getText().toString().trim().length() == 0) { // empty username
			userField.requestFocus();
			new ShuvAlertDialog(this)
				.setMessage(getString(R.string.enter_your_shuv_id))
				.setSingleButton(getString(R.string.close), null)
				.show();
		} else if (pass1Field.getText().toString().trim().length() == 0) { // empty password
			pass1Field.requestFocus();
			new ShuvAlertDialog(this)
				.setMessage(getString(R.string.enter_pass))
				.setSingleButton(getString(R.string.close), null)
				.show();
		} else if (pass2Field.getText().toString().trim().length() == 0) { // empty password confirmation
			pass2Field.requestFocus();
			new ShuvAlertDialog(this)
				.setMessage(getString(R.string.enter_pass_again))
				.setSingleButton(getString(R.string.close), null)
				.show();
		} else if (!pass1Field.getText().toString().trim().equals(pass2Field.getText().toString().trim())) { // password mismatch	
			new ShuvAlertDialog(this)
				.setMessage(getString(R.string.passwords_mismatch))
				.setSingleButton(getString(R.string.close), null)
				.show();
		} else if (emailField.getText().length() == 0) { // enter email
			emailField.requestFocus();
			new ShuvAlertDialog(this)
				.setMessage(getString(R.string.enter_your_email))
				.setSingleButton(getString(R.string.close), null)
				.show();			
		} else {
			// Extract digits from phone number
			String phoneNum = extractDigits(phoneField.getText().toString());
			
			// An entry with no digits at all, such as "abc", reduces to an empty string and gets
			// this prompt.
			if (phoneNum.length() == 0) {
				phoneField.requestFocus();
				new ShuvAlertDialog(this)
					.setMessage(getString(R.string.enter_your_phone))
					.setSingleButton(getString(R.string.close), null)
					.show();
			} else {
				// Hide soft keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);
				
				ShuvProgressDialog dialog = new ShuvProgressDialog(this);
				dialog.setMessage(getString(R.string.please_wait));
				dialog.show();
				// SignupTask receives the extracted digits, not the raw text of the field.
				new SignupTask(this, phoneNum, dialog).execute();
			}
		}
	}
	
	// Main UI thread
	private void cancel() {
		// Login's onActivityResult only finishes on RESULT_OK, so cancelling returns the user to
		// the login screen.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	// Main UI thread
	private String extractDigits(String text) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only ASCII 0 to 9 are kept. For example, "(555) 123-4567" becomes "5551234567".
			if (c >= '0' && c <= '9') builder.append(c);
		}
		return builder.toString();
	}
}
