/*
 * Deletes every stored message sent to or received from the conversation's number. It then empties
 * the list adapter in memory, so the screen matches without a reload, and toggles the fragment's
 * selection mode.
 */
package com.torledex.shuv;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ArrayAdapter;

class ClearMessagesClickListener implements View.OnClickListener {

	final ConversationFragment fragment;

	ClearMessagesClickListener(ConversationFragment parent) {
		fragment = parent;
	}

	@Override
	public void onClick(View v) {
		UserDatabase dbHelper = UserDatabase.getInstance(fragment.getActivity());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM Messages WHERE Sender = ? OR Receiver = ?",
				new Object[] { fragment.phoneNumber, fragment.phoneNumber });
		dbHelper.close();

		((ArrayAdapter<ChatMessage>) fragment.messageList.getAdapter()).clear();
		fragment.toggleSelectionMode();
	}

}
