/*
 * Mutable state of one chat row, shared by the adapter and its listeners: id, text or JSON
 * payload, direction, selection flag, time in seconds and a status code.
 */
package com.torledex.shuv;

class ChatMessage
{
	final ConversationFragment fragment;
	
	public int id;
	public String text;
	public boolean incoming, selected;
	public int time;
	public int status;
	
	public ChatMessage(ConversationFragment fragment, final int id, final String text,
			final boolean incoming, final boolean selected, final int time, final int status)
	{
		this.fragment = fragment;
		
		this.id = id;
		this.text = text;
		this.incoming = incoming;
		this.selected = selected;
		this.time = time;
		this.status = status;
	}
}
