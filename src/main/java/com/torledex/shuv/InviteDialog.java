/*
 * Collects an email address in a full-screen dialog and, on send, starts SendInviteTask, which
 * reads the address back from emailField and dismisses this dialog on success. The keyboard is
 * hidden both before sending and on every dismissal. Clicks on both buttons go through one onClick
 * that tells them apart by identity.
 */
package com.torledex.shuv;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class InviteDialog extends Dialog implements View.OnClickListener {		
	
    /**
     * Package-visible so SendInviteTask can read the address while building its request; it is set
     * in onCreate, which dismiss relies on having run.
     */
    EditText emailField;
    private Button cancelButton;
    private Button sendButton;

    public InviteDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);        
    }
    
    @Override
    protected void onCreate(Bundle b) {
    	super.onCreate(b);
    	
    	setContentView(R.layout.invite_dlg);    	    	
    	
    	Typeface medium = FontCache.getTypeface("futura.ttf", getContext());
    	TextView titleLabel = (TextView)findViewById(R.id.title);
    	titleLabel.setTypeface(medium);        
        
    	emailField = (EditText)findViewById(R.id.tfEmail);    		
        cancelButton = (Button)findViewById(R.id.btnCancel);
        cancelButton.setTypeface(medium);        
        cancelButton.setOnClickListener(this);        
        sendButton = (Button)findViewById(R.id.btnSend);
        sendButton.setTypeface(medium);        
        sendButton.setOnClickListener(this);
        
    }        
    
    @Override
    public void onClick(View v) {     	    	
    	// Only the cancel and send buttons are wired to this listener, so anything other than
    	// cancel is the send button.
    	if (v == cancelButton) cancelDialog();
    	else sendInvite();
    }       
    
    private void sendInvite() {		    	    	
		// An empty field gets focus back and an alert instead of a request; no other check is made
		// on the address.
		if (emailField.getText().length() == 0) {
			emailField.requestFocus();
			new ShuvAlertDialog(getContext())
			.setMessage(getContext().getString(R.string.enter_the_email))
			.setSingleButton(getContext().getString(R.string.close), null)
			.show();
		} else {
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);			
			ShuvProgressDialog progressDialog = new ShuvProgressDialog(getContext());
			progressDialog.setMessage(getContext().getString(R.string.please_wait));
			progressDialog.show();
			
			// The progress dialog is handed to the task, which dismisses it when the request
			// finishes, whatever the outcome.
			new SendInviteTask(this, progressDialog).execute();
		}
		
	}
    
    @Override
    public void dismiss() {
    	InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
    	super.dismiss();
    }        
   
    private void cancelDialog() {    	    	
		dismiss();
    }
}
