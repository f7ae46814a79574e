/*
 * Toggles the selected flag of its message when the right check box is tapped (that box shows for
 * incoming messages in selection mode), swaps the check image to match and asks the fragment to
 * refresh its delete count.
 */
package com.torledex.shuv;

import android.view.View;
import android.widget.ImageView;

class RightCheckListener implements View.OnClickListener
{
	final ConversationAdapter adapter;
	
	private final ChatMessage message;
	
	RightCheckListener(ConversationAdapter adapter, ChatMessage message)
	{
		this.adapter = adapter;
		this.message = message;
	}
	
	@Override
	public void onClick(View v)
	{
		message.selected = !message.selected;
		
		if(message.selected)
			((ImageView)v).setImageDrawable(adapter.fragment.checkOnDrawable);
		else
			((ImageView)v).setImageDrawable(adapter.fragment.checkOffDrawable);
		
		adapter.fragment.updateDeleteCount();
	}
}
