package com.torledex.shuv;

import android.view.View;
import android.widget.ImageView;

/**
 * Toggles the selection flag on one contact and swaps the check image directly on the clicked
 * view without rebinding the list.
 */
class CheckToggleListener implements View.OnClickListener {
    final ContactsAdapter adapter;
    private final Contact item;

    CheckToggleListener(ContactsAdapter adapter, Contact item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // Flips the flag first, so the image chosen below always matches the new state.
        item.selected = !item.selected;
        if (item.selected) {
            ((ImageView)v).setImageDrawable(adapter.fragment.checkOnDrawable);
        } else {
            ((ImageView)v).setImageDrawable(adapter.fragment.checkOffDrawable);
        }
    }
}
