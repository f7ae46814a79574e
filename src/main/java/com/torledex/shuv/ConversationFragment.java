/*
 * Shows one conversation with a phone number: it loads that number's rows from the local Messages
 * table into a list, and lets the user send, delete, copy and play items, plus pick ringtones,
 * calls and photos. setPhoneNumber must be called before the view is created, because
 * onCreateView, onResume and buildAdapter all query by phoneNumber. refreshMessages is the central
 * reload: it marks the thread read, updates the badge, swaps in a new adapter from buildAdapter
 * and restores the scroll position. Pickers are stacked in childContainer, and their answers
 * return through onResult, onContactsPicked and onPickerCancelled, with callMode choosing the
 * branch.
 */
package com.torledex.shuv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import android.support.v4.app.FragmentTransaction;

public class ConversationFragment extends ShuvBaseFragment implements View.OnClickListener,
        ContactPickCallback, ResultCallback {
    /**
     * Request code for a gallery pick; onActivityResult reads any other successful request code as
     * a camera shot saved to temp.jpg.
     */
    private static final int GALLERY = 1;

    /**
     * Play button that currently shows the stop icon, paired with playingItem; stopPlayback clears
     * both together with the player.
     */
    ImageView playingView;
    ChatMessage playingItem;
    LinearLayout defaultContainer;
    /**
     * True while the user picks messages to delete; the delete button then replaces the message
     * input bar.
     */
    boolean selectionMode;
    EditText messageInput;
    /**
     * First field of the ImageHeader extra built in onContactsPicked; nothing in this class
     * assigns it.
     */
    String headerPrefix;
    /**
     * Title text: the contact's name and surname from Phonebook, or the raw number when no row
     * matches.
     */
    String displayName;
    Drawable checkOnDrawable;
    Drawable checkOffDrawable;
    ListView messageList;
    String phoneNumber;
    String searchText;
    /**
     * Scaled and rotated picture from onActivityResult; setting it also sets photoPending, so the
     * next onResume opens the step 2 picker.
     */
    Bitmap pendingPhoto;
    DateFormat dateFormat;
    DateFormat timeFormat;
    /**
     * The last picker result when callMode was false; it is handed on to AssignRingtoneTask.
     */
    JSONObject contactInfo;
    /**
     * The last picker result when callMode was true; onContactsPicked later reads its m_fn,
     * licensed and id fields.
     */
    JSONObject accountInfo;
    String contactNumber;
    String contactFullName;
    /**
     * Chooses how onResult handles a picker result: true goes to UploadImageTask, false goes to
     * AssignRingtoneTask.
     */
    boolean callMode;
    /**
     * Visibility of defaultContainer, kept by ChildStackListener. It starts at 0, which is
     * View.VISIBLE, so a new fragment shows its content.
     */
    int childVisibility;

    private MediaPlayer player;
    private LinearLayout messageContainer;
    private Drawable noPhotoDrawable;
    private BroadcastReceiver notificationReceiver;
    private Button topRightButton;
    private Button titleButton;
    private int screenWidth;
    /**
     * List position of the message whose context menu is open, read back when Copy is chosen.
     */
    private int contextMenuPosition;
    /**
     * Item count after the previous reload; a higher count on the next reload means new messages
     * arrived.
     */
    private int lastItemCount;
    /**
     * Index and pixel top of the first visible row, used to put the list back in place after the
     * adapter is replaced.
     */
    private int savedFirstPosition;
    private int savedOffset;
    private float density;
    /**
     * Set in onDestroyView so the next refreshMessages keeps the position saved there and doesn't
     * read it from a freshly built list.
     */
    private boolean restoringScroll;
    private boolean photoPending;
    /**
     * Limits the add-to-contacts prompt to one showing per fragment instance.
     */
    private boolean addPromptShown;
    private Button topLeftButton;
    private Button deleteButton;
    private Button sendButton;
    /**
     * The ChatMessage objects behind the current adapter; buildAdapter reads their selected flags
     * before it replaces the list.
     */
    private ArrayList<ChatMessage> messageItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        // Scale factor against the 160 dpi baseline; for example a 320 dpi screen gives 2.0.
        density = (float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        screenWidth = display.getWidth();
        // Registered in onCreate, so the one listener stays attached through every view the
        // fragment creates.
        getChildFragmentManager().addOnBackStackChangedListener(new ChildStackListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.message, container, false);
        defaultContainer = (LinearLayout) rootView.findViewById(R.id.defaultContent);
        // Starts hidden if a picker was still stacked when the previous view was destroyed.
        defaultContainer.setVisibility(childVisibility);
        Typeface font = FontCache.getTypeface("emoji.ttf", getActivity());
        topLeftButton = (Button) rootView.findViewById(R.id.btnTopLeft);
        topLeftButton.setOnClickListener(this);
        topRightButton = (Button) rootView.findViewById(R.id.btnTopRight);
        topRightButton.setOnClickListener(this);
        deleteButton = (Button) rootView.findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(this);
        sendButton = (Button) rootView.findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);
        messageInput = (EditText) rootView.findViewById(R.id.tfMessage);
        messageInput.setTypeface(font);
        messageInput.setOnFocusChangeListener(new MessageInputFocusListener(this));
        messageContainer = (LinearLayout) rootView.findViewById(R.id.msgContainer);
        messageList = (ListView) rootView.findViewById(R.id.list);
        titleButton = (Button) rootView.findViewById(R.id.btnTitle);
        Typeface titleFont = FontCache.getTypeface("futura.ttf", getActivity());
        titleButton.setTypeface(titleFont);
        titleButton.setOnClickListener(this);

        // Built only once per fragment instance, so they are kept across view recreation.
        if (dateFormat == null) {
            dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
            timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        }

        // A view rebuilt during selection mode gets the same controls that toggleSelectionMode
        // sets up.
        if (selectionMode) {
            deleteButton.setVisibility(View.VISIBLE);
            messageContainer.setVisibility(View.GONE);
            topLeftButton.setBackgroundResource(R.drawable.btn_blue_small);
            topLeftButton.setText(getString(R.string.clear_all_cap));
            topRightButton.setText(getString(R.string.cancel_cap));
        }

        UserDatabase database = UserDatabase.getInstance(getActivity());
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = db.query("Phonebook", new String[]{
                "Name", "Surname"
        }, "No = ?", new String[]{phoneNumber}, null, null, null);
        // Falls back to the number itself when the number isn't in the phonebook.
        String actualDisplayName = phoneNumber;

        if (cursor.moveToFirst()) {
            // For example, Name "A" and Surname "B" become "A B".
            actualDisplayName = cursor.getString(0) + " " + cursor.getString(1);
        }

        cursor.close();
        database.close();
        displayName = actualDisplayName;
        titleButton.setText(actualDisplayName.toUpperCase());

        // The same receiver object is kept across views, so onDestroyView unregisters exactly the
        // object that was registered.
        if (notificationReceiver == null) {
            notificationReceiver = new ChatReceiver(this);
        }

        // Only broadcasts sent by holders of ShuvService.NOTICE_PERMISSION get through;
        // onDestroyView undoes this registration.
        getActivity().registerReceiver(notificationReceiver, new IntentFilter("SHUV_SERV_NOT"), ShuvService.NOTICE_PERMISSION, null);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(notificationReceiver);
        // Saves the scroll position while the list still has rows, and flags the next
        // refreshMessages to use it.
        restoringScroll = true;
        savedFirstPosition = messageList.getFirstVisiblePosition();
        View topView = messageList.getChildAt(0);
        savedOffset = (topView == null) ? 0 : topView.getTop();
        super.onDestroyView();
    }

    final void refreshMessages() {
        UserDatabase db = UserDatabase.getInstance(getActivity());
        SQLiteDatabase writableDatabase = db.getWritableDatabase();
        // This thread is marked read first, so the badge count that follows leaves it out.
        writableDatabase.execSQL("UPDATE Messages SET Read = 1 WHERE Sender = ?",
                new Object[]{phoneNumber});
        Cursor unreadQuery = writableDatabase.query("Messages",
                new String[]{
                        "COUNT(*)"
                },
                "Read = 0", null, null, null, null);
        // COUNT(*) always returns exactly one row, so moveToNext lands on it; the count covers
        // unread messages from all senders.
        unreadQuery.moveToNext();
        ((Container) getActivity()).setBadgeCount(unreadQuery.getInt(0));
        unreadQuery.close();
        db.close();

        // Normally the current position is taken from the old adapter just before it is replaced.
        if (!restoringScroll) {
            savedFirstPosition = messageList.getFirstVisiblePosition();
            View topView = messageList.getChildAt(0);
            savedOffset = (topView == null) ? 0 : topView.getTop();
        }

        restoringScroll = false;
        messageList.setAdapter(buildAdapter());

        // For example, with 10 items before and 11 now, the list selects index 10, the newest;
        // with 10 or fewer it goes back to the saved row and offset.
        if (messageList.getAdapter().getCount() > lastItemCount) {
            messageList.setSelection(messageList.getAdapter().getCount() - 1);
        } else {
            messageList.setSelectionFromTop(savedFirstPosition, savedOffset);
        }

        lastItemCount = messageList.getAdapter().getCount();

        // After a reload the delete label must again match the selection carried over by
        // buildAdapter.
        if (selectionMode) {
            updateDeleteCount();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload runs first and already marks this thread read; the phonebook check below
        // decides whether to offer the add prompt.
        refreshMessages();
        UserDatabase db = UserDatabase.getInstance(getActivity());
        SQLiteDatabase writableDatabase = db.getWritableDatabase();
        Cursor checkQuery = writableDatabase.query("Phonebook",
                new String[]{
                        "Id"
                },
                "No = ?", new String[]{phoneNumber}, null, null, null);
        boolean inContacts = checkQuery.moveToFirst();
        checkQuery.close();
        writableDatabase.execSQL("UPDATE Messages SET Read = 1 WHERE"
                + " Sender = ?", new Object[]{phoneNumber});
        db.close();

        // Numbers missing from Phonebook get a one-time offer to add them; yes hands off to
        // OpenContactsClickListener.
        if (!inContacts && !addPromptShown) {
            addPromptShown = true;
            new ShuvAlertDialog(getActivity())
                    .setMessage(
                            String.format(getString(R.string.contact_add_prompt),
                                    phoneNumber))
                    .setCancelableOption(false)
                    .setFirstButton(getString(R.string.no), null)
                    .setSecondButton(getString(R.string.yes), new OpenContactsClickListener(this))
                    .show();
        }

        // onActivityResult only stores the photo; the contact picker for the next step is opened
        // here on resume, titled as step 2 with the contact's name.
        if (photoPending) {
            photoPending = false;
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            UserData newFragment = (UserData) android.support.v4.app.Fragment
                    .instantiate(getActivity(),
                            UserData.class.getName());
            newFragment.setPickerMode(true);
            newFragment.setCallback(this);
            newFragment.setPageTitle(String.format("%s %s",
                    getString(R.string.step_2), displayName));
            transaction.add(R.id.childContainer, newFragment, "child");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void onPause() {
        // Playback stops whenever the fragment leaves the foreground.
        stopPlayback();
        super.onPause();
    }

    @Override
    public void onCompleted() {
        // Closes this conversation by popping it from the parent fragment's child stack.
        getParentFragment().getChildFragmentManager().popBackStack();
    }

    final void stopPlayback() {
        // playAudio sets playingView before it creates the player, so a non-null player has a view
        // to reset.
        if (player != null) {
            playingView.setImageDrawable(getResources().getDrawable(R.drawable.btn_play));
            playingView = null;
            playingItem = null;
            player.release();
            player = null;
        }
    }

    final void playAudio(ImageView view, String audioUrl, ChatMessage messageItem) {
        // Nothing plays while a call is in progress.
        if (ShuvService.isInCall()) {
            return;
        }

        // Stopping clears playingView, so the old view is kept to tell whether the same button was
        // tapped again.
        ImageView oldPlayingView = playingView;
        stopPlayback();

        // Tapping the clip that is playing just stops it, which makes the button a toggle; tapping
        // another clip stops the old one and starts the new one.
        if (view == oldPlayingView) {
            return;
        }

        try {
            playingView = view;
            playingView.setImageDrawable(getResources().getDrawable(R.drawable.btn_stop));
            playingItem = messageItem;
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // A non-null audioUrl is streamed as a remote mp3 named by that value; null plays the
            // bundled call_ringin resource.
            if (audioUrl != null) {
                player.setDataSource(String.format("http://music.ringtones.example/%s.mp3", audioUrl));
            } else {
                AssetFileDescriptor descriptor = getResources().openRawResourceFd(R.raw.call_ringin);
                player.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }

            player.setVolume(1f, 1f);
            player.setOnPreparedListener(new StartPlaybackListener(this));
            player.setOnCompletionListener(new FinishPlaybackListener(this));
            // Preparation runs asynchronously; the prepared and completion listeners set above
            // handle start and end.
            player.prepareAsync();
        } catch (Exception e) {
            // Any setup failure is rethrown unchecked to the caller.
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a fresh adapter for this conversation: it loads the user's and the contact's photos,
     * with the no-photo image as fallback, and reads all messages to or from phoneNumber ordered
     * by Time, oldest first. In selection mode it keeps the selection by message Id.
     */
    final ListAdapter buildAdapter() {
        if (noPhotoDrawable == null) {
            noPhotoDrawable = getResources().getDrawable(R.drawable.no_photo_alt);
        }

        SharedPreferences settings = getActivity()
                .getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        Drawable userPhotoData;

        // The user's own photo is a private file named after the stored user value plus _photo; if
        // it can't be opened, the no-photo image is used.
        try (FileInputStream in = getActivity()
                .openFileInput(settings.getString("user", null) + "_photo")) {
            userPhotoData = new BitmapDrawable(in);
        } catch (IOException e) {
            userPhotoData = noPhotoDrawable;
        }

        UserDatabase database = UserDatabase.getInstance(getActivity());
        SQLiteDatabase writableDatabase = database.getWritableDatabase();
        Cursor photoQuery = writableDatabase.query("Phonebook", new String[]{
                "Photo"
        }, "No = ?", new String[]{phoneNumber}, null, null, null);
        String contactPhotoFile = null;

        // The Photo column, when present, names a private file holding the contact's picture.
        if (photoQuery.moveToNext()) {
            contactPhotoFile = photoQuery.getString(0);
        }

        photoQuery.close();
        Drawable contactPhotoData = null;

        // A null file name or an unreadable file both fall back to the no-photo image.
        if (contactPhotoFile != null) {
            try (FileInputStream in = getActivity().openFileInput(contactPhotoFile)) {
                contactPhotoData = new BitmapDrawable(in);
            } catch (IOException e) {
                contactPhotoData = noPhotoDrawable;
            }
        } else {
            contactPhotoData = noPhotoDrawable;
        }

        if (checkOnDrawable == null) {
            checkOnDrawable = getResources().getDrawable(R.drawable.check_red_on);
        }

        if (checkOffDrawable == null) {
            checkOffDrawable = getResources().getDrawable(R.drawable.check_off);
        }

        // Remember which messages were selected so the selection survives the reload
        ArrayList<ChatMessage> selectedItems = null;

        if (selectionMode && messageItems != null) {
            selectedItems = new ArrayList<ChatMessage>();

            for (ChatMessage stored : messageItems) {
                if (stored.selected) {
                    selectedItems.add(stored);
                }
            }
        }

        messageItems = new ArrayList<ChatMessage>();
        // Ordering by Time puts the newest message last, which refreshMessages relies on when it
        // jumps to the end.
        Cursor cursor = writableDatabase.query("Messages",
                new String[]{
                        "Sender", "Receiver", "Body", "Id", "Time", "NonMsg"
                },
                "Sender = ? OR Receiver = ?", new String[]{phoneNumber, phoneNumber}, null, null,
                "Time");

        while (cursor.moveToNext()) {
            boolean selected = false;

            if (selectedItems != null) {
                for (ChatMessage stored : selectedItems) {
                    // Matched by Id because the reload creates new ChatMessage objects; a selected
                    // message that has since been deleted simply isn't found.
                    if (stored.id == cursor.getInt(3)) {
                        selected = true;
                        break;
                    }
                }
            }

            // The fourth argument is true when Sender equals phoneNumber ignoring case, that is,
            // when the contact sent the message.
            messageItems.add(new ChatMessage(this, cursor.getInt(3), cursor.getString(2), cursor
                    .getString(0).equalsIgnoreCase(phoneNumber), selected, cursor.getInt(4), cursor.getInt(5)));
        }

        cursor.close();
        database.close();
        Typeface font = FontCache.getTypeface("emoji.ttf", getActivity());
        return new ConversationAdapter(this, getActivity(), 0, messageItems, font, userPhotoData, contactPhotoData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Cancelled or failed picks leave everything unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        ExifInterface exifInfo;
        Bitmap newImage = null;

        try {
            Uri imageUri;

            if (requestCode == GALLERY) {
                imageUri = returnedIntent.getData();
                String path = ShuvService.getPathFromUri(getActivity(), imageUri);
                exifInfo = new ExifInterface(path);
            } else {
                // Any other request code is treated as a camera capture written to temp.jpg on
                // external storage.
                File imageFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                imageUri = Uri.fromFile(imageFile);
                exifInfo = new ExifInterface(imageFile.getAbsolutePath());
            }

            AssetFileDescriptor descriptor = getActivity()
                    .getContentResolver()
                    .openAssetFileDescriptor(imageUri, "r");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first pass reads only the dimensions, so the sample size can be chosen before
            // the full decode.
            BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);

            // For example, a 3000x2000 image gives ceil(3000/640) = 5. BitmapFactory rounds the
            // sample size down to a power of two, so 4 is used and the decode is 750x500.
            if (options.outWidth > options.outHeight) {
                options.inSampleSize = (int) Math.ceil((float) options.outWidth / 640);
            } else {
                options.inSampleSize = (int) Math.ceil((float) options.outHeight / 640);
            }

            options.inJustDecodeBounds = false;
            newImage = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null,
                    options);
            descriptor.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if (newImage != null) {
            // Scale the longer side down to at most 640 px, then apply the EXIF rotation
            int width;
            int height;

            // Continuing the example, 750x500 keeps width 640, the ratio is 750/640 = 1.171875,
            // and the height is 500/1.171875 truncated to 426.
            if (newImage.getWidth() > newImage.getHeight()) {
                int maxWidth = 640;
                width = Math.min(newImage.getWidth(), maxWidth);
                float ratio = (float) newImage.getWidth() / width;
                height = (int) (newImage.getHeight() / ratio);
            } else {
                int maxHeight = 640;
                height = Math.min(newImage.getHeight(), maxHeight);
                float ratio = (float) newImage.getHeight() / height;
                width = (int) (newImage.getWidth() / ratio);
            }

            newImage = Bitmap.createScaledBitmap(newImage, width, height, true);

            // Only the plain 90, 180 and 270 orientations are rotated; every other orientation
            // value keeps the image as decoded.
            switch (exifInfo.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    Matrix rotationMatrix90 = new Matrix();
                    rotationMatrix90.postRotate(90);
                    newImage = Bitmap.createBitmap(newImage, 0, 0, newImage.getWidth(),
                            newImage.getHeight(), rotationMatrix90, true);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    Matrix rotationMatrix270 = new Matrix();
                    rotationMatrix270.postRotate(270);
                    newImage = Bitmap.createBitmap(newImage, 0, 0, newImage.getWidth(),
                            newImage.getHeight(), rotationMatrix270, true);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    Matrix rotationMatrix180 = new Matrix();
                    rotationMatrix180.postRotate(180);
                    newImage = Bitmap.createBitmap(newImage, 0, 0, newImage.getWidth(),
                            newImage.getHeight(), rotationMatrix180, true);
                    break;

                default:
                    // No rotation needed
                    break;
            }

            // Stored only for a successful decode; photoPending makes onResume open the picker.
            pendingPhoto = newImage;
            photoPending = true;
        }
    }

    @Override
    public void onClick(View clickedView) {
        // The delete button is the only other view this fragment registers, so any other click is
        // handled as a delete.
        if (clickedView == topLeftButton) {
            onTopLeftClick();
        } else if (clickedView == topRightButton) {
            toggleSelectionMode();
        } else if (clickedView == sendButton) {
            sendMessage();
        } else if (clickedView == titleButton) {
            showActionMenu();
        } else {
            deleteSelected();
        }
    }

    private void showActionMenu() {
        // Action sheet opened from the title, with one entry each for picture, call, ringtone,
        // contact edit and block; each listener gets this fragment.
        new IconActionSheetDialog(getActivity())
                .addButton(getString(R.string.send_picture_cap),
                        getResources().getDrawable(R.drawable.btn_take_a_photo),
                        new OnAttachClickListener(this))
                .addButton(getString(R.string.call_cap),
                        getResources().getDrawable(R.drawable.btn_call),
                        new StartCallListener(this))
                .addButton(getString(R.string.assign_shuv_cap),
                        getResources().getDrawable(R.drawable.btn_assign_shuv),
                        new AssignRingtoneClickListener(this))
                .addButton(getString(R.string.edit_add_profile_picture_cap),
                        getResources().getDrawable(R.drawable.btn_contact_edit_add),
                        new ContactsClickListener(this))
                .addButton(getString(R.string.block_cap),
                        getResources().getDrawable(R.drawable.btn_blocked_list),
                        new BlockClickListener(this))
                .setTitle(displayName.toUpperCase())
                .show();
    }

    private void sendMessage() {
        // An empty input only shows a notice; otherwise SendMessageTask runs behind a please-wait
        // dialog.
        if (messageInput.getText().length() == 0) {
            new ShuvAlertDialog(getActivity())
                    .setMessage(getString(R.string.enter_message))
                    .setSingleButton(getString(R.string.close), null)
                    .show();
        } else {
            ShuvProgressDialog progress = new ShuvProgressDialog(getActivity());
            progress.setMessage(getString(R.string.please_wait));
            progress.show();
            new SendMessageTask(this, progress).execute();
        }
    }

    private void deleteSelected() {
        // Selected items are collected first and deleted afterwards, so removing them from the
        // adapter doesn't shift indexes that are still being scanned.
        ArrayList<ChatMessage> selected = new ArrayList<ChatMessage>();
        ArrayAdapter adapter = (ArrayAdapter) messageList.getAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {
            ChatMessage msg = (ChatMessage) adapter.getItem(i);

            if (msg.selected) {
                selected.add(msg);
            }
        }

        UserDatabase db = UserDatabase.getInstance(getActivity());
        SQLiteDatabase writableDatabase = db.getWritableDatabase();
        int idx = 0;

        for (; idx < selected.size(); idx++) {
            ChatMessage msg = selected.get(idx);
            writableDatabase.execSQL("DELETE FROM Messages WHERE Id = "
                    + msg.id);
            adapter.remove(msg);
        }

        db.close();
        // Leaving selection mode also reloads the list from the database.
        toggleSelectionMode();
    }

    final void toggleSelectionMode() {
        // Leaving selection mode restores the input bar and the back and edit labels, and clears
        // every item's selected flag.
        if (selectionMode) {
            selectionMode = false;
            deleteButton.setVisibility(View.GONE);
            messageContainer.setVisibility(View.VISIBLE);
            topLeftButton.setBackgroundResource(R.drawable.btn_blue_small);
            topLeftButton.setText(getString(R.string.back_cap));
            topRightButton.setText(getString(R.string.edit_cap));
            ArrayAdapter arrayAdapter = (ArrayAdapter) messageList.getAdapter();

            for (int i = 0; i < arrayAdapter.getCount(); i++) {
                ((ChatMessage) arrayAdapter.getItem(i)).selected = false;
            }
        } else {
            selectionMode = true;
            deleteButton.setVisibility(View.VISIBLE);
            // Entering selection mode swaps the input bar for the delete button and relabels the
            // top buttons as clear-all and cancel.
            updateDeleteCount();
            messageContainer.setVisibility(View.GONE);
            topLeftButton.setBackgroundResource(R.drawable.btn_blue_small);
            topLeftButton.setText(getString(R.string.clear_all_cap));
            topRightButton.setText(getString(R.string.cancel_cap));
        }

        // Both directions end with a reload, so the list reflects the new mode.
        refreshMessages();
    }

    private void onTopLeftClick() {
        // In selection mode the left button means clear all and asks first; otherwise it means
        // back and closes this conversation.
        if (selectionMode) {
            new ShuvAlertDialog(getActivity())
                    .setMessage(getString(R.string.chat_delete_confirm))
                    .setCancelableOption(false)
                    .setFirstButton(getString(R.string.no), null)
                    .setSecondButton(getString(R.string.yes), new ClearMessagesClickListener(this))
                    .show();
        } else {
            getParentFragment().getChildFragmentManager().popBackStack();
        }
    }

    public void setPhoneNumber(String number) {
        // Must be set before onCreateView, which queries Phonebook with this value.
        phoneNumber = number;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setSearchText(String text) {
        searchText = text;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The message label carries its list position as its tag, set in ConversationAdapter.
        contextMenuPosition = (Integer) view.getTag();
        getActivity().getMenuInflater().inflate(R.menu.clipboard_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;

        switch (menuItem.getItemId()) {
            // The item is looked up by the position saved in onCreateContextMenu, and its text is
            // copied to the clipboard.
            case R.id.copy:
                ArrayAdapter adapter = (ArrayAdapter) messageList.getAdapter();
                ChatMessage message = (ChatMessage) adapter.getItem(contextMenuPosition);
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
                        Context.CLIPBOARD_SERVICE);
                clipboard.setText(message.text);
                handled = true;
                break;

            default:
                handled = super.onContextItemSelected(menuItem);
                break;
        }

        return handled;
    }

    public void updateDeleteCount() {
        ArrayAdapter adapter = (ArrayAdapter) messageList.getAdapter();
        int selectedCount = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            ChatMessage chatMessage = (ChatMessage) adapter.getItem(i);
            if (chatMessage.selected) {
                selectedCount++;
            }
        }

        // For example, three selected messages give the delete label followed by (3).
        deleteButton.setText(getString(R.string.delete) + "(" + selectedCount + ")");
    }

    @Override
    public void onResult(JSONObject data) {
        // The picker is removed before its result is processed.
        getChildFragmentManager().popBackStack();

        // callMode stores the result as account data and turns VoIP off before UploadImageTask;
        // otherwise it is stored as contact data for AssignRingtoneTask.
        if (callMode) {
            accountInfo = data;
            ShuvService.getInstance().setVoipDisabled(true);
            ShuvProgressDialog progressDialog = new ShuvProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
            new UploadImageTask(this, progressDialog).execute();
        } else {
            contactInfo = data;
            ShuvProgressDialog progressDialog = new ShuvProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
            new AssignRingtoneTask(this, progressDialog).execute();
        }
    }

    @Override
    public void onPickerCancelled() {
        // Cancelling just removes the picker and keeps every stored value.
        getChildFragmentManager().popBackStack();
    }

    @Override
    public void onContactsPicked(String[] selectedNumbers) {
        // Only the first picked number is used; its name comes from Phonebook.
        getChildFragmentManager().popBackStack();
        ShuvService.getInstance().setVoipDisabled(true);
        UserDatabase db = UserDatabase.getInstance(getActivity());
        Cursor cursor = db.getWritableDatabase().query("Phonebook", new String[]{
                "Name", "Surname"
        }, "No = ?", new String[]{selectedNumbers[0]}, null, null, null);
        cursor.moveToFirst();
        contactNumber = selectedNumbers[0];
        contactFullName = cursor.getString(0) + " " + cursor.getString(1);
        cursor.close();
        db.close();

        try {
            // Asks ShuvService to place a call without VoIP. ImageHeader joins headerPrefix, the
            // account's m_fn, licensed and id with |, for example "P|F|1|I".
            Intent serviceIntent = new Intent(getActivity(), ShuvService.class);
            serviceIntent.putExtra("VoiplessCall", true);
            serviceIntent.putExtra("No", contactNumber);
            serviceIntent.putExtra(
                    "ImageHeader",
                    String.format("%s|%s|%d|%s",
                            headerPrefix,
                            accountInfo.getString("m_fn"),
                            accountInfo.getInt("licensed"),
                            accountInfo.getString("id")));
            getActivity().startService(serviceIntent);
        } catch (Exception e) {
            // A missing or mistyped account field makes the JSON read throw, which is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
