/*
 * Lists shuvs the user received (me radio) or sent (others radio), built from ShuvService stats
 * JSON, and streams audio previews. The received view uses two header rows to split pending
 * entries (status 0) from handled ones. Tapping a received item offers accept or ignore actions
 * that lead to sendAcceptance and AcceptTask. Tapping a sent item pushes a ShuvDetailsFragment
 * onto the child back stack, which calls refresh when it closes. The preview fields mediaPlayer,
 * previewIcon, previewTime and currentItem are set together in playPreview and cleared together in
 * stopPreview.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShuvManagerFragment extends ShuvBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	ListView listView;
	/**
	 * Non-null only while a preview is active; stopPreview uses it as the "playing" flag.
	 */
	MediaPlayer mediaPlayer;
	private Button libraryRadio;
	private RadioButton meRadio;
	RadioButton othersRadio;
	Handler handler;
	/**
	 * Created once and kept across view recreation; it is posted one second after a preview
	 * starts.
	 */
	Runnable progressTicker;
	ShuvItem currentItem;
	ImageView previewIcon;
	TextView previewTime;
	private BroadcastReceiver stateReceiver;
	LinearLayout defaultContent;
	/**
	 * Restores defaultContent's visibility when the view is recreated while a child fragment is
	 * stacked.
	 */
	int contentVisibility;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		getChildFragmentManager().addOnBackStackChangedListener(new ShuvManagerStackListener(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		View view = inflater.inflate(R.layout.shuv_manager, container, false);
		
		defaultContent = (LinearLayout) view.findViewById(R.id.defaultContent);
		defaultContent.setVisibility(contentVisibility);
		
		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);

		libraryRadio = (RadioButton) view.findViewById(R.id.radioLibrary);
		libraryRadio.setOnClickListener(this);
		meRadio = (RadioButton) view.findViewById(R.id.radioMe);
		meRadio.setOnClickListener(this);
		othersRadio = (RadioButton) view.findViewById(R.id.radioOthers);
		othersRadio.setOnClickListener(this);
		
		if (handler == null) {
			handler = new Handler();
		}
		if (progressTicker == null) {
			progressTicker = new RefreshTicker(this);
		}
		
		if (stateReceiver == null) {
			stateReceiver = new StateReceiver(this);
		}
		// Registered on each view creation and unregistered in onDestroyView.
		getActivity().registerReceiver(stateReceiver, new IntentFilter("SHUV_SERV_NOT"), ShuvService.NOTICE_PERMISSION, null);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(stateReceiver);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		listView.setAdapter(buildAdapter());
	}
	
	@Override
	public void onPause() {
		// Stops any preview so that playback and the player are released once the fragment pauses.
		stopPreview();
		super.onPause();
	}

	@Override
	public void onCompleted() {
		getParentFragment().getChildFragmentManager().popBackStack();
	}
	
	/**
	 * Called by ShuvDetailsFragment when it closes, so the list picks up assignment changes.
	 */
	public void refresh() {
		listView.setAdapter(buildAdapter());
	}

	/**
	 * Works as a toggle. Tapping the icon that is already playing only stops it, while tapping
	 * another icon stops the current preview and starts the new one. During a call nothing
	 * changes. Each icon's tag must hold its adapter position as an Integer.
	 */
	void playPreview(ImageView icon, TextView time) {
		// No preview during a call.
		if (ShuvService.isInCall()) {
			return;
		}
		
		ImageView wasPreviewIcon = previewIcon;
		stopPreview();
		
		// The previous icon is saved before stopPreview clears previewIcon, so that a second tap
		// on the same icon can be detected.
		if (icon != wasPreviewIcon) {
			try {
				previewIcon = icon;
				int pos = (Integer) previewIcon.getTag();
				previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_stop_feat));
				
				previewTime = time;
				previewTime.setText("0:00");	
				
				ArrayAdapter<ShuvItem> adapter = (ArrayAdapter<ShuvItem>) listView.getAdapter();
				currentItem = adapter.getItem(pos);
					
	            String audioUrl = String.format("http://music.app.example/%s.mp3", currentItem.musicFileName);
	            
	    		mediaPlayer = new MediaPlayer();
	    		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(audioUrl);
				mediaPlayer.setVolume(1.0f, 1.0f);
				mediaPlayer.setOnPreparedListener(new PreparedListener(this));
				mediaPlayer.setOnCompletionListener(new CompletionListener(this));
				// The ticker is posted 1000 ms ahead, whether or not preparation has finished.
				handler.postDelayed(progressTicker, 1000L);
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				 throw new RuntimeException(e);
			}
		} 
	}

	/**
	 * Restores the play icon and resets the time label to the full duration. For example, 185
	 * seconds gives 5 seconds and 3 minutes, shown as "3:05". It then releases the player and
	 * clears all preview fields.
	 */
	final void stopPreview() {
		 if (mediaPlayer != null) {
			 int idx = (Integer) previewIcon.getTag();
			 previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.btn_play_feat));
			 previewIcon = null;
			 try {
	            int seconds = currentItem.duration % 60;
	            int minutes = (currentItem.duration - seconds) / 60;
	            this.previewTime.setText(String.format("%d:%02d", minutes, seconds));
			 } catch (Exception e) {
				 throw new RuntimeException(e);
			 }
			previewTime = null;
			currentItem = null;
			mediaPlayer.release();
			mediaPlayer = null;
        }
	}

	/**
	 * Returns "Name Surname" from the first Phonebook row for the number, or the number itself
	 * when no row matches.
	 */
	public String lookupName(SQLiteDatabase db, String num) {
		String recipient;
		Cursor c = db.query("Phonebook", new String[] { "Name", "Surname" }, "No = ?", new String[] { num }, null, null, null);
		if (c.moveToNext()) {
			recipient = c.getString(0) + " " + c.getString(1);
		} else {
			recipient = num;
		}
		c.close();
		return recipient;
	}

	/**
	 * With null stats the list is empty and has no headers. Any exception is rethrown unchecked.
	 */
	final ListAdapter buildAdapter() {
		ArrayList<ShuvItem> res = new ArrayList<ShuvItem>();
		
		try {
			JSONObject json = ShuvService.getInstance().getStatsJson();
			
			if (json != null) {
				if (meRadio.isChecked()) {
					JSONArray received = json.getJSONArray("received");
					UserDatabase userDatabase = UserDatabase.getInstance(getActivity());
					SQLiteDatabase db = userDatabase.getWritableDatabase();
					
					// A header row that carries only a title string; onItemClick ignores header
					// rows.
					res.add(new ShuvItem(this, null, null, getString(R.string.acceptq), 
									null, 0, 0, null, 	
									false, true, null, null, 0));
					
					for (int i = 0; i < received.length(); i++) {
						JSONObject a = received.getJSONObject(i);
						int shuvStatus = a.getInt("status");
						if (shuvStatus == 0) {
							String recipient = lookupName(db, a.getString("from"));
							ShuvItem item = new ShuvItem(this,
									a.getString("id"), 
									a.getString("shuv_artist"), 
									a.getString("shuv_title"), 
									recipient, 
									a.getInt("shuv_duration"),
									a.getInt("status"), 
									a.getString("shuv_id"),
									false, false, a.getString("shuv_cover_fn"), 
									a.getString("shuv_music_fn"), a.getInt("shuv_licensed"));
							
							res.add(item);
						}
					}
					
					res.add(new ShuvItem(this, null, null, getString(R.string.accepted), 
							null, 0, 0, null, 	
							false, true, null, null, 0));
				
					// A second pass over the same array puts the handled entries after the
					// "accepted" header.
					for (int i = 0; i < received.length(); i++) {
						JSONObject a = received.getJSONObject(i);
						int shuvStatus = a.getInt("status");
						if (shuvStatus > 0) {
							boolean isAssigned = false;
							// An entry counts as assigned when RangTones has a row with both this
							// assignment id and this shuv id.
							Cursor c = db.query("RangTones", new String[] { "Id" }, 
									"AssignmentID = ? AND ShuvID = ?", 
									new String[] { a.getString("id"), a.getString("shuv_id") }, null, null, null);
							if (c.moveToNext()) {
								isAssigned = true;
							} 
							c.close();
							
							String recipient = lookupName(db, a.getString("from"));
							ShuvItem item = new ShuvItem(this, a.getString("id"), a.getString("shuv_artist"), a.getString("shuv_title"), recipient, 
								a.getInt("shuv_duration"), a.getInt("status"), a.getString("shuv_id"), 
								isAssigned, false, a.getString("shuv_cover_fn"), a.getString("shuv_music_fn"), a.getInt("shuv_licensed"));
							res.add(item);
						}
					}
					
					userDatabase.close();
				} else {
					// Keeps one row per distinct shuv_id, and the first sent entry wins. For
					// example, shuv ids 7, 7, 9 give two rows, one for the first 7 and one for 9.
					JSONArray sent = json.getJSONArray("sent");
					for (int i = 0; i < sent.length(); i++) {
						JSONObject a = sent.getJSONObject(i);

						boolean contains = false;
						for (ShuvItem s : res) {
							if (s.shuvId.equals(a.getString("shuv_id"))) {
								contains = true;
								break;
							}
						}
						if (!contains) {
							ShuvItem item = new ShuvItem(this, a.getString("id"), a.getString("shuv_artist"),
									a.getString("shuv_title"), null, a.getInt("shuv_duration"), 
									a.getInt("status"), a.getString("shuv_id"),	
									false, false, a.getString("shuv_cover_fn"), a.getString("shuv_music_fn"), 
									a.getInt("shuv_licensed"));
							
							res.add(item);
						}
					}
				}
			}
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return new ShuvItemAdapter(this, getActivity(), 0, res);
	}
	
	@Override
	public void onClick(View v) {
		// The library radio closes this fragment; the me and others radios rebuild the list for
		// the new selection.
		if (v == libraryRadio) {
			closeFragment();
		} else {
			refreshList();
		}
	}
	
	private void refreshList() {
		listView.setAdapter(buildAdapter());	
	}
	
	private void closeFragment() {
		getParentFragment().getChildFragmentManager().popBackStack();
	}

	/**
	 * Shows a wait dialog and passes it to AcceptTask together with the shuv id, the assignment id
	 * and the mode.
	 */
	void sendAcceptance(String shuvId, int assignmentId, String mode) {
		ShuvProgressDialog addDialog = new ShuvProgressDialog(getActivity());
		addDialog.setMessage(getString(R.string.please_wait));
		addDialog.show();
        new AcceptTask(this, shuvId, assignmentId, mode, addDialog).execute();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ArrayAdapter<ShuvItem> adapter = (ArrayAdapter<ShuvItem>) listView.getAdapter();
		ShuvItem item = adapter.getItem(position);
		
		if (item.isHeader) { 
			return; 
		}

		if (meRadio.isChecked()) {
			// Received ShuvItems
			ActionSheetDialog b = new ActionSheetDialog(getActivity());
			
			// A pending entry (status 0) offers accept always or accept once; an entry that is
			// already handled offers only ignore.
			if (item.status == 0) {
				b.addButton(getString(R.string.accept_always), 2, 
						new AcceptAlwaysListener(this, item))
				.addButton(getString(R.string.accept_once), 2, 
						new AcceptOnceListener(this, item))
				.addButton(getString(R.string.cancel), 0, 
						null);
			} else {
				b.addButton(getString(R.string.ignore), 1, 
						new IgnoreClickListener(this, item))
				.addButton(getString(R.string.cancel), 0, 
						null);
			}
			b.show();
		} else {
			// Sent ShuvItems
			android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ShuvDetailsFragment detailsFragment = (ShuvDetailsFragment) android.support.v4.app.Fragment.instantiate(getActivity(), ShuvDetailsFragment.class.getName());
			
			// These three titles fill title1 to title3 in the details view; the third is
			// contact_picker_title4 formatted with the item's title.
			detailsFragment.setTitles(new String[] {item.title, item.artist, String.format(getString(R.string.contact_picker_title4), item.title)});
			detailsFragment.setShuvDetails(item.shuvId, item.duration, item.artist, item.title, item.coverFileName, item.musicFileName, item.licensed);
			
			// Added to this fragment's child back stack, which the details fragment's
			// closeFragment pops through its parent.
			ft.add(R.id.childContainer, detailsFragment, "child");
			ft.addToBackStack(null);
			ft.commit();
		}
	}

}
