/*
 * Binds each ChatMessage to a chat_row view, choosing between a plain text bubble (status 0) and a
 * content card whose JSON payload is a tone (type 0) or a picture. Outgoing messages sit on the
 * right beside the user's photo and incoming ones on the left; in selection mode a check box
 * appears on the side opposite the photo. The card and check views get new listeners on every
 * bind, and these change the same ChatMessage and update the database. A time header appears when
 * a message is the first or comes an hour or more after the previous one.
 */
package com.torledex.shuv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

class ConversationAdapter extends ArrayAdapter<ChatMessage>
{
	final ConversationFragment fragment;
	
	private final Drawable leftPhotoDrawable, rightPhotoDrawable;
	private final Typeface typeface;
	
	/**
	 * The typeface and both avatar drawables are shared by every row; rightPhotoDrawable goes
	 * beside outgoing messages and leftPhotoDrawable beside incoming ones.
	 */
	ConversationAdapter(ConversationFragment fragment, Context context, int textViewResourceId,
			List<ChatMessage> items, final Typeface typeface, final Drawable rightPhotoDrawable, final Drawable leftPhotoDrawable)
	{
		super(context, textViewResourceId, items);
		
		this.fragment = fragment;
		
		// get font
		this.typeface = typeface;

		// get photo drawable
		this.rightPhotoDrawable = rightPhotoDrawable;
		
		// get photo drawable
		this.leftPhotoDrawable = leftPhotoDrawable;
	}
	
