/*
 * Shows the contacts stored in the app's local Phonebook table as a list grouped under
 * initial-letter headers, in one of three modes chosen by the setters before the view is built:
 * normal browsing with search, a single- or multi-select picker, or the blocked list. onCreateView
 * wires the top bar for the mode and registers a service broadcast receiver, which onDestroyView
 * unregisters; onResume rebuilds the adapter and restores the saved scroll position. Edit dialogs
 * report back through onDismiss, and child UserData fragments report back through onResult,
 * onContactsPicked and onPickerCancelled. A photo chosen in profile-picture mode travels from
 * onActivityResult through the photoPending flag into onResume, which opens the UserData step.
 */
package com.torledex.shuv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// ContactsFragment: displays a searchable list of phone contacts, handles editing, picking and blocking.

public class ContactsFragment extends ShuvBaseFragment implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemClickListener, ContactPickCallback, ResultCallback {
    /**
     * Numbers to pre-check when no earlier selection exists; isAllowedNumber matches them
     * case-insensitively.
     */
    private String[] allowedNumbers;
    /**
     * Scroll position saved in onDestroyView and restored in onResume: the index of the first
     * visible row plus its top pixel offset.
     */
    private int savedFirstPosition;
    private int savedOffset;
    /**
     * Receives picks and cancels in picker mode; onClick and onItemClick call it without a null
     * check, so it must be set before the picker is shown.
     */
    private ContactPickCallback listener;
    ListView contactList;
    EditText searchField;
    private Button newButton;
    private Button cancelSingleButton;
    private Button cancelMultiButton;
    private Button doneButton;
    JSONObject pendingInfo;
    private BroadcastReceiver serviceReceiver;
    /**
     * Selects the 640 px profile-photo path over the 128 px contact-thumbnail path in
     * onActivityResult, and the branch taken in onResult; each edit dialog resets it to false.
     */
    boolean profilePictureMode;
    JSONObject accountInfo;
    /**
     * Rows shown by the adapter, header rows included; buildContactAdapter replaces it on every
     * rebuild.
     */
    ArrayList<Contact> contactItems;
    Runnable refreshRunnable;
    String headerPrefix;
    /**
     * Index 0 titles the single picker and indices 1 to 3 title the multi picker, so multi-select
     * needs at least four entries.
     */
    private String[] pickerLabels;
    /**
     * Scaled and rotated image kept by onActivityResult in profile-picture mode.
     */
    Bitmap pendingPhoto;
    /**
     * Edit dialog currently open, or null; onDismiss only rebuilds the list while this is set.
     */
    ContactEditDialog dialog;
    /**
     * Applied to the default content layout each time the view is created.
     */
    int defaultVisibility;
    boolean multiSelect;
    boolean importPending;
    String cachedText;
    private Drawable noPhotoDrawable;
    Drawable noPhotoAltDrawable;
    /**
     * Contact whose name titles the UserData step in onResume; onPickerCancelled clears it.
     */
    Contact selectedContact;
    boolean pickerMode;
    Handler handler;
    Drawable checkOnDrawable;
    private Drawable checkAltOnDrawable;
    Drawable checkOffDrawable;
    private Drawable checkAltOffDrawable;
    LinearLayout defaultContentLayout;
    /**
     * Set by onActivityResult and consumed once by onResume, which then opens the UserData step.
     */
    private boolean photoPending;
    /**
     * Once set, onResume skips the first-run and daily-import checks for the rest of this
     * instance's life.
     */
    boolean firstTimePromptShown;
    boolean blockedMode;

