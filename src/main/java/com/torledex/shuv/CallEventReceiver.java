/*
 * Handles service broadcasts by their Type extra. An incoming call or image dismisses the
 * fragment's popup and hides the soft keyboard. An image-sent notice opens an alert about the
 * selected contact, and its buttons lead on to a new picker, a list reset or a retry.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

// Main UI thread
// Reacts to service notifications about incoming calls, incoming images and sent images
class CallEventReceiver extends BroadcastReceiver{
    CallEventReceiver(ContactsFragment fragment) {
        this.fragment = fragment;
    }
    final ContactsFragment fragment;

    public void onReceive(Context context, Intent intent) {
        // The Type extra is required, because equals is called on it directly.
        String type = intent.getStringExtra("Type");
        if (type.equals("IncomingCall") || type.equals("IncomingImage")) {
            // Dismiss the popup window
            if (fragment.dialog != null)
                fragment.dialog.dismiss();

            // Hide soft keyboard
            View focused = fragment.getActivity().getWindow().getCurrentFocus();
            // The keyboard is hidden only when some view in the window has focus, since its window
            // token is needed.
            if (focused != null) {
                InputMethodManager imm = (InputMethodManager)(fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        } else if (type.equals("ImageSent")) {
            // A missing isSuccess extra reads as -1, so only an explicit 1 takes the success path.
            if (intent.getIntExtra("isSuccess", -1) == 1) {
                // The contact label is first name plus a space plus last name when the first name
                // is non-null, and the number otherwise. "Yes" opens another contact picker, and
                // "No, done" just closes the alert.
                new ShuvAlertDialog(fragment.getActivity())
                        .setTitleText(String.format(fragment.getString(R.string.image_send_success_title),
                                (fragment.selectedContact.firstName != null ? fragment.selectedContact.firstName + " " + fragment.selectedContact.lastName : fragment.selectedContact.number)))
                        .setMessage(fragment.getString(R.string.image_send_success_msg))
                        .setFirstButton(fragment.getString(R.string.no_done), null)
                        .setSecondButton(fragment.getString(R.string.yes), new OpenChildPickerListener(this))
                        .show();
            } else {
                // Cancel rebuilds the contact list adapter, and retry resends through
                // VoiplessCallListener.
                new ShuvAlertDialog(fragment.getActivity())
                        .setTitleText(String.format(fragment.getString(R.string.image_send_fail_title),
                                (fragment.selectedContact.firstName != null ? fragment.selectedContact.firstName + " " + fragment.selectedContact.lastName : fragment.selectedContact.number)))
                        .setMessage(String.format(fragment.getString(R.string.image_send_fail_msg),
                                (fragment.selectedContact.firstName != null ? fragment.selectedContact.firstName + " " + fragment.selectedContact.lastName : fragment.selectedContact.number)))
                        .setFirstButton(fragment.getString(R.string.cancel), new ResetAdapterListener(this))
                        .setSecondButton(fragment.getString(R.string.retry), new VoiplessCallListener(this))
                        .show();
            }
        }
    }
}
