/*
 * Runs the main call-and-chat screen: it wires the buttons, reflects speaker and mute state, and
 * forwards call actions such as status, send, mute, hang up and sign out to ShuvService as
 * startService intents carrying a boolean flag extra. A CallStatusReceiver is registered while the
 * view exists and unregistered in onDestroyView. Small listener classes keep a reference to this
 * fragment and drive the invite flow, whose request codes 3 and 4 come back through
 * onActivityResult next to the profile photo codes below 3. buildChatAdapter turns the shared
 * messages list and stored photos into a ChatAdapter, whose label tags feed the copy context menu.
 */
package com.torledex.shuv;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ChatFragment extends ShuvBaseFragment implements DialogInterface.OnDismissListener, View.OnClickListener {
    /**
     * Screen width in pixels and the density scale relative to 160 dpi, both read once in
     * onCreate.
     */
    private int screenWidth;
    private float density;
    /**
     * Invite dialog currently shown from the email invite option; onDismiss resets it to null.
     */
    InviteDialog emailDialog;
    TextView statusLabel;
    TextView remoteNoLabel;
    private TextView versionLabel;
    TextView noLabel;
    TextView nameLabel;
    TextView muteLabel;
    TextView speakerLabel;
    ImageButton speakerButton;
    ImageButton muteButton;
    private Button hangupButton;
    private Button sendButton;
    private Button settingsButton;
    private Button inviteButton;
    private BroadcastReceiver statusReceiver;
    /**
     * Mirror the current speakerphone and microphone-mute state so each toggle knows which way to
     * switch and which icon to show.
     */
    boolean speakerOn;
    boolean muted;
    /**
     * paused is true between onPause and onResume; pendingChildPop and pendingKeyboard record work
     * deferred until the next onResume.
     */
    private boolean paused;
    private boolean pendingChildPop;
    boolean pendingKeyboard;
    private AudioManager audioManager;
    ListView chatList;
    /**
     * Chat history shared with the adapter from buildChatAdapter; ArrayAdapter keeps the list it
     * is given, so items added through the adapter land here.
     */
    ArrayList<TimestampedValue> messages;
    EditText messageField;
    LinearLayout chatSection;
    /**
     * At most one on-hold dialog exists; null means none is showing.
     */
    private ShuvAlertDialog onHoldDialog;
    private Drawable placeholderPhoto;
    /**
     * Row position of the label whose context menu was opened, read back when Copy is chosen.
     */
    private int contextPosition;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        // densityDpi over the 160 dpi baseline, e.g. a 320 dpi screen gives 2.0.
        density = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        //noinspection deprecation
        screenWidth = display.getWidth();
    }

    @Override
    public void onPause() {
        // Set before super.onPause so popChildFragment calls arriving from here on are deferred.
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // The keyboard request is made once per time the flag is set, then the flag is cleared.
        if (pendingKeyboard) {
            pendingKeyboard = false;
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }

        // Performs a child back stack pop requested by popChildFragment while paused; the count
        // check keeps an empty stack from being popped.
        if (pendingChildPop) {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();
            }

            pendingChildPop = false;
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        String user = prefs.getString("user", null);
        String pass = prefs.getString("pass", null);

        // The password is stored encrypted; after decryption it must still be non-null for the
        // tutorial check below.
        if (pass != null) {
            pass = ShuvService.decryptAes(pass);
        }

        // The tutorial appears once: the flag must be exactly 1 (an absent key reads as -1) and
        // credentials must be stored, and it is set to 0 right after so later resumes skip it.
        if (prefs.getInt("first_time_tutorial", -1) == 1 && user != null && pass != null) {
            TutorialDialog dialog = new TutorialDialog(getActivity());
            dialog.show();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("first_time_tutorial", 0);
            editor.commit();
        }
    }

    /**
     * Pops the top child fragment now, or while paused defers the pop to onResume so the back
     * stack is not changed while the fragment is not resumed.
     */
    public void popChildFragment() {
        if (paused) {
            pendingChildPop = true;
        } else {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home, container, false);

        // The emoji font is applied to the input field here and to chat rows through
        // buildChatAdapter.
        Typeface emojiFont = FontCache.getTypeface("emoji.ttf", getActivity());

        hangupButton = (Button) view.findViewById(R.id.btnHangup);
        hangupButton.setOnClickListener(this);
        sendButton = (Button) view.findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);
        speakerButton = (ImageButton) view.findViewById(R.id.btnSpeaker);
        speakerButton.setOnClickListener(this);
        muteButton = (ImageButton) view.findViewById(R.id.btnMute);
        muteButton.setOnClickListener(this);
        settingsButton = (Button) view.findViewById(R.id.btnSettings);
        settingsButton.setOnClickListener(this);
        inviteButton = (Button) view.findViewById(R.id.btnInvite);
        inviteButton.setOnClickListener(this);
        chatList = (ListView) view.findViewById(R.id.list);
        chatSection = (LinearLayout) view.findViewById(R.id.chatSection);
        messageField = (EditText) view.findViewById(R.id.tfMessage);
        messageField.setTypeface(emojiFont);
        messageField.setOnFocusChangeListener(new MessageFocusListener(this));
        statusLabel = (TextView) view.findViewById(R.id.lblStatus);
        remoteNoLabel = (TextView) view.findViewById(R.id.lblRemoteNo);
        versionLabel = (TextView) view.findViewById(R.id.lblVersion);
        noLabel = (TextView) view.findViewById(R.id.lblNo);
        nameLabel = (TextView) view.findViewById(R.id.lblName);
        muteLabel = (TextView) view.findViewById(R.id.lblMute);
        speakerLabel = (TextView) view.findViewById(R.id.lblSpeaker);

        // Shows the installed version name, falling back to the text 1.00 if the package lookup
        // fails.
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo("com.torledex.shuv", PackageManager.GET_META_DATA);
            versionLabel.setText(info.versionName);
        } catch (Exception e) {
            versionLabel.setText("1.00");
        }

        // The audio manager and receiver are created once and reused if the view is recreated.
        if (audioManager == null) {
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        }

        if (statusReceiver == null) {
            statusReceiver = new CallStatusReceiver(this);
        }

        // Registered on every onCreateView and paired with the unregister in onDestroyView; only
        // senders holding ShuvService.NOTICE_PERMISSION can deliver SHUV_SERV_NOT broadcasts here.
        getActivity().registerReceiver(statusReceiver, new IntentFilter("SHUV_SERV_NOT"), ShuvService.NOTICE_PERMISSION, null);

        // The speaker button starts from the real speakerphone state rather than the old flag, so
        // it stays correct after the view is rebuilt.
        if (audioManager.isSpeakerphoneOn()) {
            speakerOn = true;
            speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.speaker_on));
            speakerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_small_h));
            speakerLabel.setText(getString(R.string.speaker_on));
        } else {
            speakerOn = false;
            speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.speaker_off));
            speakerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_small_n));
            speakerLabel.setText(getString(R.string.speaker_off));
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        String user = prefs.getString("user", null);
        String pass = prefs.getString("pass", null);

        if (pass != null) {
            pass = ShuvService.decryptAes(pass);
        }

        // With both stored credentials present the service is started with the Status flag;
        // without them nothing is sent.
        if (user != null && pass != null) {
            Intent service = new Intent(getActivity(), ShuvService.class);
            service.putExtra("Status", true);
            getActivity().startService(service);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Must match the registration in onCreateView, so each view lifetime registers and
        // unregisters the receiver once.
        getActivity().unregisterReceiver(statusReceiver);
        super.onDestroyView();
    }

    /**
     * Shows a non-cancelable on-hold notice whose single end button gets a HangupClickListener; a
     * second call while it is up does nothing.
     */
    final void showOnHoldDialog() {
        if (onHoldDialog == null) {
            onHoldDialog = new ShuvAlertDialog(getActivity()).setMessage(getString(R.string.status_onhold)).setCancelableOption(false).setSingleButton(getString(R.string.end), new HangupClickListener(this));
            onHoldDialog.show();
        }
    }

    /**
     * Clearing the field lets the next showOnHoldDialog build a new dialog.
     */
    final void dismissOnHoldDialog() {
        if (onHoldDialog != null) {
            onHoldDialog.dismiss();
            onHoldDialog = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by identity against the button fields set in onCreateView; clicks from other
        // views are ignored.
        if (view == hangupButton) {
            hangup();
        } else if (view == speakerButton) {
            toggleSpeaker();
        } else if (view == muteButton) {
            toggleMute();
        } else if (view == sendButton) {
            sendMessage();
        } else if (view == inviteButton) {
            showInviteMenu();
        } else if (view == settingsButton) {
            showOptionsMenu();
        }
    }

    /**
     * Settings sheet with six entries, each handled by its own listener class that keeps a
     * reference to this fragment.
     */
    private void showOptionsMenu() {
        new IconActionSheetDialog(getActivity())
                .addButton(
                        getString(R.string.how_to_use_cap),
                        getResources().getDrawable(R.drawable.btn_how_to_use),
                        new ShowDialogClickListener(this))
                .addButton(
                        getString(R.string.edit_profile_picture_cap),
                        getResources().getDrawable(R.drawable.btn_edit_profile_pic),
                        new PhotoChooserClickListener(this))
                .addButton(
                        getString(R.string.blocked_list_cap),
                        getResources().getDrawable(R.drawable.btn_blocked_list),
                        new OpenBlockedListClickListener(this))
                .addButton(
                        getString(R.string.terms_of_service_cap),
                        getResources().getDrawable(R.drawable.btn_terms_of_service),
                        new TermsClickListener(this))
                .addButton(
                        getString(R.string.logout_cap),
                        getResources().getDrawable(R.drawable.btn_logout),
                        new LogoutClickListener(this))
                .addButton(getString(R.string.contact_us_cap),
                        getResources().getDrawable(R.drawable.btn_contact_us),
                        new ReportProblemClickListener(this))
                .setTitle(getString(R.string.settings_cap))
                .show();
    }

    /**
     * Clears the stored credentials, display name and push token with a synchronous commit, tells
     * the service to sign out, cancels all notifications and resets the unread and badge counts
     * before showing the login screen. The hosting activity must be a Container or the cast
     * throws.
     */
    public void signOut() {
        SharedPreferences prefs = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("user");
        editor.remove("pass");
        editor.remove("name");
        editor.remove("push_token");
        editor.commit();

        Intent service = new Intent(getActivity(), ShuvService.class);
        service.putExtra("Signout", true);
        getActivity().startService(service);

        NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();

        Container container = (Container) getActivity();
        container.setUnreadCount(0);
        container.setBadgeCount(0);
        container.showLoginScreen();
    }

    /**
     * Offers a text invite, which starts the contact picker with request 3, and an email invite,
     * which opens an InviteDialog.
     */
    private void showInviteMenu() {
        new IconActionSheetDialog(getActivity())
                .setTitle(getString(R.string.invite_prompt))
                .addButton(
                        getString(R.string.text_cap),
                        getResources().getDrawable(R.drawable.btn_send_message),
                        new InvitePhoneListener(this))
                .addButton(
                        getString(R.string.email_cap),
                        getResources().getDrawable(R.drawable.btn_contact_us),
                        new InviteEmailListener(this))
                .show();
    }

    private void sendMessage() {
        // An empty field only shows a notice; nothing is sent or added to the list.
        if (messageField.getText().length() == 0) {
            new ShuvAlertDialog(getActivity())
                    .setMessage(getString(R.string.enter_message))
                    .setSingleButton(getString(R.string.close), null)
                    .show();
        } else {
            Intent service = new Intent(getActivity(), ShuvService.class);
            service.putExtra("SendMessage", true);
            service.putExtra("Message", messageField.getText().toString());
            // The recipient number comes from the ShuvService singleton, so a service instance
            // must exist when Send is pressed.
            service.putExtra("No", ShuvService.getInstance().getRemoteNo());
            getActivity().startService(service);

            ((ArrayAdapter<TimestampedValue>) chatList.getAdapter()).add(new TimestampedValue(ShuvService.getInstance(), messageField.getText().toString(), false));
            // Cleared only after the text has been read for both the intent and the new list item.
            messageField.setText(null);
        }
    }

    /**
     * Flips the local mute flag, asks the service to mute or unmute with the MuteOn or MuteOff
     * extra, and updates the button and label to match; the flag is never read back from the
     * service.
     */
    private void toggleMute() {
        if (!muted) {
            muted = true;

            Intent service = new Intent(getActivity(), ShuvService.class);
            service.putExtra("MuteOn", true);
            getActivity().startService(service);

            muteButton.setImageDrawable(getResources().getDrawable(R.drawable.mute_on));
            muteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_red_small_h));
            muteLabel.setText(getString(R.string.mic_off));
        } else {
            muted = false;

            Intent service = new Intent(getActivity(), ShuvService.class);
            service.putExtra("MuteOff", true);
            getActivity().startService(service);

            muteButton.setImageDrawable(getResources().getDrawable(R.drawable.mute_off));
            muteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_small_n));
            muteLabel.setText(getString(R.string.mic_on));
        }
    }

    /**
     * Unlike mute, the speaker is switched directly through AudioManager, the same source
     * onCreateView reads its state from.
     */
    private void toggleSpeaker() {
        if (!speakerOn) {
            speakerOn = true;
            audioManager.setSpeakerphoneOn(true);

            speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.speaker_on));
            speakerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_small_h));
            speakerLabel.setText(getString(R.string.speaker_on));
        } else {
            speakerOn = false;
            audioManager.setSpeakerphoneOn(false);

            speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.speaker_off));
            speakerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_small_n));
            speakerLabel.setText(getString(R.string.speaker_off));
        }
    }

    /**
     * Only sends the Hangup flag to the service; no screen state is changed here.
     */
    final void hangup() {
        Intent service = new Intent(getActivity(), ShuvService.class);
        service.putExtra("Hangup", true);
        getActivity().startService(service);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. Codes below 3 return a profile photo, 3 a picked phone
        // contact, and any higher code, such as 4 from the SMS composer, asks whether to invite
        // someone else.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode < 3) {
                ExifInterface exif;
                Bitmap bitmap = null;

                try {
                    Uri uri;

                    // Code 1 carries a content URI whose file path is resolved for EXIF; the other
                    // photo codes read temp.jpg from external storage.
                    if (requestCode == 1) {
                        uri = data.getData();
                        exif = new ExifInterface(ShuvService.getPathFromUri(getActivity(), uri));
                    } else {
                        File file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                        uri = Uri.fromFile(file);
                        exif = new ExifInterface(file.getAbsolutePath());
                    }

                    AssetFileDescriptor afd = getActivity().getContentResolver().openAssetFileDescriptor(uri, "r");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // First pass reads only the size, so the sample size can be chosen before any
                    // pixels are decoded.
                    BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options);

                    // Samples by the longer side against 128 pixels; a 1000 by 600 image gives
                    // ceil(1000 / 128) = 8, decoding at about 125 by 75.
                    if (options.outWidth > options.outHeight) {
                        options.inSampleSize = (int) Math.ceil((float) options.outWidth / (float) 128);
                    } else {
                        options.inSampleSize = (int) Math.ceil((float) options.outHeight / (float) 128);
                    }

                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options);
                    afd.close();
                } catch (Exception e) {
                    // Any read or decode failure is rethrown unchecked.
                    throw new RuntimeException(e);
                }

                if (bitmap != null) {
                    int width;
                    int height;

                    // Scales so the longer side is exactly 128 and the aspect ratio is kept; from
                    // 125 by 75 the height is (int)(75 / (125 / 128)) = 76.
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        width = 128;
                        height = (int) (((float) bitmap.getHeight()) / ((float) bitmap.getWidth() / (float) 128));
                    } else {
                        width = (int) (((float) bitmap.getWidth()) / ((float) bitmap.getHeight() / (float) 128));
                        height = 128;
                    }

                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

                    // Only the 90, 180 and 270 degree EXIF orientations are undone; any other
                    // value leaves the bitmap as decoded. Rotation runs after scaling, on the
                    // small bitmap.
                    int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(180);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    } else if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(270);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }

                    SharedPreferences prefs = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);

                    try {
                        // Saved as a private file named after the stored user plus _photo, the
                        // same name buildChatAdapter loads the own photo from; PNG ignores the
                        // quality value 90.
                        FileOutputStream fos = getActivity().openFileOutput(prefs.getString("user", null) + "_photo", Context.MODE_PRIVATE);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.close();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            } else if (requestCode == 3) {
                // The number is read from the first row of the picked phone entry.
                Uri contactUri = data.getData();
                Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
                cursor.moveToFirst();

                int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String phoneNo = cursor.getString(column);
                cursor.close();

                // Opens the messaging app prefilled with the invite text; its result comes back
                // here with code 4 and leads to the invite-another prompt.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", phoneNo);
                sendIntent.putExtra("sms_body", getString(R.string.invite_sms));
                sendIntent.putExtra("exit_on_sent", true);
                startActivityForResult(sendIntent, 4);
            } else {
                // Yes starts the contact picker again through InviteAnotherListener, looping back
                // to code 3; No has no listener and just closes.
                new IconActionSheetDialog(getActivity()).setTitle(getString(R.string.invite_another))
                        .addButton(getString(R.string.no), null, null)
                        .addButton(getString(R.string.yes), null, new InviteAnotherListener(this))
                        .show();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The tag is the row position set by ChatAdapter.getView on each bind, so it matches the
        // row even on recycled views.
        contextPosition = (Integer) view.getTag();
        getActivity().getMenuInflater().inflate(R.menu.clipboard_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.copy:
                // Copies the message at the position saved in onCreateContextMenu.
                TimestampedValue data = ((ArrayAdapter<TimestampedValue>) chatList.getAdapter()).getItem(contextPosition);

                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(data.message);

                result = true;
                break;

            default:
                // Other items fall back to the default handling.
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the chat adapter over the shared messages list with the own and contact photos.
     * Photos load only while the chat section is visible; otherwise, and whenever a file is
     * missing or unreadable, the cached placeholder is used.
     */
    final ListAdapter buildChatAdapter() {
        Drawable userImage;
        Drawable noImage;

        // The placeholder drawable is loaded once and reused across calls.
        if (placeholderPhoto == null) {
            placeholderPhoto = getResources().getDrawable(R.drawable.no_photo_alt);
        }

        if (chatSection.getVisibility() == View.VISIBLE) {
            SharedPreferences prefs = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);

            // Reads the file written by onActivityResult; if none has been saved the IOException
            // gives the placeholder.
            try (FileInputStream in = getActivity().openFileInput(prefs.getString("user", null) + "_photo")) {
                userImage = new BitmapDrawable(in);
            } catch (IOException e) {
                userImage = placeholderPhoto;
            }

            // The contact photo file name is looked up in the Phonebook table by the current
            // remote number; only the first matching row is used.
            UserDatabase database = UserDatabase.getInstance(getActivity());
            SQLiteDatabase db = database.getWritableDatabase();
            String no = ShuvService.getInstance().getRemoteNo();
            Cursor cursor = db.query("Phonebook", new String[]{"Photo"}, "No = ?", new String[]{no}, null, null, null);
            String photo = null;

            if (cursor.moveToNext()) {
                photo = cursor.getString(0);
            }

            cursor.close();
            database.close();

            if (photo != null) {
                try (FileInputStream in = getActivity().openFileInput(photo)) {
                    noImage = new BitmapDrawable(in);
                } catch (IOException e) {
                    noImage = placeholderPhoto;
                }
            } else {
                noImage = placeholderPhoto;
            }
        } else {
            userImage = placeholderPhoto;
            noImage = placeholderPhoto;
        }

        Typeface emojiFont = FontCache.getTypeface("emoji.ttf", getActivity());
        // Resource id 0 is passed because ChatAdapter.getView inflates its own row layout.
        return new ChatAdapter(this, getActivity(), 0, messages, emojiFont, userImage, noImage);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Called when the invite dialog from InviteEmailListener closes, so the fragment drops its
        // reference.
        emailDialog = null;
    }
}
