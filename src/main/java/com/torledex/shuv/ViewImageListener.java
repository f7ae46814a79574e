/*
 * Opens an unviewed incoming picture. It stops any tone playback, hides the keyboard, broadcasts
 * an in-package SHUV_SERV_NOT intent with the image header for direct display, and tells
 * ShuvService the image was viewed. It then stores status 2 in the database and in memory,
 * relabels the card as viewed and removes its own click listener, so the picture opens only once
 * from this card.
 */
package com.torledex.shuv;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

class ViewImageListener implements View.OnClickListener
{
	final ConversationAdapter adapter;
	
	private final JSONObject payload;
	private final ChatMessage message;
	private final TextView lblTop, lblBottom;
	private final ImageView leftIcon;
	
	ViewImageListener(ConversationAdapter adapter, JSONObject payload,
			ChatMessage message, TextView lblTop, TextView lblBottom, ImageView leftIcon)
	{
		this.adapter = adapter;
		this.payload = payload;
		this.message = message;
		this.lblTop = lblTop;
		this.lblBottom = lblBottom;
		this.leftIcon = leftIcon;
	}
	
	@Override
	public void onClick(View v)
	{
		try
		{
			adapter.fragment.stopPlayback();
			
			// hide software keyboard
			{
				// getCurrentFocus can return null, and then there is no window token to pass, so
				// hiding is skipped.
				View focusView = adapter.fragment.getActivity().getWindow().getCurrentFocus();
				
				if(focusView != null)
				{
					InputMethodManager imm = (InputMethodManager)adapter.fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
				}
			}
			
			// show new pic
			Intent intent = new Intent("SHUV_SERV_NOT");
			// setPackage limits the broadcast to this app's own receivers.
			intent.setPackage(adapter.fragment.getActivity().getPackageName());
			intent.putExtra("Type", "IncomingImage");
			intent.putExtra("ImageHeader", payload.getString("data"));
			intent.putExtra("No", adapter.fragment.phoneNumber);
			intent.putExtra("Callee", adapter.fragment.displayName);
			intent.putExtra("ShowDirectly", true);
			adapter.fragment.getActivity().sendBroadcast(intent);
			ShuvService.getInstance().markImageViewed(adapter.fragment.phoneNumber, payload.getString("data"));

			final UserDatabase databaseHelper = UserDatabase.getInstance(adapter.fragment.getActivity());
			final SQLiteDatabase db = databaseHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("NonMsg", 2);
			db.update("Messages", values, "Id = ?", new String[] { String.valueOf(message.id) });
			databaseHelper.close();
			
			message.status = 2;
		
			lblTop.setVisibility(View.VISIBLE);
			lblBottom.setVisibility(View.GONE);
	
			lblTop.setText(adapter.fragment.getString(R.string.pic_viewed));
			leftIcon.setImageDrawable(adapter.fragment.getResources().getDrawable(R.drawable.btn_viewed));
			
			// v is the card container, so clearing its listener stops a second tap from sending
			// the broadcast again; once the status is 2 the adapter also attaches no listener on
			// rebind.
			v.setOnClickListener(null);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
