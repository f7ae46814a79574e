/*
 * Opens a two-button action sheet for attaching a picture, either by taking a photo or by choosing
 * an existing one; each choice's listener gets this object to reach the fragment. The fragment's
 * callMode flag is set before the sheet is shown.
 */
package com.torledex.shuv;

import android.view.View;

class OnAttachClickListener implements View.OnClickListener
{
	final ConversationFragment fragment;

	OnAttachClickListener(ConversationFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View v)
	{
		fragment.callMode = true;

		new IconActionSheetDialog(fragment.getActivity())
    		.addButton(
    			fragment.getString(R.string.take_a_photo_cap),
    			fragment.getResources().getDrawable(R.drawable.btn_take_a_photo),
    			new AttachTakePhotoListener(this))
    		.addButton(
    				fragment.getString(R.string.choose_existing_cap),
    				fragment.getResources().getDrawable(R.drawable.btn_choose_existing),
    				new ChooseExistingListener(this))
    		.setTitle(fragment.getString(R.string.step_1)).show();
	}
	
}
