/*
 * Shows one row per conversation partner, built from the Messages table joined with the Phonebook.
 * Conversation and contact-picker screens are stacked as child fragments in childContainer, each
 * tagged "child" and added to the back stack. ChildBackStackListener shows the default list
 * content only while that stack is empty, and MessageBroadcastReceiver, registered from
 * onCreateView until onDestroyView, reloads the list on new downloads. onDestroyView saves the
 * scroll position and every reloadMessages call restores it, while SearchTextWatcher and
 * SearchRefreshRunnable rebuild the list as the search text changes. A change of the stored user
 * between view creations makes onResume pop the open child.
 */
package com.torledex.shuv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessagesFragment extends ShuvBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ContactPickCallback {

	EditText searchField;
	ListView listView;
	private Drawable noPhotoDrawable;
	Drawable noPhotoAltDrawable;
	Handler handler;
	Runnable refreshRunnable;
	SimpleDateFormat dateFormat;
	private BroadcastReceiver refreshReceiver;
	LinearLayout defaultContent;
	/**
	 * Starts at 0, which is View.VISIBLE, so the default content shows until a child is stacked.
	 */
	int defaultContentVisibility;
	private Button clearButton;
	private Button newButton;
	/**
	 * Set when the stored user differs from the one seen at the previous view creation; the next
	 * onResume consumes it.
	 */
	private boolean reloadPending;
	private String lastUser;
	/**
	 * The last search text SearchTextWatcher acted on, used to tell whether an emptied field still
	 * needs a refresh.
	 */
	String lastSearchText;
	private int savedFirstPosition;
	private int savedTopOffset;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Added in onCreate rather than onCreateView so the fragment keeps a single listener
		// across view rebuilds.
		getChildFragmentManager().addOnBackStackChangedListener(new ChildBackStackListener(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.messages, container, false);

		searchField = (EditText)rootView.findViewById(R.id.tfSearch);
		searchField.addTextChangedListener(new SearchTextWatcher(this));
		
		defaultContent = (LinearLayout)rootView.findViewById(R.id.defaultContent);
		defaultContent.setVisibility(defaultContentVisibility);

		clearButton = (Button)rootView.findViewById(R.id.btnClear);
		clearButton.setOnClickListener(this);
		newButton = (Button)rootView.findViewById(R.id.btnNew);
		newButton.setOnClickListener(this);
		
		listView = (ListView)rootView.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		
		// These helpers are created once, so a rebuilt view reuses the same handler, runnable,
		// date format and receiver.
		if (handler == null)
			handler = new Handler();
		
		if (refreshRunnable == null) {
			refreshRunnable = new SearchRefreshRunnable(this);
		}
		
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
		}
		
		if (refreshReceiver == null) { 
			refreshReceiver = new MessageBroadcastReceiver(this);
		}
		// Registered each time a view is created and unregistered in onDestroyView, so the two
		// calls must stay paired.
		getActivity().registerReceiver(refreshReceiver, new IntentFilter("SHUV_SERV_NOT"), ShuvService.NOTICE_PERMISSION, null);

		SharedPreferences prefs = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		String currentUser = prefs.getString("user", null);
		// The first creation has no lastUser and never flags a reload; after that, user "a"
		// followed by "A" counts as the same user, while a missing user counts as a change.
		if (lastUser != null && !lastUser.equalsIgnoreCase(currentUser)) {
			reloadPending = true;
		}
		lastUser = currentUser;
		
		return rootView;
	}
	
	public void onDestroyView() {
		getActivity().unregisterReceiver(refreshReceiver);

		// save the current scroll position
		savedFirstPosition = listView.getFirstVisiblePosition();
		// Records the first visible row and the offset of its top, for example row 12 at -30 px,
		// so that reloadMessages can return to that spot.
		View v = listView.getChildAt(0);
		savedTopOffset = (v == null) ? 0 : v.getTop();
		
		super.onDestroyView();
	}
	
	public void onResume() {
		super.onResume();

		// A user change pops the open child before the list reloads for the new user.
		if (reloadPending) {
			reloadPending = false;
			getChildFragmentManager().popBackStack();
		}
		
		reloadMessages();
	}
	
	/**
	 * Refreshes the unread badge from a count of Messages rows with Read = 0, then rebuilds the
	 * list and restores the saved scroll position; the activity must be a Container.
	 */
	final void reloadMessages() {
		// update the message badge
		UserDatabase userDatabase = UserDatabase.getInstance(getActivity());
		SQLiteDatabase db = userDatabase.getWritableDatabase();
		Cursor cursor = db.query("Messages", new String[] { "COUNT(*)" }, "Read = 0", null, null, null, null);
		cursor.moveToNext();
		((Container)getActivity()).setBadgeCount(cursor.getInt(0));
		cursor.close();
		userDatabase.close();

		// reload the adapter
		listView.setAdapter(buildAdapter());
		
		// reposition to the saved position
		listView.setSelectionFromTop(savedFirstPosition, savedTopOffset);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		android.support.v4.app.FragmentManager childManager = getChildFragmentManager();
		// Results go only to a stacked child whose class is exactly ConversationFragment; in every
		// other case they are dropped.
		if (childManager.getBackStackEntryCount() > 0) {

			ShuvBaseFragment child = (ShuvBaseFragment)childManager.findFragmentByTag("child");
			if (child.getClass().equals(ConversationFragment.class)) {
				child.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	/**
	 * Builds a new adapter of conversation rows from the database, using the search field to
	 * choose between the plain query and one filtered by message text.
	 */
	final ListAdapter buildAdapter() {
		
		UserDatabase userDatabase = UserDatabase.getInstance(getActivity());
		SQLiteDatabase db = userDatabase.getWritableDatabase();
		SharedPreferences prefs = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		String user = prefs.getString("user", null);
		
		List<MessageItem> items = new ArrayList<MessageItem>();
		Cursor cursor;
		if (searchField.getText().length() == 0) {
			// Each message contributes the party other than the user as Contact, from either the
			// sender side or the receiver side. Grouping by Contact keeps the latest Time and
			// MIN(Read), which is 0 when any message in the thread is unread. Contacts without a
			// Phonebook row get a null name, surname and photo.
			cursor = db.rawQuery(""
	                + "SELECT tt.*, p.Name, p.Surname, p.Photo "
	                + "FROM (SELECT t.Contact, MIN(t.Read) AS Read, MAX(t.Time) AS Time "
	                + "FROM (SELECT Sender AS Contact, Time, Read, Body "
	                + "FROM Messages "
	                + "WHERE Sender <> ? "
	                + "UNION "
	                + "SELECT Receiver AS contact, Time, Read, Body "
	                + "FROM Messages "
	                + "WHERE Receiver <> ?"
	                + ") t "
	                + "GROUP BY t.Contact) tt "
	                + "LEFT OUTER JOIN Phonebook p ON tt.Contact = p.No "
	                + "ORDER BY tt.Time DESC"
			        , new String[] { user, user, });
		} else {
			// The LIKE filter runs on single messages before grouping, so a thread appears if any
			// of its messages contains the text, and its Read and Time come only from the matching
			// messages; a search for "hi" also matches "this".
			cursor = db.rawQuery(""
	                + "SELECT tt.*, p.Name, p.Surname, p.Photo "
	                + "FROM (SELECT t.Contact, MIN(t.Read) AS Read, MAX(t.Time) AS Time "
	                + "FROM (SELECT Sender AS Contact, Time, Read, Body "
	                + "FROM Messages "
	                + "WHERE Sender <> ? "
	                + "UNION "
	                + "SELECT Receiver AS contact, Time, Read, Body "
	                + "FROM Messages "
	                + "WHERE Receiver <> ?"
	                + ") t "
	                + "WHERE t.Body LIKE ? "
	                + "GROUP BY t.Contact) tt "
	                + "LEFT OUTER JOIN Phonebook p ON tt.Contact = p.No "
	                + "ORDER BY tt.Time DESC"
			        , new String[] { user, user, "%" + searchField.getText() + "%" });			
		}
		
		while (cursor.moveToNext()) {
			// The result columns are 0 Contact, 1 Read, 2 Time, 3 Name, 4 Surname and 5 Photo; the
			// item is flagged new when Read is 0.
			MessageItem item = new MessageItem(this, cursor.getString(3), cursor.getString(4), cursor.getString(0), cursor.getString(5), cursor.getInt(2), cursor.getInt(1) == 0);
			items.add(item);
		}
		cursor.close();
		userDatabase.close();
		
		// Placeholders are loaded once and kept; the adapter shows noPhotoAltDrawable for any row
		// without a photo it can load.
		if (noPhotoDrawable == null) {
			noPhotoDrawable = getResources().getDrawable(R.drawable.no_photo);
		}
		if (noPhotoAltDrawable == null) {
			noPhotoAltDrawable = getResources().getDrawable(R.drawable.no_photo_alt);
		}
		return new MessageListAdapter(this, getActivity(), 0, items);
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {

		ArrayAdapter<MessageItem> adapter = (ArrayAdapter<MessageItem>)listView.getAdapter();
		MessageItem item = adapter.getItem(position);
		
		// Putting the conversation on the child back stack hides the default content through
		// ChildBackStackListener, and popping it reloads the list.
		android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ConversationFragment chatFragment = (ConversationFragment)ConversationFragment.instantiate(getActivity(), ConversationFragment.class.getName());
		chatFragment.setPhoneNumber(item.number);
		// The search text goes to the chat, which highlights the messages containing it.
		chatFragment.setSearchText(searchField.getText().toString());
		ft.add(R.id.childContainer, chatFragment, "child");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		// Only the clear and new buttons use this listener, so any other click comes from the new
		// button.
		if (v == clearButton) {
			confirmDeleteAll();
		} else {
			showContactPicker();			
		}
	}
	
	private void showContactPicker() {
		android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ContactsFragment pickerFragment = (ContactsFragment)ContactsFragment.instantiate(getActivity(), ContactsFragment.class.getName());
		pickerFragment.setPickerMode(true);
		pickerFragment.setListener(this);
		// Only the first picker label gets text; the other three are left empty.
		pickerFragment.setPickerLabels(new String[]{ getString(R.string.contact_picker_title1), "", "", "" });
		ft.add(R.id.childContainer, pickerFragment, "child");
		ft.addToBackStack(null);
		ft.commit();
	}
	
	private void confirmDeleteAll() {
		// No has no listener, and Yes deletes every message through DeleteAllClickListener.
		new ShuvAlertDialog(getActivity())
			.setMessage(getString(R.string.messages_delete_confirm))
			.setCancelableOption(false)
			.setFirstButton(getString(R.string.no), null)
			.setSecondButton(getString(R.string.yes), new DeleteAllClickListener(this))
			.show();
	}

	@Override
	public void onContactsPicked(String[] numbers) {
		// The picker is popped first so the conversation replaces it rather than stacking above
		// it; only numbers[0] is used, so the array must not be empty.
		getChildFragmentManager().popBackStack();
		
		android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ConversationFragment chatFragment = (ConversationFragment)ConversationFragment.instantiate(getActivity(), ConversationFragment.class.getName());
		chatFragment.setPhoneNumber(numbers[0]);
		ft.add(R.id.childContainer, chatFragment, "child");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onPickerCancelled() {
		getChildFragmentManager().popBackStack();		
	}
	
	/**
	 * Opens the conversation for phoneNumber unless the stacked child already shows that number,
	 * compared ignoring case; any other child is popped first. For example, with a conversation
	 * for 555 open, showThread("555") leaves it in place, while showThread("556") swaps it out.
	 */
	public void showThread(String phoneNumber) {
		android.support.v4.app.FragmentManager childManager = getChildFragmentManager();
		boolean replace = true;
		
		if (childManager.getBackStackEntryCount() > 0) {
			ShuvBaseFragment child = (ShuvBaseFragment)childManager.findFragmentByTag("child");
			if (child.getClass().equals(ConversationFragment.class)
					&& ((ConversationFragment)child).getPhoneNumber().equalsIgnoreCase(phoneNumber)) {
				replace = false;
			} else {
				childManager.popBackStack();
			}
		}
		
		if (replace) {
			android.support.v4.app.FragmentTransaction ft = childManager.beginTransaction();
			ConversationFragment chatFragment = (ConversationFragment)ConversationFragment.instantiate(getActivity(), ConversationFragment.class.getName());
			chatFragment.setPhoneNumber(phoneNumber);
			ft.add(R.id.childContainer, chatFragment, "child");
			ft.addToBackStack(null);
			ft.commit();
		}		
	}
}
