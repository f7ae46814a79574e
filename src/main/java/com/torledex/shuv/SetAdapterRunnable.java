/*
 * When run, gives the fragment's contact list a newly built adapter.
 */
package com.torledex.shuv;

class SetAdapterRunnable implements Runnable
{
	SetAdapterRunnable(ContactsFragment fragment)
	{
		super();
		this.fragment = fragment;
	}
	public void run()
	{
		fragment.contactList.setAdapter(fragment.buildContactAdapter());
	}
	final ContactsFragment fragment;
}
