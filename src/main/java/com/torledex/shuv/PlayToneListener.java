/*
 * Handles taps on an incoming tone card. It passes the tone's audio field, or null for the default
 * tone, to the fragment's playAudio together with the icon and the message. On the first play of a
 * status-1 message it writes 2 to the Messages row's NonMsg column, updates the message in memory
 * and swaps the missed-call labels for the tone's own labels.
 */
package com.torledex.shuv;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

class PlayToneListener implements View.OnClickListener
{
	final ConversationAdapter adapter;
	
	private final JSONObject payload;
	private final ImageView leftIcon;
	private final ChatMessage message;
	private final TextView lblTop, lblBottom;
	
	PlayToneListener(ConversationAdapter adapter, JSONObject payload,
			ImageView leftIcon, ChatMessage message, TextView lblTop, TextView lblBottom)
	{
		this.adapter = adapter;
		this.payload = payload;
		this.leftIcon = leftIcon;
		this.message = message;
		this.lblTop = lblTop;
		this.lblBottom = lblBottom;
	}
	
	@Override
	public void onClick(View v)
	{
		try
		{
			if(payload.has("data"))
			{
				final String shuv = payload.getString("data");
				final int nameIndex = shuv.indexOf(":") + 2;
				// Same field layout as in the adapter, but field 7 is read here, so data needs at
				// least eight pipe-separated fields or the indexing throws and is rethrown below.
				final String parts[] = shuv.substring(nameIndex).split("\\|");
				adapter.fragment.playAudio(leftIcon, parts[7], message);
			}
			else
				adapter.fragment.playAudio(leftIcon, null, message);
			
			if(message.status == 1)
			{
				final UserDatabase databaseHelper = UserDatabase.getInstance(adapter.fragment.getActivity());
				final SQLiteDatabase db = databaseHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("NonMsg", 2);
				db.update("Messages", values, "Id = ?", new String[] { String.valueOf(message.id) });
				databaseHelper.close();
				
				// Setting the status in memory as well keeps a later rebind of this row from
				// showing the missed-call labels again.
				message.status = 2;
			
				if(payload.has("data"))
				{
					lblTop.setVisibility(View.VISIBLE);
					lblBottom.setVisibility(View.VISIBLE);

					final String shuv = payload.getString("data");
					final int nameIndex = shuv.indexOf(":") + 2;
					final String parts[] = shuv.substring(nameIndex).split("\\|");
					lblTop.setText(parts[4]);
					lblBottom.setText(parts[3]);
				}
				else
				{
					lblTop.setVisibility(View.VISIBLE);
					lblBottom.setVisibility(View.GONE);
					
					lblTop.setText(adapter.fragment.getString(R.string.default_tone));
				}
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
