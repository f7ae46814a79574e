/*
 * Updates the chat fragment's views from broadcast intents about connection, registration and call
 * state, keyed by a string "Type" extra. Each branch writes straight into the fragment's view
 * fields and its muted and speakerOn flags, so the receiver must only run while those views exist.
 * The "Status" branch rebuilds the whole screen from a snapshot of extras, while the other
 * branches each apply one event. Both CallStarted and an in-call Status load the service's message
 * list into a fresh chat adapter.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

class CallStatusReceiver extends BroadcastReceiver {
	
	/**
	 * Fragment whose views and flags every branch edits; ScrollToBottomRunnable also reaches the
	 * chat list through it.
	 */
	final ChatFragment fragment;

	CallStatusReceiver(ChatFragment chatFragment) {
		fragment = chatFragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {		
		// The intent must carry a Type extra, since a missing one makes the first equals call
		// throw; a type that matches no branch changes nothing.
		String type = intent.getStringExtra("Type");								
		if (type.equals("Connecting")) {
			fragment.statusLabel.setText(fragment.getString(R.string.status_connecting));
		} else if (type.equals("Registering")) {
			fragment.statusLabel.setText(fragment.getString(R.string.status_registering));
		} else if (type.equals("Registered")) {
			fragment.statusLabel.setText(fragment.getString(R.string.status_ready));
		} else if (type.equals("FailedRegistration")) {
			fragment.statusLabel.setText(fragment.getString(R.string.registration_failed));
		} else if (type.equals("Disconnected")) {
			fragment.statusLabel.setText(fragment.getString(R.string.status_disconnected));
		} else if (type.equals("CallEnded")) {		
			// Resets the call screen to idle: hides the hold dialog, the chat section and the
			// keyboard, and sets the speaker and mute buttons, labels and flags back to speaker
			// off and mic on.
			fragment.dismissOnHoldDialog();
			fragment.chatSection.setVisibility(View.INVISIBLE);			
			InputMethodManager imm = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(fragment.messageField.getWindowToken(), 0);
			fragment.speakerButton.setImageDrawable(fragment.getResources().getDrawable(R.drawable.speaker_off));
			fragment.speakerButton.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.btn_gray_small_n));
			fragment.speakerLabel.setText(fragment.getString(R.string.speaker_off));
			fragment.muteButton.setImageDrawable(fragment.getResources().getDrawable(R.drawable.mute_off));
			fragment.muteButton.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.btn_gray_small_n));
			fragment.muteLabel.setText(fragment.getString(R.string.mic_on));
			fragment.statusLabel.setText(fragment.getString(R.string.status_ready));
			fragment.muted = fragment.speakerOn = false;
			fragment.remoteNoLabel.setText(null);
		} else if (type.equals("CallStarted")) {			
			fragment.chatSection.setVisibility(View.VISIBLE);
			// Takes the service's message list as the fragment's data before building the adapter,
			// so the new adapter shows this call's messages; buildChatAdapter must return an
			// ArrayAdapter for the casts that follow.
			fragment.messages = ShuvService.getInstance().getMessages();
			fragment.chatList.setAdapter(fragment.buildChatAdapter());
			fragment.nameLabel.setText(intent.getStringExtra("Callee"));
			((ArrayAdapter<?>)fragment.chatList.getAdapter()).notifyDataSetChanged();
			fragment.statusLabel.setText(fragment.getString(R.string.status_incall));
		} else if (type.equals("HoldStarted")) {
			fragment.showOnHoldDialog();
		} else if (type.equals("HoldEnded")) {
			fragment.dismissOnHoldDialog();
		} else if (type.equals("IncomingCall") || type.equals("IncomingImage")) {	
			// An incoming call or image closes any open email dialog and hides the keyboard from
			// whichever view has focus, if one does.
			if (fragment.emailDialog != null) fragment.emailDialog.dismiss();
			View focusedView = fragment.getActivity().getWindow().getCurrentFocus();
		    if (focusedView != null) {
		        InputMethodManager inputManager = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		    }        
		} else if (type.equals("IncomingMessage")) {			
			((ArrayAdapter<?>)fragment.chatList.getAdapter()).notifyDataSetChanged();			
		} else if (type.equals("Status")) {
			// Status carries the full state (mute flag, local number, connection, registration and
			// call presence), so it can rebuild the screen rather than apply a single change.
			if (intent.getBooleanExtra("Muted", false)) {
				fragment.muted = true;
				fragment.muteButton.setImageDrawable(fragment.getResources().getDrawable(R.drawable.mute_on));
				fragment.muteButton.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.btn_red_small_h));
				fragment.muteLabel.setText(fragment.getString(R.string.mic_off));
			} else {
				fragment.muted = false;
				fragment.muteButton.setImageDrawable(fragment.getResources().getDrawable(R.drawable.mute_off));
				fragment.muteButton.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.btn_gray_small_n));
				fragment.muteLabel.setText(fragment.getString(R.string.mic_on));
			}			
			Typeface medium = FontCache.getTypeface("futura.ttf", fragment.getActivity());
			fragment.noLabel.setTypeface(medium);
			fragment.noLabel.setText(String.format(fragment.getString(R.string.hello),
					intent.getStringExtra("LocalNo")).toUpperCase());
			// Ready is the default label; the checks below overwrite it when not connected, when
			// registration is pending or failed, or when in a call that is not on hold.
			fragment.statusLabel.setText(fragment.getString(R.string.status_ready));		
			if (intent.getBooleanExtra("Connected", false)) {
				// When Connected is true the Registered extra must be a string: "yes" means
				// registered, "trying" shows registering, and any other value shows registration
				// failed.
				String state = intent.getStringExtra("Registered");
				if (state.equals("yes")) {
					// InCall, Hold and Calling are tested only for presence; their values are
					// never read.
					if (intent.hasExtra("InCall")) {
						fragment.chatSection.setVisibility(View.VISIBLE);
						fragment.messages = ShuvService.getInstance().getMessages();
						fragment.chatList.setAdapter(fragment.buildChatAdapter());
						fragment.nameLabel.setText(intent.getStringExtra("Callee"));
						((ArrayAdapter<?>)fragment.chatList.getAdapter()).notifyDataSetChanged();
						// Posted rather than run now, so the scroll happens after the current
						// update, once the list has taken the new adapter.
						fragment.chatList.post(new ScrollToBottomRunnable(this));
						if (intent.hasExtra("Hold")) fragment.showOnHoldDialog();
						else {
							fragment.dismissOnHoldDialog();
							fragment.statusLabel.setText(fragment.getString(R.string.status_incall));
						}
					} else if (intent.hasExtra("Calling")) {
						fragment.remoteNoLabel.setText(intent.getStringExtra("Callee"));
					}
				} else if (state.equals("trying")) {
					fragment.statusLabel.setText(fragment.getString(R.string.status_registering));
				} else {
					fragment.statusLabel.setText(fragment.getString(R.string.registration_failed));
				}
			} else {
				fragment.statusLabel.setText(fragment.getString(R.string.status_connecting));
			}
		}	
	}
}
