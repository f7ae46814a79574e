/*
 * Builds each chat list row from a TimestampedValue, reusing a recycled row when it has the
 * chat_row id and inflating a fresh one otherwise. Every call resets the bubble background, text
 * colour, photo frames and fillers from the item's incoming flag, because a recycled row still
 * carries the previous item's state. The label's tag holds the row position, and new labels are
 * registered with the owning ChatFragment for a context menu, which ChatFragment uses to find the
 * message to copy.
 */
package com.torledex.shuv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Draws chat rows. An outgoing item sits on the right with the user's photo; an incoming one
 * sits on the left with the contact's photo.
 */
class ChatAdapter extends ArrayAdapter<TimestampedValue> {
    /**
     * Owning screen, used to inflate rows, register context menus and read resources.
     */
    final ChatFragment fragment;
    /**
     * The emoji font and the two photos are fixed for the life of this adapter instance and are
     * supplied by ChatFragment.buildChatAdapter.
     */
    private final Typeface typeface;
    private final Drawable ownPhoto;
    private final Drawable contactPhoto;

    ChatAdapter(ChatFragment fragment, Context context, int resId, List<TimestampedValue> values, Typeface typeface, Drawable ownPhoto, Drawable contactPhoto) {
        super(context, resId, values);
        this.fragment = fragment;
        this.typeface = typeface;
        this.ownPhoto = ownPhoto;
        this.contactPhoto = contactPhoto;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        boolean isNew;
        TimestampedValue data = getItem(position);

        // Only a view carrying the chat_row id is reused; anything else leads to a fresh inflate.
        if (view != null && view.getId() == R.id.chat_row) {
            isNew = false;
        } else {
            view = fragment.getActivity().getLayoutInflater().inflate(R.layout.chat_row, null);
            isNew = true;
        }

        TextView label = (TextView) view.findViewById(R.id.lblMessage);
        LinearLayout container = (LinearLayout) view.findViewById(R.id.contentContainer);
        ImageView leftImage = (ImageView) view.findViewById(R.id.leftPhoto);
        ImageView rightImage = (ImageView) view.findViewById(R.id.rightPhoto);
        View leftFiller = view.findViewById(R.id.fillerLeft);
        View rightFiller = view.findViewById(R.id.fillerRight);

        // The content container is hidden on every bind, so each row shows only its text label.
        container.setVisibility(View.GONE);
        label.setVisibility(View.VISIBLE);
        label.setTypeface(typeface);
        label.setText(data.message);
        // The position in the tag lets ChatFragment's context menu find which message to copy.
        label.setTag(position);

        // Recycled labels are already registered, so registration happens once per inflated row.
        if (isNew) {
            fragment.registerForContextMenu(label);
        }

        // Outgoing rows get the right bubble, white text and the own photo on the right, and the
        // left filler is shown to push the bubble right.
        if (!data.incoming) {
            label.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.bg_msg_right));

            ((FrameLayout) leftImage.getParent()).setVisibility(View.GONE);
            ((FrameLayout) rightImage.getParent()).setVisibility(View.VISIBLE);

            label.setTextColor(Color.WHITE);
            rightImage.setImageDrawable(ownPhoto);
            rightFiller.setVisibility(View.GONE);
            leftFiller.setVisibility(View.VISIBLE);
        } else {
            // Incoming rows mirror that: left bubble, the alt_black_text colour, the contact photo
            // on the left and the right filler shown.
            label.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.bg_msg_left));

            ((FrameLayout) leftImage.getParent()).setVisibility(View.VISIBLE);
            ((FrameLayout) rightImage.getParent()).setVisibility(View.GONE);

            label.setTextColor(fragment.getResources().getColorStateList(R.color.alt_black_text));
            leftImage.setImageDrawable(contactPhoto);
            leftFiller.setVisibility(View.GONE);
            rightFiller.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
