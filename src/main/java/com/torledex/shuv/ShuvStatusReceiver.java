/*
 * Turns status broadcasts into screen changes on the Container. The Type extra picks a branch that
 * sets the three quality indicators, shows or clears dialogs, starts or stops the call timer, or
 * hides the tabs. The receiver shares container.dialog with the call click listeners, so each
 * branch that closes that dialog also nulls the field. Errors are reported with the send ringtone
 * and a one-button alert.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class ShuvStatusReceiver extends BroadcastReceiver {
	
	final Container container;

	ShuvStatusReceiver(Container container) {
		this.container = container;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast handled here is expected to carry a Type extra, because type is compared
		// without a null check.
		String type = intent.getStringExtra("Type");
		if(type.equals("Registered")) {
			// Registration succeeded
			container.indicator1.setImageDrawable(container.greenDrawable);
			container.indicator2.setImageDrawable(container.greenDrawable);
			container.indicator3.setImageDrawable(container.greenDrawable);
		}
		// This is a separate if rather than an else if, so a Registered broadcast also runs
		// through the else-if chain below, where no branch matches it.
		if(type.equals("FailedRegistration")) {
			// Registration failed
			container.indicator1.setImageDrawable(container.offDrawable);
			container.indicator2.setImageDrawable(container.offDrawable);
			container.indicator3.setImageDrawable(container.offDrawable);
			String reason = intent.getStringExtra("Reason");
			// Bad credentials get a non-cancelable alert whose Close button signs out via the Home
			// tab. An old version gets a plain alert. Any other reason only turns the indicators
			// off.
			if(reason.equals("InvalidCredentials")) {
				// Invalid username or password
				container.sendRingtone.play();
				new ShuvAlertDialog(container).setMessage(
						container.getString(R.string.incorrect_credentials))
						.setCancelableOption(false)
						.setSingleButton(container.getString(R.string.close), new ShuvStatusHomeClickListener(this)).show();
			} else if(reason.equals("OldVersion")) {
				// Application needs to be updated
				container.sendRingtone.play();
				new ShuvAlertDialog(container).setMessage(
						container.getString(R.string.please_update)).setSingleButton(container.getString(R.string.close), null).show();
			}
		} else if(type.equals("Disconnected")) {
			// Disconnected
			container.indicator1.setImageDrawable(container.offDrawable);
			container.indicator2.setImageDrawable(container.offDrawable);
			container.indicator3.setImageDrawable(container.offDrawable);
		} else if(type.equals("Killed")) {
			// Service killed
			if(intent.hasExtra("Msg")) {
				container.sendRingtone.play();
				new ShuvAlertDialog(container).setMessage(intent.getStringExtra("Msg")).setSingleButton(container.getString(R.string.close), null).show();
			}
			container.indicator1.setImageDrawable(container.offDrawable);
			container.indicator2.setImageDrawable(container.offDrawable);
			container.indicator3.setImageDrawable(container.offDrawable);
		} else if(type.equals("FailedConnChecks")) {
			// Connection checks failed
			container.sendRingtone.play();
			new ShuvAlertDialog(container).setMessage(
					container.getString(R.string.unable_to_connect_call)).setSingleButton(container.getString(R.string.close), null).show();
		} else if(type.equals("IncomingCallCancelled")) {
			// Incoming call cancelled
			if(container.dialog != null) {
				container.dialog.dismiss();
				container.dialog = null;
			}
		} else if(type.equals("IncomingCall")) {
			// Incoming call
			container.showIncomingCall(intent);
		} else if(type.equals("IncomingImage")) {
			// Incoming image
			container.showIncomingImage(intent.getStringExtra("ImageHeader"), 
									   intent.getStringExtra("No"), 
									   intent.getStringExtra("Callee"));
			// When ShowDirectly is present, the image is played straight away.
			if(intent.hasExtra("ShowDirectly"))
				container.playShuvImage();
		} else if(type.equals("IncomingImageTimeout")) {
			// Incoming image timed out
			container.hideShuvDialog();
		} else if(type.equals("ConnectionChecksStarted")) {
			// Connection checks started
			container.dialog = new ShuvAlertDialog(container).setCancelableOption(false).setMessage(
					container.getString(R.string.connection_tests_prompt));
			container.dialog.show();
		} else if(type.equals("ConnectionChecksEnded")) {
			// Connection checks ended
			if(container.dialog != null) {
				container.dialog.dismiss();
				container.dialog = null;
			}
		} else if(type.equals("ImageSent")) {
			// Image sent
			if(container.dialog != null) {
				container.dialog.dismiss();
				container.dialog = null;
			}
		} else if(type.equals("OutgoingCallStatus")) {
			// Call failed (if message present)
			if(container.dialog != null) {
				container.dialog.dismiss();
				container.dialog = null;
			}
			// A Msg extra is shown as an alert after the calling dialog has been closed.
			if(intent.hasExtra("Msg")) {
				container.sendRingtone.play();
				new ShuvAlertDialog(container).setMessage(intent.getStringExtra("Msg")).setSingleButton(container.getString(R.string.close), null).show();
			}
		} else if(type.equals("Calling")) {
			// Call being set up
			container.showCallDialog(intent);
		} else if(type.equals("CallEnded")) {
			// Call ended
			container.tabShade.setVisibility(View.INVISIBLE);
			container.timerLabel.setVisibility(View.INVISIBLE);
			container.indicator1.setImageDrawable(container.greenDrawable);
			container.indicator2.setImageDrawable(container.greenDrawable);
			container.indicator3.setImageDrawable(container.greenDrawable);
		} else if(type.equals("CallStarted")) {
			// Call started
			container.tabShade.setVisibility(View.VISIBLE);
			// The start time uses the elapsedRealtime clock. The Status branch instead restores it
			// from CallStartTime when a Status broadcast reports InCall.
			container.timestamp = SystemClock.elapsedRealtime();
			container.timerLabel.setText(null);
			container.timerLabel.setVisibility(View.VISIBLE);
			container.handler.post(container.callTimerTick);
			container.indicator1.setImageDrawable(container.greenDrawable);
			container.indicator2.setImageDrawable(container.greenDrawable);
			container.indicator3.setImageDrawable(container.greenDrawable);
		} else if(type.equals("ConnQuality")) {
			// Call quality changed
			int losses = intent.getIntExtra("LostPackets", 0);
			if(losses == 0) {
				container.indicator1.setImageDrawable(container.greenDrawable);
				container.indicator2.setImageDrawable(container.greenDrawable);
				container.indicator3.setImageDrawable(container.greenDrawable);
			} else if(losses < 5) {
				container.indicator1.setImageDrawable(container.greenDrawable);
				container.indicator2.setImageDrawable(container.greenDrawable);
				container.indicator3.setImageDrawable(container.offDrawable);
			} else {
				container.indicator1.setImageDrawable(container.greenDrawable);
				container.indicator2.setImageDrawable(container.offDrawable);
				container.indicator3.setImageDrawable(container.offDrawable);
			}
		} else if(type.equals("ProximityNear")) {
			// Proximity sensor activated
			InputMethodManager imm = (InputMethodManager)container.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(container.timerLabel.getWindowToken(), 0);
			container.tabHost.setVisibility(View.INVISIBLE);
		} else if(type.equals("ProximityFar")) {
			// Proximity sensor released
			container.tabHost.setVisibility(View.VISIBLE);
		} else if(type.equals("Status")) {
			// Get status
			container.indicator1.setImageDrawable(container.offDrawable);
			container.indicator2.setImageDrawable(container.offDrawable);
			container.indicator3.setImageDrawable(container.offDrawable);
			container.imageDialog.setVisibility(View.GONE);
			container.timerLabel.setVisibility(View.INVISIBLE);
			container.tabShade.setVisibility(View.INVISIBLE);
			container.handler.removeCallbacks(container.callTimerTick);
			// When Connected is true, the Registered extra must be present. A value of yes
			// restores the green indicators and at most one call state, failed shows the
			// credential or version alert, and any other value leaves the reset state.
			if(intent.getBooleanExtra("Connected", false)) {
				String registered = intent.getStringExtra("Registered");
				if(registered.equals("yes")) {
					container.indicator1.setImageDrawable(container.greenDrawable);
					container.indicator2.setImageDrawable(container.greenDrawable);
					container.indicator3.setImageDrawable(container.greenDrawable);
					// InCall, Incoming, IncomingImage and Calling are checked in that order, and
					// only the first one present is acted on; CallStartTime defaults to 0 when
					// absent.
					if(intent.hasExtra("InCall")) {
						container.tabShade.setVisibility(View.VISIBLE);
						container.timestamp = intent.getLongExtra("CallStartTime", 0);
						container.timerLabel.setText(null);
						container.timerLabel.setVisibility(View.VISIBLE);
						container.handler.post(container.callTimerTick);
					} else if(intent.hasExtra("Incoming")) {
						container.showIncomingCall(intent);
					} else if(intent.hasExtra("IncomingImage")) {
						container.showIncomingImage(intent.getStringExtra("ImageHeader"), 
												   intent.getStringExtra("No"), 
												   intent.getStringExtra("Callee"));
					} else if(intent.hasExtra("Calling")) {
						container.showCallDialog(intent);
					}
				} else if(registered.equals("failed")) {
					String reason = intent.getStringExtra("Reason");
					if(reason.equals("InvalidCredentials")) {
						container.sendRingtone.play();
						new ShuvAlertDialog(container).setMessage(
								container.getString(R.string.incorrect_credentials))
								.setCancelableOption(false)
								.setSingleButton(container.getString(R.string.close), new ShuvStatusFailedClickListener(this)).show();
					} else if(reason.equals("OldVersion")) {
						container.sendRingtone.play();
						new ShuvAlertDialog(container).setMessage(
								container.getString(R.string.please_update)).setSingleButton(container.getString(R.string.close), null).show();
					}
				}
			}
		}
	}
}