	/**
	 * Every visibility, color, text and listener is set again on each call, because a recycled row
	 * still carries whatever an earlier message left on it; anything left unset here would carry
	 * over from one message to another.
	 */
	@Override
	public View getView(int position, View convertView, final ViewGroup parent)
	{
		// Becomes 1 only when the row is inflated here, so the text view is registered for the
		// context menu once per row view rather than on every rebind.
		int newRow = 0;
		final ChatMessage message = getItem(position);
		
		// create view if needed
		if(convertView == null || convertView.getId() != R.id.chat_row)
		{
			// A convertView with another id is not reused, so only chat_row views are rebound and
			// anything else is replaced by a fresh inflation.
			final LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
			convertView = inflater.inflate(R.layout.chat_row, null);
			
			newRow = 1;
		}
		
		// get components
		final TextView lblTime = (TextView)convertView.findViewById(R.id.lblTime);
		final TextView lblMessage = (TextView)convertView.findViewById(R.id.lblMessage);
		final LinearLayout contentContainer = (LinearLayout)convertView.findViewById(R.id.contentContainer);
		final ImageView leftIcon = (ImageView)convertView.findViewById(R.id.leftIcon);
		final TextView lblTop = (TextView)convertView.findViewById(R.id.lblTop);
		final TextView lblBottom = (TextView)convertView.findViewById(R.id.lblBottom);
		final ImageView leftPhoto = (ImageView)convertView.findViewById(R.id.leftPhoto);
		final ImageView rightPhoto = (ImageView)convertView.findViewById(R.id.rightPhoto);
		final ImageView leftCheck = (ImageView)convertView.findViewById(R.id.leftCheck);
		final ImageView rightCheck = (ImageView)convertView.findViewById(R.id.rightCheck);
		final View fillerLeft = convertView.findViewById(R.id.fillerLeft);
		final View fillerRight = convertView.findViewById(R.id.fillerRight);

		// set message time
		if(position == 0 || message.time - getItem(position - 1).time >= 3600)
		{
			// The header shows for the first message or when at least 3600 seconds have passed
			// since the previous one; e.g. times 1000 and 4600 differ by 3600, so the second row
			// gets a header, while 1000 and 4599 do not.
			lblTime.setVisibility(View.VISIBLE);
			// The long literal makes the seconds-to-milliseconds product 64-bit; int
			// multiplication would overflow for any time past about 2,147,483 seconds.
			Date date = new Date(message.time * 1000l);
			lblTime.setText(fragment.dateFormat.format(date) + " " + fragment.timeFormat.format(date));
		}
		else
			lblTime.setVisibility(View.GONE);
		
		// set message text
		lblMessage.setTypeface(typeface);
		lblMessage.setText(message.text);
		// The tag holds the current position and is refreshed on each bind, since the same text
		// view serves different messages as rows are recycled.
		lblMessage.setTag(position);
		
		// register the text view for context menu
		if(newRow == 1)
			fragment.registerForContextMenu(lblMessage);
		
		// toggle message selection
		leftCheck.setOnClickListener(new LeftCheckListener(this, message));
		// New listeners are attached on every bind so they hold the message shown now, not the one
		// the recycled row showed before.
		rightCheck.setOnClickListener(new RightCheckListener(this, message));

		// Outgoing branch: bubble and card use the right-side background, the check box goes on
		// the left and the user's photo on the right.
		if(!message.incoming)
		{
			// Status 0 is a plain text message; any other status means text holds a JSON payload
			// with an integer type.
			if(message.status == 0)
			{
				lblMessage.setVisibility(View.VISIBLE);
				contentContainer.setVisibility(View.GONE);
				
				// The message text is lowercased before the contains test while searchText is used
				// as is; a null or empty searchText highlights nothing.
				if(fragment.searchText != null && fragment.searchText.length() > 0 &&
						message.text.toLowerCase().contains(fragment.searchText))
				{
					lblMessage.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.bg_msg_sel));
					lblMessage.setTextColor(fragment.getResources().getColorStateList(R.color.alt_black_text));
				}
				else
				{
					lblMessage.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.bg_msg_right));
					lblMessage.setTextColor(Color.WHITE);
				}
			}
			else
			{
				lblMessage.setVisibility(View.GONE);
				contentContainer.setVisibility(View.VISIBLE);
				
				contentContainer.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.bg_msg_right));
				// Outgoing cards get no click action, and clearing the listener drops any listener
				// a recycled incoming row left behind.
				contentContainer.setOnClickListener(null);
				lblTop.setTextColor(Color.WHITE);
				lblBottom.setTextColor(Color.WHITE);
				try
				{
					// A JSON error, a missing type or a data string with too few fields is
					// rethrown unchecked, so a malformed payload fails the bind instead of drawing
					// a half-filled card.
					final JSONObject payload = new JSONObject(message.text);
					final int type = payload.getInt("type");
					
					if(type == 0)
					{
						leftIcon.setImageDrawable(fragment.getResources().getDrawable(R.drawable.btn_shuv));
						
						if(payload.has("data"))
						{
							lblTop.setVisibility(View.VISIBLE);
							lblBottom.setVisibility(View.VISIBLE);
							
							final String shuv = payload.getString("data");
							// The fields start two characters after the first colon and are split
							// on pipes; e.g. "x: a|b|c|d|e" has its colon at 1, so the substring
							// from 3 gives fields a to e, with e on top and d below. If there is
							// no colon the index is 1.
							final int nameIndex = shuv.indexOf(":") + 2;
							// split takes a regular expression, so the pipe is escaped; fewer than
							// five fields makes the indexing below throw.
							final String parts[] = shuv.substring(nameIndex).split("\\|");
							lblTop.setText(parts[4]);
							lblBottom.setText(parts[3]);
						}
						else
						{
							lblTop.setVisibility(View.VISIBLE);
							lblBottom.setVisibility(View.GONE);
							
							lblTop.setText(fragment.getString(R.string.default_tone));
						}
					}
					else
					{
						// Any type other than 0 is treated as a picture.
						leftIcon.setImageDrawable(fragment.getResources().getDrawable(R.drawable.btn_pic));
						
						lblTop.setVisibility(View.VISIBLE);
						lblBottom.setVisibility(View.GONE);
						
						lblTop.setText(fragment.getString(R.string.pic_sent));
					}
				}
				catch(Exception e)
				{
					throw new RuntimeException(e);
				}
			}
			
			if(fragment.selectionMode)
			{
				rightCheck.setVisibility(View.GONE);
				leftCheck.setVisibility(View.VISIBLE);
				
				if(message.selected)
					leftCheck.setImageDrawable(fragment.checkOnDrawable);
				else
					leftCheck.setImageDrawable(fragment.checkOffDrawable);
			}
			else
			{
				leftCheck.setVisibility(View.GONE);
				rightCheck.setVisibility(View.GONE);
			}
				
			((FrameLayout)leftPhoto.getParent()).setVisibility(View.GONE);
			((FrameLayout)rightPhoto.getParent()).setVisibility(View.VISIBLE);
			rightPhoto.setImageDrawable(rightPhotoDrawable);

			// The visible filler is on the side away from the photo.
			fillerRight.setVisibility(View.GONE);
			fillerLeft.setVisibility(View.VISIBLE);
		}
		else
		{
			// Incoming branch: mirror image of the outgoing one, with the left background, the
			// check box on the right and the contact's photo on the left.
			if(message.status == 0)
			{
				lblMessage.setVisibility(View.VISIBLE);
				contentContainer.setVisibility(View.GONE);
				
				if(fragment.searchText != null && fragment.searchText.length() > 0 &&
						message.text.toLowerCase().contains(fragment.searchText))
					lblMessage.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.bg_msg_sel));
				else
					lblMessage.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.bg_msg_left));

				// Incoming text keeps the dark color whether or not it matches the search, unlike
				// outgoing text, which turns white when not highlighted.
				lblMessage.setTextColor(fragment.getResources().getColorStateList(R.color.alt_black_text));
			}
			else
			{
				lblMessage.setVisibility(View.GONE);
				contentContainer.setVisibility(View.VISIBLE);
				
				contentContainer.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.bg_msg_left));
				// Cleared first because a viewed picture card sets no listener below and must not
				// keep one from a recycled row.
				contentContainer.setOnClickListener(null);
				lblTop.setTextColor(fragment.getResources().getColorStateList(R.color.alt_black_text));
				lblBottom.setTextColor(fragment.getResources().getColorStateList(R.color.alt_black_text));
				try
				{
					final JSONObject payload = new JSONObject(message.text);
					final int type = payload.getInt("type");
					
					if(type == 0)
					{
						leftIcon.setImageDrawable(fragment.getResources().getDrawable(R.drawable.btn_play));
						
						// Only the row of the message now playing shows the stop icon and hands
						// its icon view to the fragment as playingView, so after a scroll
						// playingView follows the view that currently shows that message.
						if(fragment.playingItem != null && fragment.playingItem.id == message.id)
						{
							fragment.playingView = leftIcon;
							
							leftIcon.setImageDrawable(fragment.getResources().getDrawable(R.drawable.btn_stop));
						}
						
						// Status 1 on a tone shows the missed-call labels until PlayToneListener
						// sets the status to 2.
						if(message.status == 1)
						{
							lblTop.setVisibility(View.VISIBLE);
							lblBottom.setVisibility(View.VISIBLE);
							
							lblTop.setText(fragment.getString(R.string.missed_call));
							lblBottom.setText(fragment.getString(R.string.push_play));
						}
						else if(payload.has("data"))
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
							
							lblTop.setText(fragment.getString(R.string.default_tone));
						}

						// Every incoming tone card can be tapped to play, whether or not it was
						// played before.
						contentContainer.setOnClickListener(
								new PlayToneListener(this, payload, leftIcon, message, lblTop, lblBottom));
					}
					else
					{
						leftIcon.setImageDrawable(fragment.getResources().getDrawable(R.drawable.btn_pic));
						
						if(message.status == 1) // not viewed yet
						{
							lblTop.setVisibility(View.VISIBLE);
							lblBottom.setVisibility(View.VISIBLE);
							
							lblTop.setText(fragment.getString(R.string.new_shuv_pic));
							lblBottom.setText(fragment.getString(R.string.tap_to_open));

							// Only an unviewed picture gets a click listener, and
							// ViewImageListener removes it after the first tap.
							contentContainer.setOnClickListener(
									new ViewImageListener(this, payload, message, lblTop, lblBottom, leftIcon));
						}
						else // viewed already
						{
							lblTop.setVisibility(View.VISIBLE);
							lblBottom.setVisibility(View.GONE);

							lblTop.setText(fragment.getString(R.string.pic_viewed));
							leftIcon.setImageDrawable(fragment.getResources().getDrawable(R.drawable.btn_viewed));
						}
					}
				}
				catch(Exception e)
				{
					throw new RuntimeException(e);
				}
			}

			if(fragment.selectionMode)
			{
				leftCheck.setVisibility(View.GONE);
				rightCheck.setVisibility(View.VISIBLE);
				
				if(message.selected)
					rightCheck.setImageDrawable(fragment.checkOnDrawable);
				else
					rightCheck.setImageDrawable(fragment.checkOffDrawable);
			}
			else
			{
				leftCheck.setVisibility(View.GONE);
				rightCheck.setVisibility(View.GONE);
			}
				
			((FrameLayout)leftPhoto.getParent()).setVisibility(View.VISIBLE);
			((FrameLayout)rightPhoto.getParent()).setVisibility(View.GONE);
			leftPhoto.setImageDrawable(leftPhotoDrawable);
			
			fillerLeft.setVisibility(View.GONE);
			fillerRight.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
}
