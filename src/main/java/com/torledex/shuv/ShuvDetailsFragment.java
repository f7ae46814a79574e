/*
 * Shows the recipients of one sent shuv and lets the user change them. The parent must call
 * setTitles with at least three entries and setShuvDetails before the view is created. The list is
 * rebuilt from the ShuvService stats "sent" entries whose shuv_id matches shuvId, with names and
 * photos taken from the Phonebook table. Removing a recipient goes through an action sheet, and
 * adding goes through a child contact picker; both paths end in sendAssignment and AssignTask.
 * While the view exists, SHUV_SERV_NOT broadcasts can also refresh the list.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShuvDetailsFragment extends ShuvBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ContactPickCallback {

	private Button cancelButton;
	private Button editButton;
	ListView listView;
	
	/**
	 * Placeholder image that RecipientAdapter reads directly; it is loaded lazily by buildAdapter.
	 */
	Drawable noPhotoAlt;
	private TextView title1;
	private TextView title2;
	private TextView title3;
	
	private String[] titles;
	/**
	 * Matched against each sent entry's shuv_id and sent as assign_shuv.
	 */
	String shuvId;
	String artist;
	String title;	
	String coverFileName;
	String musicFileName;
	LinearLayout defaultContent;
	/**
	 * Written by ShuvDetailsStackListener so that a recreated view restores defaultContent's
	 * visibility while a picker is stacked.
	 */
	int contentVisibility;
	int duration;
	int licensed;
	private BroadcastReceiver refreshReceiver;
	private Drawable noPhoto;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		// Added in onCreate rather than onCreateView, so one listener serves the fragment across
		// view recreations.
		getChildFragmentManager().addOnBackStackChangedListener(new ShuvDetailsStackListener(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		View view = inflater.inflate(R.layout.shuv_details, container, false);
		
		defaultContent = (LinearLayout) view.findViewById(R.id.defaultContent);
		defaultContent.setVisibility(contentVisibility);
		
		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		
		cancelButton = (Button) view.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(this);
		editButton = (Button) view.findViewById(R.id.btnEdit);
		editButton.setOnClickListener(this);
		
		title1 = (TextView) view.findViewById(R.id.title1);
		title1.setText(titles[0]);
		title2 = (TextView) view.findViewById(R.id.title2);
		title2.setText(titles[1]);
		title3 = (TextView) view.findViewById(R.id.title3);
		title3.setText(titles[2]);
		
		if (refreshReceiver == null) {
			refreshReceiver = new AssignmentReceiver(this);
		}
		// Registered with ShuvService.NOTICE_PERMISSION, and undone in onDestroyView, so each view
		// registers the receiver exactly once.
		getActivity().registerReceiver(refreshReceiver, new IntentFilter("SHUV_SERV_NOT"), ShuvService.NOTICE_PERMISSION, null);

		return view;
	}
	
	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(refreshReceiver);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		listView.setAdapter(buildAdapter());
	}

	@Override
	public void onCompleted() {
		getParentFragment().getChildFragmentManager().popBackStack();
	}
	

	/**
	 * With null stats the list is empty. For each matching sent entry, a number found in Phonebook
	 * becomes "Name Surname" with that row's photo, and an unknown number stays as its own label.
	 * For example, Ann Lee at 555 gives the label "Ann Lee". Any exception is rethrown unchecked.
	 */
	final ListAdapter buildAdapter() {
		ArrayList<ContactItem> res = new ArrayList<ContactItem>();
		
		try {
			JSONObject json = ShuvService.getInstance().getStatsJson();
			if (json != null) {
				UserDatabase ud = UserDatabase.getInstance(getActivity());
				SQLiteDatabase db = ud.getWritableDatabase();
				JSONArray sent = json.getJSONArray("sent");
				for (int i = 0; i < sent.length(); i++) {
					JSONObject s = sent.getJSONObject(i);
					if (s.getString("shuv_id").equals(shuvId)) {
						String recipient = s.getString("to");
						String photoPath = null;
						// The single column string expands to three result columns, so indexes 0,
						// 1 and 2 are the name, the surname and the photo.
						Cursor c = db.query("Phonebook", new String[] { "Name, Surname, Photo" }, "No = ?", new String[] { recipient }, null, null, null);
						if (c.moveToNext()) {
							recipient = c.getString(0) + " " + c.getString(1);
							photoPath = c.getString(2);
						} 
						c.close();
						// The raw number is kept apart from the label because the picker and the
						// server work with numbers.
						res.add(new ContactItem(this, recipient, s.getString("to"), photoPath));
					}				
				}
				ud.close();
			}
		} catch (Exception e) {
			 throw new RuntimeException(e);
		}
		
		// Placeholder drawables are loaded lazily once; RecipientAdapter reads noPhotoAlt directly.
		if (noPhoto == null) {
			noPhoto = getResources().getDrawable(R.drawable.no_photo);
		}
		if (noPhotoAlt == null) {
			noPhotoAlt = getResources().getDrawable(R.drawable.no_photo_alt);
		}
		return new RecipientAdapter(this, getActivity(), 0, res);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter is the RecipientAdapter built by buildAdapter, so the items are
		// ContactItems.
		ArrayAdapter<ContactItem> adapter = (ArrayAdapter<ContactItem>) listView.getAdapter();
		ContactItem item = adapter.getItem(position);
		
		new ActionSheetDialog(getActivity())
		.addButton(getString(R.string.delete), 1, 
				new RemoveClickListener(this, item))
		.addButton(getString(R.string.cancel), 0, 
				null).show();	
	}

	@Override
	public void onClick(View v) {
		// Any other click, which means the edit button, opens the picker.
		if (v == cancelButton) {
			closeFragment();
		} else {
			showContactPicker();
		}
	}
	
	/**
	 * Collects every listed number, passes them to the picker through setAllowedNumbers, and sets
	 * the picker labels to an empty string followed by the three titles.
	 */
	private void showContactPicker() {

		ArrayList<String> currentValues = new ArrayList<String>();
		
		ArrayAdapter<ContactItem> adapter = (ArrayAdapter<ContactItem>) listView.getAdapter();
		for(int i = 0; i < adapter.getCount(); i++) {
			ContactItem item = adapter.getItem(i);
			currentValues.add(item.number);
		}
		
		android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();	
		ContactsFragment pickerFragment = (ContactsFragment) android.support.v4.app.Fragment.instantiate(getActivity(), ContactsFragment.class.getName());
		pickerFragment.setPickerMode(true);
		pickerFragment.setMultiSelect(true);
		pickerFragment.setListener(this);
		pickerFragment.setPickerLabels(new String[] {"", title1.getText().toString(), title2.getText().toString(), title3.getText().toString()});
		pickerFragment.setAllowedNumbers(currentValues.toArray(new String[0]));
		
		// The picker is added to the back stack so that popBackStack in onContactsPicked or
		// onPickerCancelled removes it, and the stack listener then shows defaultContent again.
		ft.add(R.id.childContainer, pickerFragment, "child");
		ft.addToBackStack(null);
		ft.commit();
	}
	
	private void closeFragment() {
		((ShuvManagerFragment) getParentFragment()).refresh();
		getParentFragment().getChildFragmentManager().popBackStack();
	}

	/**
	 * A case-insensitive linear scan; an empty array gives false.
	 */
	private boolean containsIgnoreCase(final String s, final String[] array) {
		boolean res = false;
		for (String x : array) {
			if (x.equalsIgnoreCase(s)) {
				res = true;
				break;
			}
		}
		return res;
	}

	@Override
	public void onContactsPicked(String[] nums) {
		
		ArrayAdapter<ContactItem> adapter = (ArrayAdapter<ContactItem>) listView.getAdapter();
		StringBuilder num = new StringBuilder();
		StringBuilder act = new StringBuilder();
		
		for(int i = 0; i < adapter.getCount(); i++) {
			ContactItem item = adapter.getItem(i);
			if (!containsIgnoreCase(item.number, nums)) {
				if (num.length() > 0) { num.append("|"); act.append("|"); }
				num.append(item.number);
				act.append(0);
			}
		}
		
		for (String n : nums) {
			if (num.length() > 0) { num.append("|"); act.append("|"); }
			num.append(n);
			act.append(1);
		}
		
		// The picker is removed before the request starts, so the progress dialog shows over the
		// details view.
		getChildFragmentManager().popBackStack();
		
		sendAssignment(num.toString(), act.toString());
	}

	@Override
	public void onPickerCancelled() {
		getChildFragmentManager().popBackStack();
	}
	
	public void setTitles(String[] _titles) {
		this.titles = _titles;
	}
	
	public void setShuvDetails(String _shuvId, int _duration, String _artist, String _title, String _coverFn, String _musicFn, int _licensed) {
		this.shuvId = _shuvId;
		this.duration = _duration;
		this.title = _title;
		this.artist = _artist;
		this.musicFileName = _musicFn;
		this.coverFileName = _coverFn;
		this.licensed = _licensed;
	}
	
	/**
	 * Shows a wait dialog, which AssignTask dismisses when the reply arrives. The recipients and
	 * actions must line up entry for entry.
	 */
	void sendAssignment(String recipients, String actions) {
		ShuvProgressDialog addDialog = new ShuvProgressDialog(getActivity());
		addDialog.setMessage(getString(R.string.please_wait));
		addDialog.show();
        new AssignTask(this, recipients, actions, addDialog).execute();		
	}

}