    public ContactsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate, so one listener serves the fragment instance across view
        // recreations.
        getChildFragmentManager().addOnBackStackChangedListener(new ContactsBackStackListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.contacts, container, false);
        defaultContentLayout = (LinearLayout) root.findViewById(R.id.defaultContent);
        // The stored visibility is reapplied because the layout is inflated fresh each time.
        defaultContentLayout.setVisibility(defaultVisibility);
        Typeface tf = FontCache.getTypeface("futura.ttf", getActivity());
        TextView topTitle = (TextView) root.findViewById(R.id.topTitle);
        topTitle.setTypeface(tf);
        // Picker mode never creates the search field or the New button, so both stay null;
        // buildContactAdapter avoids reading the search field in this mode.
        if (pickerMode) {
            root.findViewById(R.id.topNormal).setVisibility(View.GONE);
            if (multiSelect) {
                root.findViewById(R.id.topPickerMulti).setVisibility(View.VISIBLE);
                ((TextView) root.findViewById(R.id.pickerTitle2)).setText(pickerLabels[1]);
                ((TextView) root.findViewById(R.id.pickerTitle3)).setText(pickerLabels[2]);
                ((TextView) root.findViewById(R.id.pickerTitle4)).setText(pickerLabels[3]);
                cancelMultiButton = (Button) root.findViewById(R.id.btnCancelMulti);
                cancelMultiButton.setOnClickListener(this);
                doneButton = (Button) root.findViewById(R.id.btnDone);
                doneButton.setOnClickListener(this);
            } else {
                root.findViewById(R.id.topPickerSingle).setVisibility(View.VISIBLE);
                ((TextView) root.findViewById(R.id.pickerTitle1)).setText(pickerLabels[0]);
                cancelSingleButton = (Button) root.findViewById(R.id.btnCancelSingle);
                cancelSingleButton.setOnClickListener(this);
            }
        } else {
            searchField = (EditText) root.findViewById(R.id.tfSearch);
            searchField.addTextChangedListener(new ContactsSearchTextWatcher(this));
            newButton = (Button) root.findViewById(R.id.btnNew);
            newButton.setOnClickListener(this);
        }
        // Hides newButton, which is only assigned in the non-picker branch, so blocked mode must
        // be used with pickerMode false.
        if (blockedMode) {
            Button backButton = (Button) root.findViewById(R.id.btnBack);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new PopBackListener(this));
            topTitle.setText(getString(R.string.blocked_list));
            topTitle.setTextColor(getResources().getColor(R.color.red));
            newButton.setVisibility(View.GONE);
        }
        contactList = (ListView) root.findViewById(R.id.list);
        contactList.setOnItemClickListener(this);
        // Handler, refresh runnable and receiver are created once and reused when the view is
        // rebuilt.
        if (handler == null) {
            handler = new Handler();
        }
        if (refreshRunnable == null) {
            refreshRunnable = new SetAdapterRunnable(this);
        }
        if (serviceReceiver == null) {
            serviceReceiver = new CallEventReceiver(this);
        }
        // Only senders holding ShuvService.NOTICE_PERMISSION can deliver this broadcast; each
        // registration is paired with the unregister in onDestroyView.
        getActivity().registerReceiver(serviceReceiver, new IntentFilter("SHUV_SERV_NOT"), ShuvService.NOTICE_PERMISSION, null);
        return root;
    }

    /**
     * Only a picker or blocked-list instance removes itself, by popping the parent's child back
     * stack.
     */
    @Override
    public void onCompleted() {
        if (pickerMode || blockedMode) {
            getParentFragment().getChildFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroyView() {
        // A list with no children saves offset 0, so an empty list restores to the top.
        savedFirstPosition = contactList.getFirstVisiblePosition();
        View firstChild = contactList.getChildAt(0);
        savedOffset = firstChild != null ? firstChild.getTop() : 0;
        getActivity().unregisterReceiver(serviceReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume so database changes made elsewhere appear.
        contactList.setAdapter(buildContactAdapter());
        contactList.setSelectionFromTop(savedFirstPosition, savedOffset);
        // Picker and blocked instances, and any instance that has already shown the first-run
        // prompt, skip the preference checks and only handle a pending photo.
        if (pickerMode || blockedMode || firstTimePromptShown) {
            if (photoPending) {
                photoPending = false;
                android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                UserData frag = (UserData) android.support.v4.app.Fragment.instantiate(getActivity(), UserData.class.getName());
                frag.setPickerMode(true);
                frag.setCallback(this);
                // The title is the step_2 string followed by the first and last name joined by a
                // space, or by the number when there is no first name.
                frag.setPageTitle(String.format("%s %s", getString(R.string.step_2), selectedContact.firstName != null ? (selectedContact.firstName + " " + selectedContact.lastName) : selectedContact.number));
                ft.add(R.id.childContainer, frag, "child");
                ft.addToBackStack(null);
                ft.commit();
            }
        } else {
            SharedPreferences prefs = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
            // Both keys read as -1 when absent, which skips the prompt and the import check.
            int firstTimeContacts = prefs.getInt("first_time_contacts", -1);
            int lastSync = prefs.getInt("last_import_time", -1);
            // A value of 1 shows the import prompt: "no" goes to FirstTimeDismissListener with the
            // preferences, "yes" goes to RefreshListener.
            if (firstTimeContacts == 1) {
                firstTimePromptShown = true;
                new ShuvAlertDialog(getActivity())
                        .setMessage(getString(R.string.contact_import_prompt))
                        .setCancelableOption(false)
                        .setFirstButton(getString(R.string.no), new FirstTimeDismissListener(this, prefs))
                        .setSecondButton(getString(R.string.yes), new RefreshListener(this))
                        .show();
            } else if (lastSync >= 0) {
                // last_import_time is in seconds, so 86400 is one day; for example, a sync 90000 s
                // ago re-imports, while one 3600 s ago does not.
                long diff = System.currentTimeMillis() / 1000L - lastSync;
                if (diff >= 86400L) {
                    importPending = true;
                    loadEmailContacts();
                }
            }
            // Same UserData step as the picker branch, reached here after the preference checks.
            if (photoPending) {
                photoPending = false;
                android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                UserData frag = (UserData) android.support.v4.app.Fragment.instantiate(getActivity(), UserData.class.getName());
                frag.setPickerMode(true);
                frag.setCallback(this);
                frag.setPageTitle(String.format("%s %s", getString(R.string.step_2), selectedContact.firstName != null ? (selectedContact.firstName + " " + selectedContact.lastName) : selectedContact.number));
                ft.add(R.id.childContainer, frag, "child");
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }

    /**
     * Keeps only ASCII digits, so "+1 (555) 010-2" becomes "15550102" and input with no digits
     * gives an empty string.
     */
    final String digitsOnly(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Loads every email row from the system contacts without filter or sort; "data1" is the email
     * address column.
     */
    final void loadEmailContacts() {
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

        android.support.v4.content.CursorLoader al = new android.support.v4.content.CursorLoader(
                getActivity(),
                uri,
                new String[] { "data1" },
                null,
                null,
                null);

        // Listener id 0 receives the cursor when loading completes, and ContactsCursorListener
        // takes over from there.
        al.registerListener(0, new ContactsCursorListener(this));

        al.startLoading();
    }

    /**
     * Rebuilds contactItems from the Phonebook table, inserts a header row whenever the initial
     * changes, marks selections and last-sent song, then wraps the rows in a new ContactsAdapter.
     */
    final ListAdapter buildContactAdapter() {
        UserDatabase db = UserDatabase.getInstance(getActivity());
        SQLiteDatabase writable = db.getWritableDatabase();
        ArrayList<Contact> preSelectedList = null;
        // Multi-select checks are copied out before the list is replaced so a rebuild keeps what
        // the user ticked.
        if (pickerMode && multiSelect && contactItems != null) {
            preSelectedList = new ArrayList<>();
            for (Contact c : contactItems) {
                if (c.selected) {
                    preSelectedList.add(c);
                }
            }
        }
        contactItems = new ArrayList<>();
        Cursor cursor;
        // Picker mode or an empty search lists every row of the mode: blocked rows, or visible
        // unblocked rows, sorted by name case-insensitively and then by surname.
        if (pickerMode || searchField.getText().length() == 0) {
            if (blockedMode) {
                cursor = writable.query("Phonebook", new String[] { "Id", "Name", "Surname", "No", "Photo" }, "Blocked = 1", null, null, null, "Name COLLATE NOCASE, Surname");
            } else {
                cursor = writable.query("Phonebook", new String[] { "Id", "Name", "Surname", "No", "Photo" }, "Visible = 1 AND Blocked = 0", null, null, null, "Name COLLATE NOCASE, Surname");
            }
        } else {
            if (blockedMode) {
                // Blocked search matches a prefix of "Name Surname" or of the number; for example,
                // typing "jo" builds the pattern "jo%". SQLite LIKE ignores ASCII case, and a NULL
                // name or surname makes the concatenation NULL, so such rows match only by number.
                cursor = writable.query("Phonebook", new String[] { "Id", "Name", "Surname", "No", "Photo" }, "(Name || ' ' || Surname LIKE ? OR No LIKE ?) AND Blocked = 1", new String[] { searchField.getText().toString() + "%", searchField.getText().toString() + "%" }, null, null, "Name COLLATE NOCASE, Surname");
            } else {
                // Normal search matches only a prefix of the full name, not the number.
                cursor = writable.query("Phonebook", new String[] { "Id", "Name", "Surname", "No", "Photo" }, "Name || ' ' || Surname LIKE ? AND Visible = 1 AND Blocked = 0", new String[] { searchField.getText().toString() + "%" }, null, null, "Name COLLATE NOCASE, Surname");
            }
        }
        // Starting from char 0 guarantees a header before the first row.
        char lastLetter = 0;
        JSONArray sentArr = null;
        while (cursor.moveToNext()) {
            String name = cursor.getString(1);
            if (name == null) {
                // A contact without a name falls back to its number, for both the header letter
                // and the display.
                name = cursor.getString(3);
            }
            char c = name.toUpperCase(Locale.US).charAt(0);
            // Rows arrive sorted, so equal initials are adjacent; for example, "anna", "Bob",
            // "bea" yield the headers "A." and "B.". Header rows carry id 0 and header set to
            // true.
            if (c != lastLetter) {
                contactItems.add(new Contact(this, 0, c + ".", null, null, null, null, true, false));
                lastLetter = c;
            }
            boolean alreadySelected = false;
            // Once an earlier selection list exists, even an empty one, it decides the check marks
            // and allowedNumbers is ignored.
            if (preSelectedList != null) {
                for (Contact pc : preSelectedList) {
                    if (pc.number.equalsIgnoreCase(cursor.getString(3))) {
                        alreadySelected = true;
                        break;
                    }
                }
            } else {
                alreadySelected = isAllowedNumber(cursor.getString(3));
            }
            String lastSent = null;
            try {
                // Service stats are fetched once per rebuild and then reused for every row.
                if (sentArr == null) {
                    sentArr = ShuvService.getInstance().getStatsJson().getJSONArray("sent");
                }
                for (int i = 0; i < sentArr.length(); i++) {
                    JSONObject o = sentArr.getJSONObject(i);
                    // The first "sent" entry addressed to this number supplies "artist - title";
                    // any JSON error aborts the rebuild as a RuntimeException.
                    if (o.getString("to").equalsIgnoreCase(cursor.getString(3))) {
                        lastSent = String.format("%s - %s", o.getString("shuv_artist"), o.getString("shuv_title"));
                        break;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            contactItems.add(new Contact(this, cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), lastSent, false, alreadySelected));
        }
        cursor.close();
        db.close();
        // Drawables are loaded on the first build and cached for later rebuilds.
        if (noPhotoDrawable == null) noPhotoDrawable = getResources().getDrawable(R.drawable.no_photo);
        if (noPhotoAltDrawable == null) noPhotoAltDrawable = getResources().getDrawable(R.drawable.no_photo_alt);
        if (checkOnDrawable == null) checkOnDrawable = getResources().getDrawable(R.drawable.check_on);
        if (checkAltOnDrawable == null) checkAltOnDrawable = getResources().getDrawable(R.drawable.check_alt_on);
        if (checkOffDrawable == null) checkOffDrawable = getResources().getDrawable(R.drawable.check_off);
        if (checkAltOffDrawable == null) checkAltOffDrawable = getResources().getDrawable(R.drawable.check_alt_off);
        return new ContactsAdapter(this, getActivity(), 0, contactItems);
    }

    /**
     * Existing numbers open the edit dialog for that contact; unknown ones open a new-contact
     * dialog prefilled with the number.
     */
    public void openDialogForNumber(String number) {
        UserDatabase db = UserDatabase.getInstance(getActivity());
        SQLiteDatabase writable = db.getWritableDatabase();
        Cursor cursor = writable.query("Phonebook", new String[] { "Id" }, "No = ?", new String[] { number }, null, null, null);
        boolean found = cursor.moveToNext();
        cursor.close();
        db.close();
        if (found) {
            showExistingContactDialog(number);
        } else {
            showNewNumberDialog(number);
        }
    }

    public void showNewNumberDialog(String number) {
        profilePictureMode = false;
        dialog = new ContactEditDialog(this);
        dialog.prefilledNumber = number;
        dialog.setOnDismissListener(this);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void showExistingContactDialog(String number) {
        UserDatabase db = UserDatabase.getInstance(getActivity());
        SQLiteDatabase writable = db.getWritableDatabase();
        Cursor cursor = writable.query("Phonebook", new String[] { "Id", "Name", "Surname", "Photo" }, "No = ?", new String[] { number }, null, null, null);
        // Assumes a row exists for the number, as openDialogForNumber checks first.
        cursor.moveToNext();
        Contact contact = new Contact(this, cursor.getInt(0), cursor.getString(1), cursor.getString(2), number, cursor.getString(3), null, false, false);
        cursor.close();
        db.close();
        profilePictureMode = false;
        dialog = new ContactEditDialog(this);
        dialog.contact = contact;
        dialog.setOnDismissListener(this);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Buttons are compared by identity; buttons not created in the current mode stay null and
        // never match a clicked view.
        if (v == newButton) {
            showNewContactDialog();
        } else if (v == doneButton) {
            submitSelection();
        } else if (v == cancelSingleButton || v == cancelMultiButton) {
            cancelSelection();
        }
    }

    public void showNewContactDialog() {
        profilePictureMode = false;
        dialog = new ContactEditDialog(this);
        dialog.setOnDismissListener(this);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Collects the numbers of checked rows; header rows are built unselected and never appear.
     * With no row checked, an alert is shown and the listener is not called.
     */
    public void submitSelection() {
        ArrayList checked = new ArrayList();
        ArrayAdapter items = (ArrayAdapter) contactList.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Contact c = (Contact) items.getItem(i);
            if (c.selected) {
                checked.add(c.number);
            }
        }
        if (checked.size() > 0) {
            listener.onContactsPicked((String[]) checked.toArray(new String[0]));
        } else {
            new ShuvAlertDialog(getActivity())
                    .setMessage(getString(R.string.at_least_one_contact))
                    .setCancelableOption(false)
                    .setSingleButton(getString(R.string.ok), null)
                    .show();
        }
    }

    public void cancelSelection() {
        listener.onPickerCancelled();
    }

    /**
     * A cancelled edit dialog leaves the list as it is; clearing the field makes later dismiss
     * events do nothing.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (dialog != null) {
            if (!dialog.cancelled) {
                contactList.setAdapter(buildContactAdapter());
            }
            dialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Longest side allowed: 640 px for a profile picture, 128 px for a contact photo.
            int maxPx = profilePictureMode ? 640 : 128;
            ExifInterface exif = null;
            Uri uri = null;
            Bitmap bmp;
            try {
                // Request code 1 is a picked image at the returned URI; any other code reads
                // temp.jpg from external storage.
                if (requestCode == 1) {
                    uri = data.getData();
                    exif = new ExifInterface(ShuvService.getPathFromUri(getActivity(), uri));
                } else {
                    File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                    uri = Uri.fromFile(f);
                    exif = new ExifInterface(f.getAbsolutePath());
                }
                AssetFileDescriptor afd = getActivity().getContentResolver().openAssetFileDescriptor(uri, "r");
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first decode reads only the dimensions, which give a sample size of
                // ceil(longer side / maxPx); for example, 1280x960 with maxPx 640 gives 2 and a
                // decoded size of 640x480.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, opts);
                if (opts.outWidth > opts.outHeight) {
                    opts.inSampleSize = (int) Math.ceil((float) opts.outWidth / maxPx);
                } else {
                    opts.inSampleSize = (int) Math.ceil((float) opts.outHeight / maxPx);
                }
                opts.inJustDecodeBounds = false;
                // Second decode with sampling; I/O or decode errors are rethrown as
                // RuntimeException.
                bmp = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, opts);
                afd.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (bmp != null) {
                int newW, newH;
                // Caps the longer side at maxPx and scales the other side to keep the aspect
                // ratio, never enlarging: 640x480 stays 640x480, and 900x300 with maxPx 128
                // becomes 128x42.
                if (bmp.getWidth() > bmp.getHeight()) {
                    newW = Math.min(bmp.getWidth(), maxPx);
                    newH = (int) (bmp.getHeight() / ((float) bmp.getWidth() / newW));
                } else {
                    newH = Math.min(bmp.getHeight(), maxPx);
                    newW = (int) (bmp.getWidth() / ((float) bmp.getHeight() / newH));
                }
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, newW, newH, true);
                // Only the 90, 180 and 270 degree EXIF orientations rotate the image; any other
                // value keeps it as decoded.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Bitmap rotated = scaled;
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Matrix mat = new Matrix();
                    mat.postRotate(180.0f);
                    rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), mat, true);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    Matrix mat = new Matrix();
                    mat.postRotate(90.0f);
                    rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), mat, true);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Matrix mat = new Matrix();
                    mat.postRotate(270.0f);
                    rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), mat, true);
                }
                // A contact photo goes straight into the open dialog; a profile picture is stored
                // and flagged for onResume, which runs after onActivityResult when the fragment
                // returns.
                if (!profilePictureMode && dialog != null) {
                    dialog.setPhoto(rotated);
                } else if (profilePictureMode) {
                    pendingPhoto = rotated;
                    photoPending = true;
                }
            }
        }
    }

    /**
     * Counts rows between position and the nearest header above it, excluding both; for example,
     * with [header, a, b, c], position 3 gives 2 and position 0 gives 0.
     */
    int countRowsSinceHeader(ArrayList<Contact> list, int position) {
        int count = 0;
        for (int i = position - 1; i >= 0; i--) {
            Contact c = list.get(i);
            if (c.header) {
                break;
            }
            count++;
        }
        return count;
    }

    /**
     * Shows a progress dialog and hands it to UnblockContactTask together with the delete flag.
     */
    public void processContact(Contact c, boolean delete) {
        ShuvProgressDialog progress = new ShuvProgressDialog(getActivity());
        progress.setMessage(getString(R.string.please_wait));
        progress.show();
        new UnblockContactTask(this, c, progress, delete).execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Contact c = (Contact) ((ArrayAdapter) contactList.getAdapter()).getItem(position);
        // Header rows ignore clicks.
        if (c.header) return;
        if (pickerMode) {
            // A single picker returns the clicked number at once; in multi-select this method does
            // nothing.
            if (!multiSelect) {
                listener.onContactsPicked(new String[] { c.number });
            }
        } else if (blockedMode) {
            // Blocked rows offer unblock or delete.
            new IconActionSheetDialog(getActivity())
                    .addButton(getString(R.string.unblock_cap), getResources().getDrawable(R.drawable.btn_unblock), new UnblockContactListener(this, c))
                    .addButton(getString(R.string.delete_cap), getResources().getDrawable(R.drawable.btn_delete), new DeleteBlockedContactListener(this, c))
                    .setTitle(c.displayName().toUpperCase())
                    .show();
        } else {
            // Normal rows offer message, picture, call, assign song, edit and block actions.
            new IconActionSheetDialog(getActivity())
                    .addButton(getString(R.string.send_message_cap), getResources().getDrawable(R.drawable.btn_send_message), new OpenContactMessagesListener(this, c))
                    .addButton(getString(R.string.send_picture_cap), getResources().getDrawable(R.drawable.btn_take_a_photo), new PhotoSourceListener(this, c))
                    .addButton(getString(R.string.call_cap), getResources().getDrawable(R.drawable.btn_call), new CallContactClickListener(this, c))
                    .addButton(getString(R.string.assign_shuv_cap), getResources().getDrawable(R.drawable.btn_assign_shuv), new AssignContactRingtoneClickListener(this, c))
                    .addButton(getString(R.string.edit_add_profile_picture_cap), getResources().getDrawable(R.drawable.btn_contact_edit_add), new EditContactClickListener(this, c))
                    .addButton(getString(R.string.block_cap), getResources().getDrawable(R.drawable.btn_blocked_list), new BlockContactClickListener(this, c))
                    .setTitle(c.displayName().toUpperCase())
                    .show();
        }
    }

    /**
     * The mode setters are read by onCreateView and buildContactAdapter, so they must be called
     * before the view is created.
     */
    public void setMultiSelect(boolean b) {
        multiSelect = b;
    }

    public void setPickerMode(boolean b) {
        pickerMode = b;
    }

    public void setBlockedMode(boolean b) {
        blockedMode = b;
    }

    public void setAllowedNumbers(String[] nums) {
        allowedNumbers = nums;
    }

    public void setListener(ContactPickCallback listener) {
        this.listener = listener;
    }

    public void setPickerLabels(String[] labels) {
        pickerLabels = labels;
    }

    /**
     * Exact, case-insensitive comparison; a null list returns false.
     */
    public boolean isAllowedNumber(String number) {
        if (allowedNumbers != null) {
            for (int i = 0; i < allowedNumbers.length; i++) {
                if (allowedNumbers[i].equalsIgnoreCase(number)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pops the UserData step and then either uploads the profile picture with VoIP disabled,
     * keeping the result as accountInfo, or assigns a ringtone using the result as pendingInfo.
     */
    @Override
    public void onResult(JSONObject result) {
        getChildFragmentManager().popBackStack();
        if (profilePictureMode) {
            accountInfo = result;
            ShuvService.getInstance().setVoipDisabled(true);
            ShuvProgressDialog progress = new ShuvProgressDialog(getActivity());
            progress.setMessage(getString(R.string.please_wait));
            progress.show();
            new ContactsUploadImageTask(this, progress).execute();
        } else {
            pendingInfo = result;
            ShuvProgressDialog progress = new ShuvProgressDialog(getActivity());
            progress.setMessage(getString(R.string.please_wait));
            progress.show();
            new ContactsAssignRingtoneTask(this, progress).execute();
        }
    }

    @Override
    public void onPickerCancelled() {
        getChildFragmentManager().popBackStack();
        selectedContact = null;
    }

    /**
     * Uses only the first number and assumes a Phonebook row exists for it. The ImageHeader has
     * the form "prefix|m_fn|licensed|id", built from headerPrefix and the accountInfo stored by
     * onResult, so that must already be set; JSON failures are rethrown.
     */
    @Override
    public void onContactsPicked(String[] numbers) {
        getChildFragmentManager().popBackStack();
        ShuvService.getInstance().setVoipDisabled(true);
        UserDatabase db = UserDatabase.getInstance(getActivity());
        SQLiteDatabase writable = db.getWritableDatabase();
        Cursor cursor = writable.query("Phonebook", new String[] { "Name", "Surname" }, "No = ?", new String[] { numbers[0] }, null, null, null);
        cursor.moveToFirst();
        selectedContact = new Contact(this, 0, cursor.getString(0), cursor.getString(1), numbers[0], null, null, false, false);
        cursor.close();
        db.close();
        try {
            Intent intent = new Intent(getActivity(), ShuvService.class);
            intent.putExtra("VoiplessCall", true);
            intent.putExtra("No", selectedContact.number);
            intent.putExtra("ImageHeader", String.format("%s|%s|%d|%s", headerPrefix, accountInfo.getString("m_fn"), accountInfo.getInt("licensed"), accountInfo.getString("id")));
            getActivity().startService(intent);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
