/*
 * Shows an action sheet offering to take a photo or choose an existing one. Each option's listener
 * gets this object so it can reach the chat fragment through its fragment field.
 */
package com.torledex.shuv;

import android.view.View;

class PhotoChooserClickListener implements View.OnClickListener {
	
	final ChatFragment fragment;

	PhotoChooserClickListener(ChatFragment chatFragment) {
		fragment = chatFragment;
	}

	@Override
	public void onClick(View v) {
		new IconActionSheetDialog(fragment.getActivity())
				.addButton(fragment.getString(R.string.take_a_photo_cap),
						fragment.getResources().getDrawable(R.drawable.btn_take_a_photo), 
						new TakePhotoClickListener(this))
				.addButton(fragment.getString(R.string.choose_existing_cap),
						fragment.getResources().getDrawable(R.drawable.btn_choose_existing),
						new ChooseExistingClickListener(this))
				.show();
	}
}
