/*
 * Records up to 30 seconds of 16-bit mono microphone audio at 44,100 Hz into one reusable PCM
 * buffer, plays it back, and submits it with a title. An int state moves from IDLE to RECORDING to
 * RECORDED, between RECORDED and PLAYING, then to ENCODING and UPLOADING. togglePlayback drives
 * the audio steps, while a record thread fills pcmBuffer, and StopRecordingRunnable,
 * PlaybackListener, EncodeTask and UploadTask change state from their callbacks. submitRecording
 * checks length, title and duplicates before EncodeTask and startUpload run, and the chain ends in
 * onCompleted. The helpers share these package-private fields directly, and the Handler marshals
 * the record thread's results back to the main thread.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordFragment extends ShuvBaseFragment implements OnClickListener {

	EditText titleEdit;
	ImageButton centerButton;
	ImageButton redoButton;
	TextView timerLabel;
	LinearLayout progressLayout;
	LinearLayout defaultLayout;
	AudioRecord recorder;
	AudioTrack player;
	byte[] mp3Data;
	/**
	 * Bytes of PCM held in pcmBuffer; the record thread advances it, and the timer, validation,
	 * playback, encoding and duration all read it.
	 */
	int recordedLength;
	int mp3Length;
	/**
	 * Playback seconds for the timer tick, which shows the value and then increments it; during
	 * recording the tick derives seconds from recordedLength instead.
	 */
	int elapsedSeconds;
	/**
	 * Holds one of the constants below, and its default 0 is IDLE; ENCODING and UPLOADING are read
	 * only by onCreateView, to rebuild the progress view.
	 */
	int state;
	final static int IDLE = 0;
	final static int RECORDING = 1;
	final static int RECORDED = 2;
	final static int PLAYING = 3;
	final static int ENCODING = 4;
	final static int UPLOADING = 5;
	/**
	 * Set by togglePlayback while RECORDING; the record thread checks it between reads and then
	 * ends.
	 */
	boolean stopRequested;
	/**
	 * Set by the progress cancel button; only EncodeTask reads it, once encoding has finished, and
	 * it clears it again.
	 */
	boolean cancelRequested;
	Button cancelButton;
	Button progressCancelButton;
	Button doneButton;
	/**
	 * Created once in onCreateView; the tick posts itself again each second while timerLabel is
	 * visible.
	 */
	Runnable timerTick;
	Handler handler;
	NativeLib encoder;
	byte[] pcmBuffer;
	
	/**
	 * Title captured at submit, so a recreated view can show it again in the progress labels.
	 */
	private String pendingTitle;
	private TextView progressLabel1;
	private TextView progressLabel2;

	/**
	 * JSON of the uploaded item, set by UploadTask; when non-null, onCompleted reports success
	 * instead of cancellation.
	 */
	JSONObject uploadedShuv;
	
	private RecordCallback listener;
	private BroadcastReceiver receiver;

	/**
	 * The Handler binds to the constructing thread's Looper, and every runnable posted to it runs
	 * there.
	 */
	public RecordFragment() {
		this.encoder = new NativeLib();
		// 30 seconds of 16-bit mono audio at 44,100 Hz
		// (2 bytes per sample * 44100 samples per sec * 30 secs)
		this.pcmBuffer = new byte[2646000];
		this.handler = new Handler();
	}

	/**
	 * Must be set before onCompleted runs, since onCompleted calls it without a null check.
	 */
	public void setListener(RecordCallback listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View result = inflater.inflate(R.layout.record, container, false);
		centerButton = (ImageButton) result.findViewById(R.id.btnCenter);
		centerButton.setOnClickListener(this);
		cancelButton = (Button) result.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(this);
		progressCancelButton = (Button) result.findViewById(R.id.btnProgressCancel);
		progressCancelButton.setOnClickListener(this);
		doneButton = (Button) result.findViewById(R.id.btnDone);
		doneButton.setOnClickListener(this);
		redoButton = (ImageButton) result.findViewById(R.id.btnRedo);
		redoButton.setOnClickListener(this);
		titleEdit = (EditText) result.findViewById(R.id.tfTitle);
		timerLabel = (TextView) result.findViewById(R.id.lblTimer);
		progressLabel1 = (TextView) result.findViewById(R.id.lblProgress1);
		progressLabel2 = (TextView) result.findViewById(R.id.lblProgress2);
		defaultLayout = (LinearLayout) result.findViewById(R.id.defaultLayout);
		progressLayout = (LinearLayout) result.findViewById(R.id.progressLayout);

		// Rebuilds the widgets from the state this fragment still holds whenever its view is
		// inflated again.
		switch (this.state) {
		case RecordFragment.RECORDED:
			centerButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_play_big));
			this.redoButton.setVisibility(View.VISIBLE);
			break;
		case RecordFragment.ENCODING:
			centerButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_play_big));
			defaultLayout.setVisibility(View.INVISIBLE);
			progressLayout.setVisibility(View.VISIBLE);
			this.progressLabel1.setText(this.getString(R.string.encoding));
			this.progressLabel2.setText(String.format("\"%s\"", this.pendingTitle));
			break;
		case RecordFragment.UPLOADING:
			centerButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_play_big));
			defaultLayout.setVisibility(View.INVISIBLE);
			progressLayout.setVisibility(View.VISIBLE);
			// Uploads cannot be cancelled, so the progress cancel button stays hidden.
			this.progressCancelButton.setVisibility(View.INVISIBLE);
			this.progressLabel1.setText(this.getString(R.string.uploading));
			this.progressLabel2.setText(String.format("\"%s\"", this.pendingTitle));
			break;
		}

		// Created lazily and then reused, so earlier posted callbacks and the unregister in
		// onDestroyView refer to the same instances.
		if (timerTick == null) {
			timerTick = new RecordTimerTickRunnable(this);
		}
		if (receiver == null) {
			receiver = new IncomingEventReceiver(this);
		}
		// Only senders holding ShuvService.NOTICE_PERMISSION can deliver this action, and each
		// registration here is paired with the unregister in onDestroyView.
		this.getActivity().registerReceiver(receiver,
				new IntentFilter("SHUV_SERV_NOT"), ShuvService.NOTICE_PERMISSION, null);
		return result;
	}

	@Override
	public void onDestroyView() {
		this.getActivity().unregisterReceiver(this.receiver);
		super.onDestroyView();
	}

	// stop any recording or playback when the fragment is paused
	@Override
	public void onPause() {
		if (state == PLAYING || state == RECORDING) {
			this.togglePlayback();
		}
		super.onPause();
	}

	@Override
	public void onCompleted() {

		// Playback stops at once, while a recording only receives a stop request.
		if (state == PLAYING || state == RECORDING) {
			this.togglePlayback();
		}
		if (uploadedShuv != null) {
			this.listener.onUploaded(uploadedShuv);
		} else {
			this.listener.onCancelled();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == centerButton) {
			togglePlayback();
		} else if (v == cancelButton) {
			dismiss();
		} else if (v == progressCancelButton) {
			cancelUpload();
		} else if (v == doneButton) {
			submitRecording();
		} else {
			// Any other clicked view is the redo button.
			redo();
		}
	}

	private void redo() {
		// Redo applies only to a finished recording; togglePlayback from IDLE resets
		// recordedLength and overwrites pcmBuffer from the start. During a call it stays IDLE with
		// redo hidden.
		if (state == RECORDED) {
			state = IDLE;
			redoButton.setVisibility(View.INVISIBLE);
			togglePlayback();
		}
	}

	private void submitRecording() {
		if (state == IDLE) {
			new ShuvAlertDialog(this.getActivity())
					.setMessage(getString(R.string.record_missing_recording))
					.setSingleButton(getString(R.string.close), null).show();
		} else {
			// Stops playback, or for a recording sets the stop request.
			if (state == PLAYING || state == RECORDING) {
				this.togglePlayback();
			}
			// 441000 bytes is 5 seconds: 2 bytes * 44100 samples per sec * 5 secs.
			if (recordedLength < 441000) {
				new ShuvAlertDialog(this.getActivity())
						.setMessage(getString(R.string.record_5secs_required))
						.setSingleButton(getString(R.string.close), null).show();
			} else if (titleEdit.getText().length() == 0) {
				titleEdit.requestFocus();
				new ShuvAlertDialog(this.getActivity())
						.setMessage(getString(R.string.record_missing_title))
						.setSingleButton(getString(R.string.close), null).show();
			} else {
				// check for a duplicate title
				boolean duplicate = false;

				// check cached recorded shuvs for a shuv with this title
				JSONArray recorded;
				try {
					// Titles are compared case-insensitively, so "Song" and "SONG" clash; a
					// missing "recorded" array or title field is rethrown unchecked.
					recorded = UserData.cachedResults.getJSONArray("recorded");
					for (int i = 0; i < recorded.length(); i++) {
						JSONObject candidate = recorded.getJSONObject(i);
						if (candidate.getString("title").equalsIgnoreCase(titleEdit.getText().toString())) {
							duplicate = true;
							break;
						}
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				if (duplicate) {
					new ShuvAlertDialog(this.getActivity()).setMessage(getString(R.string.record_duplicate_title)).setSingleButton(getString(R.string.close), null).show();
				} else {

					// hide the keyboard
					View view = this.getActivity().getWindow().getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}

					// Saved before the view switches, so onCreateView can show it again while
					// encoding or uploading.
					this.pendingTitle = titleEdit.getText().toString();
					this.state = ENCODING;
					defaultLayout.setVisibility(View.INVISIBLE);
					progressLayout.setVisibility(View.VISIBLE);
					this.progressCancelButton.setVisibility(View.VISIBLE);
					this.progressLabel1.setText(this.getString(R.string.encoding));
					this.progressLabel2.setText(String.format("\"%s\"", titleEdit.getText()));
					// Encoding runs off the main thread; EncodeTask then either returns to
					// RECORDED on a cancel or calls startUpload.
					new EncodeTask(this).execute();
				}
			}
		}
	}

	/**
	 * Draws length random bytes and maps each one, read unsigned, onto the 62 characters modulo
	 * 62; for example, byte -1 becomes 255, 255 % 62 = 7, giving 'H'. If the generator cannot be
	 * obtained, the method returns null.
	 */
	String randomString(int length) {
		StringBuilder output = new StringBuilder(length);
		String availableChars = "ABCDEFGHIJKLMNOPQRSTUVYZXWabcdefghijklmnopqrstuvyzxw1234567890";
		final byte[] buffer = new byte[length];
		String result = null;
		try {
			final SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
			rand.nextBytes(buffer);
			for (byte b : buffer) {
				output.append(availableChars.charAt((b & 0xFF)
						% availableChars.length()));
			}
			result = output.toString();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Joins the two parts with "_-_" and keeps only digits, lowercase letters, underscore and
	 * hyphen; for example, "Ab3 x" and "My Song!" become "ab3_x_-_my_song".
	 */
	String buildFileKey(String suggestedKey, String title) {
		suggestedKey = suggestedKey.replace(" ", "_");
		String newTitle = title.replace(" ", "_");
		String key = suggestedKey + "_-_" + newTitle;
		// Lowercasing comes before filtering, so uppercase letters survive as lowercase instead of
		// being dropped.
		key = key.toLowerCase(Locale.US);
		StringBuilder legal = new StringBuilder();
		for (int i = 0; i < key.length(); i++) {
			int c = key.charAt(i);
			// printable ascii char in the range of: 0 - 9, a - z, _, or -
			if (((c >= 48 && c <= 57) || (c >= 97 && c <= 122)) || (c == 95)
					|| (c == 45)) {
				legal.append(key.charAt(i));
			}
		}
		return legal.toString();
	}

	/**
	 * Called by EncodeTask on the main thread once encoding succeeds without a cancel.
	 */
	final void startUpload() {
		state = RecordFragment.UPLOADING;
		this.progressLabel1.setText(this.getString(R.string.uploading));
		this.progressCancelButton.setVisibility(View.INVISIBLE);
		new UploadTask(this).execute();
	}

	/**
	 * Returns an array with shuv first, followed by the existing items in order; callers must use
	 * the returned array.
	 */
	JSONArray prepend(JSONObject shuv, JSONArray theShuvs) {
		// An empty array is changed in place and returned.
		if (theShuvs.length() == 0) {
			theShuvs.put(shuv);
		} else {
			JSONArray result = new JSONArray();
			result.put(shuv);
			for (int i = 0; i < theShuvs.length(); i++) {
				try {
					result.put(theShuvs.get(i));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			theShuvs = result;
		}
		return theShuvs;
	}

	private void dismiss() {

		// Reports through onCompleted, which tells the listener about a cancellation unless an
		// upload has already set uploadedShuv.
		onCompleted();
	}

	private void cancelUpload() {

		// This only flags the request; encoding keeps running, and EncodeTask acts on the flag
		// when it finishes.
		cancelRequested = true;
		this.progressLabel1.setText(this.getString(R.string.cancelling));
		this.progressCancelButton.setVisibility(View.GONE);
	}

	/**
	 * Advances the audio state by one step: it starts recording from IDLE, requests a stop while
	 * RECORDING, plays from RECORDED and stops while PLAYING. ENCODING and UPLOADING are ignored.
	 */
	final void togglePlayback() {
		switch (state) {
		case IDLE:
			// No recording starts during a phone call, and state stays IDLE.
			if (!ShuvService.isInCall()) {
				stopRequested = false;
				recordedLength = 0;
				// make our buffer the larger of 1 sec or the minimum buffer size
				int bufferSize = Math.max(2 * 2 * 2 * 22050, AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				recorder.startRecording();
				// The loop fills pcmBuffer on its own thread, then posts StopRecordingRunnable to
				// handler when the buffer is full or a stop is requested.
				Thread runner = new Thread(new RecordLoopRunnable(this));
				runner.start();
				centerButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_stop_big));
				state = RecordFragment.RECORDING;
				startTimer();
			}
			break;
		case RECORDING:
			// State stays RECORDING until StopRecordingRunnable runs on the main thread.
			stopRequested = true;
			break;
		case RECORDED:
			if (!ShuvService.isInCall()) {
				// make our buffer the larger of the recording or the minimum buffer size
				int bufferSize = Math.max(recordedLength, AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
				player = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize,
						AudioTrack.MODE_STATIC);
				float volume = AudioTrack.getMaxVolume();
				player.setStereoVolume(volume, volume);
				player.write(pcmBuffer, 0, recordedLength);
				// set the player to issue a notification when we're within 1,000 samples of the end..
				player.setNotificationMarkerPosition((recordedLength / 2)-1000);
				player.setPlaybackPositionUpdateListener(new PlaybackListener(this));
				player.play();
				centerButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_stop_big));
				state = RecordFragment.PLAYING;
				// Starts at 1 because the tick shows the value before incrementing it, so the
				// first tick, one second in, reads 01.
				elapsedSeconds = 1;
				startTimer();
			}
			break;
		case PLAYING:
			// This is the manual stop; PlaybackListener performs the same release when the clip
			// nears its end.
			player.stop();
			player.release();
			player = null;
			centerButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_play_big));
			state = RecordFragment.RECORDED;
			stopTimer();
			break;
		}
	}
	
	private void startTimer() {
		timerLabel.setVisibility(View.VISIBLE);
		timerLabel.setText("00");
		// The first tick runs after one second, and the label's visibility is what keeps the tick
		// posting itself.
		handler.postDelayed(timerTick, 1000);
	}

	/**
	 * Hiding the label stops a running tick from posting itself again, and removeCallbacks drops
	 * any tick already pending.
	 */
	final void stopTimer() {
		timerLabel.setVisibility(View.INVISIBLE);
		handler.removeCallbacks(timerTick);
	}

}
