/*
 * Runs when the user confirms deleting every message: it empties the Messages table, then empties
 * the list adapter so the screen matches without a new query.
 */
package com.torledex.shuv;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ArrayAdapter;

class DeleteAllClickListener implements View.OnClickListener {
	
	final MessagesFragment fragment;
	
	DeleteAllClickListener(MessagesFragment fragment) {
		this.fragment = fragment;
	}	
	
	@Override
	public void onClick(View v) {
		
		UserDatabase userDatabase = UserDatabase.getInstance(fragment.getActivity());
		SQLiteDatabase db = userDatabase.getWritableDatabase();
		db.execSQL("DELETE FROM Messages");
		userDatabase.close();
		
		// The cast holds because the list's adapter always comes from buildAdapter, which returns
		// an ArrayAdapter of MessageItem.
		@SuppressWarnings("unchecked")
		ArrayAdapter<MessageItem> adapter = (ArrayAdapter<MessageItem>)fragment.listView.getAdapter();
		adapter.clear();
	}	
}
