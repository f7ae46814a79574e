package com.torledex.shuv;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

/**
 * Picks a gallery image for the attach menu; the parent fragment, not the attach fragment,
 * receives the result.
 */
class ChooseExistingListener implements View.OnClickListener
{
	final OnAttachClickListener owner;
	
	ChooseExistingListener(OnAttachClickListener owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v)
	{
		Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		if(pickIntent.resolveActivity(owner.fragment.getActivity().getPackageManager()) != null)
		{
			// Request code 1 is the gallery; the parent passes the result on to the chat.
			owner.fragment.getParentFragment().startActivityForResult(pickIntent, 1);
		}
	}
}
