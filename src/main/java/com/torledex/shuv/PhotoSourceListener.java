/*
 * Begins choosing a contact's profile picture. It records the contact and sets profile-picture
 * mode on the fragment, then shows an action sheet whose two buttons lead to CameraClickListener
 * and GalleryClickListener.
 */
package com.torledex.shuv;

import android.view.View;

class PhotoSourceListener implements View.OnClickListener {
	final ContactsFragment fragment;
	private final Contact contact;

	PhotoSourceListener(ContactsFragment fragment, Contact contact) {
		this.fragment = fragment;
		this.contact = contact;
	}

	@Override
	public void onClick(View view) {
		// Both fields are set on the fragment before either picture source can return a result to
		// it.
		fragment.selectedContact = contact;
		fragment.profilePictureMode = true;

		new IconActionSheetDialog(fragment.getActivity())
				.addButton(fragment.getString(R.string.take_a_photo_cap), fragment.getResources().getDrawable(R.drawable.btn_take_a_photo),
						new CameraClickListener(this))
				.addButton(fragment.getString(R.string.choose_existing_cap), fragment.getResources().getDrawable(R.drawable.btn_choose_existing),
						new GalleryClickListener(this))
				.setTitle(fragment.getString(R.string.step_1))
				.show();
	}
}
