/*
 * Shows a tabbed library of tones, plays short previews, and sends a tapped item either to a
 * result callback in picker mode or to a contact picker or action sheet for assigning it. Library
 * data sits in the static cachedResults, one JSON array per key of tabKeys, which loadData fills
 * through LibraryLoadTask and onResume drops after an hour; tabIndex picks the array, the paging
 * image and the back button. The recorder, manager and contact picker open as child fragments on
 * the child back stack, and BackStackListener shows the default content only when that stack is
 * empty. Preview state is set together in playPreview and cleared together in stopPlayback.
 * Callbacks that arrive while paused are held in needsRefresh and pendingResult until onResume.
 */
package com.torledex.shuv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;

public class UserData extends ShuvBaseFragment implements OnClickListener, AdapterView.OnItemClickListener, ContactPickCallback,  RecordCallback {

    private RadioButton libraryRadio;
    private Button managerButton;
    LinearLayout defaultContent;
    private Button recordButton;
    private Button cancelButton;
    RadioButton featuredRadio;
    RadioButton trendingRadio;
    RadioButton tonesRadio;
    RadioButton customRadio;
    RadioButton musicRadio;
    ImageButton backButton;
    TextView durationView;
    ImageView pagingImage;
    private LinearLayout listContainer;
    ListView list;
    ImageView listCopyImage;
    MediaPlayer player;
    ResultCallback callback;
    boolean loading;
    private String userName;
    private TextView titleView;
    private String pageTitle;
    EditText searchField;
    private BroadcastReceiver noticeReceiver;
    /**
     * Current tab, 0 to 8: it indexes tabKeys and pagingDrawables, 5 to 7 are drill-down levels
     * under tabs 3 and 4, and 8 makes the list read searchResults instead of the cache.
     */
    int tabIndex;
    /**
     * Last visibility BackStackListener gave defaultContent, reapplied in onCreateView so a
     * recreated view matches the back stack.
     */
    int contentVisibility;
    /**
     * Read in onCreateView to choose the header, and by tap handlers to return items through
     * callback instead of offering options.
     */
    boolean pickerMode;
    JSONArray searchResults;
    private boolean searchFlag;
    String categoryFilter;
    /**
     * Artist picked on tab 6; reset to empty whenever a tab 3 or 4 row is opened.
     */
    String artistFilter;
    private int dividerHeight;
    private String searchQuery;
    /**
     * Play icon of the row now previewing, null when nothing plays; its tag holds that row's index
     * in the tab's array.
     */
    ImageView playingButton;
    int playingTab;
    JSONObject currentTrack;
    JSONObject pendingItem;
    /**
     * True between onPause and onResume; decides whether recorder callbacks pop the back stack at
     * once or leave it to onResume.
     */
    private boolean paused;
    /**
     * Asks the next onResume to pop the child back stack and deliver pendingResult.
     */
    private boolean needsRefresh;
    private JSONObject pendingResult;
    Handler handler;
    Runnable searchRunnable;
    Runnable progressRunnable;
    public GestureDetector gestureDetector;
    /**
     * First visible row and its top offset on tab 3 or 4 when a row was opened, restored by
     * goBack; the Alt pair does the same for tab 6, so each level keeps its own spot.
     */
    private int savedPosition;
    private int savedTop;
    private int savedPositionAlt;
    private int savedTopAlt;
    /**
     * Static, so every instance shares the loaded library and it outlives view and fragment
     * recreation.
     */
    public static JSONObject cachedResults;
    public static int cachePage;
    /**
     * Time of the last fetch in seconds, checked by onResume against the one-hour expiry.
     */
    static int lastFetchTime;
    /**
     * Set when the genre array has one entry; the music tab is then hidden and swiping right stops
     * at tab 3.
     */
    boolean singleCategory;

    /**
     * One flag per library tab 0 to 7, static and so shared by all instances; tab 8 uses the
     * per-instance searchFlag, see getTabFlag.
     */
    private static boolean[] tabFlags = new boolean[8];
    /**
     * JSON keys of the cached arrays, indexed by tabIndex; tab 8 reads searchResults rather than
     * its key.
     */
    static final String[] tabKeys = new String[] { "featured", "popular", "recorded", "category", "genre", "sfx", "artist", "music",
        "search" };
    static final int[] itemIds = new int[] { R.id.item_1, R.id.item_2, R.id.item_3, R.id.item_4, R.id.item_5, R.id.item_6, R.id.item_7,
        R.id.item_8, R.id.item_9, R.id.item_10, R.id.item_11, R.id.item_12 };

    /**
     * Indicator image per tabIndex: drill-down tabs reuse their parent's image (5 repeats 3, while
     * 6 and 7 repeat 4) and search has its own.
     */
    private static final int[] pagingDrawables = { R.drawable.paging_01, R.drawable.paging_02, R.drawable.paging_03, R.drawable.paging_04,
        R.drawable.paging_05, R.drawable.paging_04, R.drawable.paging_05, R.drawable.paging_05, R.drawable.paging_00 };

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        // Registered once per fragment rather than per view, so back stack changes are tracked
        // across view recreation.
        getChildFragmentManager().addOnBackStackChangedListener(new BackStackListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        View view = inflater.inflate(R.layout.shuvs, container, false);

        defaultContent = (LinearLayout)view.findViewById(R.id.defaultContent);
        defaultContent.setVisibility(contentVisibility);

        Typeface shuvButtonFont = FontCache.getTypeface("futura.ttf", getActivity());

        // Picker mode swaps the normal header for a title and cancel button; managerButton and
        // libraryRadio are bound only outside picker mode, titleView and cancelButton only inside
        // it.
        if (pickerMode)
        {
            view.findViewById(R.id.topNormal).setVisibility(View.GONE);
            view.findViewById(R.id.bigTitle).setVisibility(View.GONE);
            view.findViewById(R.id.topPicker).setVisibility(View.VISIBLE);

            titleView = (TextView)view.findViewById(R.id.title);

            titleView.setText(pageTitle);
            titleView.setTypeface(shuvButtonFont);

            cancelButton = (Button)view.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(this);
        }
        else
        {
            managerButton = (RadioButton)view.findViewById(R.id.radioManager);
            managerButton.setOnClickListener(this);

            libraryRadio = (RadioButton)view.findViewById(R.id.radioLibrary);

            TextView bigTitle = (TextView)view.findViewById(R.id.bigTitle);
            bigTitle.setTypeface(shuvButtonFont);
        }

        searchField = (EditText)view.findViewById(R.id.tfSearch);
        searchField.setOnEditorActionListener(new SearchEditorActionListener(this));

        recordButton = (Button)view.findViewById(R.id.btnRecord);
        recordButton.setOnClickListener(this);

        featuredRadio = (RadioButton)view.findViewById(R.id.radioFeatured);
        featuredRadio.setOnClickListener(this);

        trendingRadio = (RadioButton)view.findViewById(R.id.radioTrending);
        trendingRadio.setOnClickListener(this);

        tonesRadio = (RadioButton)view.findViewById(R.id.radioTones);
        tonesRadio.setOnClickListener(this);

        customRadio = (RadioButton)view.findViewById(R.id.radioCustom);
        customRadio.setOnClickListener(this);

        musicRadio = (RadioButton)view.findViewById(R.id.radioMusic);
        musicRadio.setOnClickListener(this);

        backButton = (ImageButton)view.findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        listContainer = (LinearLayout)view.findViewById(R.id.listContainer);

        list = (ListView)view.findViewById(R.id.list);

        // Remembered so buildAdapter can restore the divider after the featured tab sets it to 0.
        dividerHeight = list.getDividerHeight();

        list.setOnItemClickListener(this);
        list.setOnScrollListener(new ScrollListener(this));

        pagingImage = (ImageView)view.findViewById(R.id.paging);
        // tabIndex can already be nonzero when the view is recreated, so the indicator and back
        // button follow it instead of defaulting to the first tab.
        pagingImage.setImageDrawable(getResources().getDrawable(pagingDrawables[tabIndex]));

        if (tabIndex == 5 || tabIndex == 6 || tabIndex == 7)
        {
            backButton.setVisibility(View.VISIBLE);
        }
        else
        {
            backButton.setVisibility(View.GONE);
        }

        listCopyImage = (ImageView)view.findViewById(R.id.listCopy);

        // Filters survive view recreation; only a null is replaced by the empty string.
        if (categoryFilter == null)
        {
            categoryFilter = "";
        }

        if (artistFilter == null)
        {
            artistFilter = "";
        }

        // Handler, runnables, gesture detector and receiver are built once and reused each time
        // the view is recreated.
        if (handler == null)
        {
            handler = new Handler();
        }

        if (searchRunnable == null)
        {
            searchRunnable = new StartSearchRunnable(this);
        }

        if (progressRunnable == null)
        {
            progressRunnable = new ProgressUpdateRunnable(this);
        }

        if (gestureDetector == null)
        {
            gestureDetector = new GestureDetector(getActivity(), new SwipeGestureListener(this), handler);
        }

        if (noticeReceiver == null)
        {
            noticeReceiver = new EventReceiver(this);
        }

        // Registered on every view creation and unregistered in onDestroyView, so it listens only
        // while the view exists, and only to senders holding ShuvService.NOTICE_PERMISSION.
        getActivity().registerReceiver(noticeReceiver, new IntentFilter("SHUV_SERV_NOT"), ShuvService.NOTICE_PERMISSION, null);

        SharedPreferences preferences = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // priorUser is null on first creation, so a refresh is flagged only when a later view
        // finds a different stored user, compared ignoring case; a user now missing also counts as
        // different.
        String priorUser = userName;
        userName = preferences.getString("user", null);

        // check to see if we need to reload data
        if (priorUser != null && !priorUser.equalsIgnoreCase(userName))
        {
            needsRefresh = true;
        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        getActivity().unregisterReceiver(noticeReceiver);

        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        paused = false;

        // Finishes what onUploaded and onCancelled left while paused: close the child fragment
        // first, then hand over any held result.
        if (needsRefresh)
        {
            needsRefresh = false;

            getChildFragmentManager().popBackStack();

            // check to see if we missed any callbacks

            if (pendingResult != null)
            {
                callback.onResult(pendingResult);
                pendingResult = null;
            }
        }

        // Both sides are in seconds, so 3600 is one hour; for example a fetch at 1000 s goes stale
        // once the clock passes 4600 s.
        if (System.currentTimeMillis() / 1000 - lastFetchTime > 3600)
        {
            // invalidate the library cache every hour

            cachedResults = null;
            cachePage = 0;
        }

        // see if the library needs to be reloaded

        if (!loading && cachedResults == null)
        {
            // load the library data now

            loadData();
        }
        else if (cachedResults != null)
        {
            // with only a single genre, hide the music tab

            try
            {
                // With exactly one entry under tabKeys[4], the music tab is dropped and tones
                // becomes the right end of the switch.
                if (cachedResults.getJSONArray(tabKeys[4]).length() == 1)
                {
                    singleCategory = true;

                    musicRadio.setVisibility(View.GONE);
                    tonesRadio.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_right));

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)pagingImage.getLayoutParams();

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager windowManager = (WindowManager)getActivity().getSystemService(Activity.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    display.getMetrics(displayMetrics);

                    // Converts dp to pixels using densityDpi over the default 160; at 320 dpi the
                    // factor is 2, so the width is (int)124.8, which is 124 px.
                    float scaleDensity = (float)displayMetrics.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT;
                    layoutParams.width = (int)(62.400000000000006 * scaleDensity);

                    pagingImage.setLayoutParams(layoutParams);
                    // With MATRIX scaling and an identity matrix, the indicator is drawn at its
                    // own size from the top-left and cut off at the narrower width instead of
                    // being squeezed.
                    pagingImage.setScaleType(ScaleType.MATRIX);

                    Matrix matrix = new Matrix();
                    pagingImage.setImageMatrix(matrix);
                }
            }
            catch (Exception e)
            {
                // A missing or malformed genre array ends here as an unchecked exception.
                throw new RuntimeException(e);
            }

            list.setAdapter(buildAdapter());
        }
    }

    @Override
    public void onPause()
    {
        paused = true;

        // The player is released on every pause, so previews never keep playing in the background.
        stopPlayback();

        super.onPause();
    }

    @Override
    public void onCompleted()
    {
        // In picker mode completion pops the parent fragment's child stack; otherwise it climbs
        // one drill-down level.
        if (pickerMode)
        {
            getParentFragment().getChildFragmentManager().popBackStack();
        }
        else
        {
            goBack();
        }
    }

    boolean getTabFlag(int index)
    {
        // Valid indexes are 0 to 8: 8 maps to the per-instance searchFlag and 0 to 7 to the shared
        // array, while any other index throws ArrayIndexOutOfBoundsException.
        return index == 8 ? searchFlag : tabFlags[index];
    }

    void setTabFlag(int index, boolean value)
    {
        if (index == 8)
        {
            searchFlag = value;
        }
        else
        {
            tabFlags[index] = value;
        }
    }

    final void loadData()
    {
        // Raised before the task starts, so onResume and refreshShuvs will not begin a second load
        // meanwhile.
        loading = true;

        ShuvProgressDialog dialog = new ShuvProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.please_wait));
        dialog.show();

        new LibraryLoadTask(this, dialog).execute();
    }

    /**
     * Drops the cached library so that it is fetched again: at once while the tab is showing,
     * otherwise by onResume when the tab comes back.
     */
    final void refreshShuvs()
    {
        cachedResults = null;
        cachePage = 0;

        if (isResumed() && !loading)
        {
            loadData();
        }
    }

    /**
     * Opens the shuv manager, where received shuvs are accepted.
     */
    final void showOptionsMenu()
    {
        openManager();
    }

    protected void animateForward()
    {
        // switch to the tab on the left

        if (tabIndex == 0 || tabIndex == 8)
        {
            return;
        }

        // The old list is snapshotted into listCopyImage before the tab changes, so the copy
        // slides out while the rebuilt list slides in.
        Bitmap listBitmap = captureListBitmap();
        listCopyImage.setImageBitmap(listBitmap);

        // Each tab goes to its left neighbour; drill-down tabs go left of their parent, so 5
        // (under 3) goes to 2 and 6 or 7 (under 4) go to 3.
        switch (tabIndex)
        {
        case 1:
            featuredRadio.setChecked(true);

            selectFeatured();

            break;
        case 2:
            trendingRadio.setChecked(true);

            selectTrending();

            break;
        case 5:
        case 3:
            customRadio.setChecked(true);

            selectCustom();

            break;
        case 6:
        case 7:
        case 4:
            tonesRadio.setChecked(true);

            selectTones();

            break;
        }

        Animation newInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        // setFillAfter keeps both views at their end positions once the animations finish.
        newInAnimation.setFillAfter(true);

        Animation slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
        slideAnimation.setFillAfter(true);
        slideAnimation.setAnimationListener(new SlideOutEndListener(this, listBitmap));

        listCopyImage.startAnimation(slideAnimation);
        list.startAnimation(newInAnimation);
    }

    protected void animateBackward()
    {
        // switch to the tab on the right

        if (!singleCategory && (tabIndex < 4 || tabIndex == 5) || singleCategory && (tabIndex < 3))
        {
            // Allowed moves are 0 to 1, 1 to 2, 2 to 3, and 3 or 5 to 4; with a single category
            // only tabs 0 to 2 may move, and tabs 4, 6, 7 and 8 never do.
            Bitmap listBitmap = captureListBitmap();
            listCopyImage.setImageBitmap(listBitmap);

            switch (tabIndex)
            {
            case 1:
                customRadio.setChecked(true);

                selectCustom();

                break;
            case 2:
                tonesRadio.setChecked(true);

                selectTones();

                break;
            case 0:
                trendingRadio.setChecked(true);

                selectTrending();

                break;
            case 5:
            case 3:
                musicRadio.setChecked(true);

                selectMusic();

                break;
            }

            Animation newInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            newInAnimation.setFillAfter(true);

            Animation slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            slideAnimation.setFillAfter(true);
            slideAnimation.setAnimationListener(new SlideInEndListener(this, listBitmap));

            listCopyImage.startAnimation(slideAnimation);
            list.startAnimation(newInAnimation);
        }
    }

    private Bitmap captureListBitmap()
    {
        // Draws the container at its current size; it must already be laid out, because a zero
        // width or height makes createBitmap throw.
        Bitmap listBitmap = Bitmap.createBitmap(listContainer.getWidth(), listContainer.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas listCanvas = new Canvas(listBitmap);

        // The scrollbar is off only while drawing, so the snapshot has none but the live list
        // keeps it.
        list.setVerticalScrollBarEnabled(false);

        listContainer.draw(listCanvas);

        list.setVerticalScrollBarEnabled(true);

        return listBitmap;
    }

    final void stopPlayback()
    {
        // player guards all preview state: playingButton, durationView and currentTrack are set
        // along with it in playPreview, so a second call does nothing.
        if (player != null)
        {
            int index = (Integer)playingButton.getTag();

            playingButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_play_feat));
            playingButton = null;

            // show the full duration again

            try
            {
                // A missing or non-numeric duration is swallowed and leaves the label as it is;
                // otherwise 125 s gives seconds 5 and minutes 2, shown as 2:05.
                int reportedDuration = currentTrack.getInt("duration");
                int seconds = reportedDuration % 60;
                int minutes = (reportedDuration - seconds) / 60;

                durationView.setText(String.format("%d:%02d", minutes, seconds));
            }
            catch (Exception e)
            {
            }

            durationView = null;
            currentTrack = null;
            playingTab = 0;

            // Nulling player after release is what turns later calls into no-ops.
            player.release();
            player = null;
        }
    }

    void playPreview(ImageView playIcon, TextView durationLabel)
    {
        // No preview starts while ShuvService reports a call.
        if (ShuvService.isInCall())
        {
            return;
        }

        // Kept before stopPlayback clears it: tapping the icon already playing only stops, so each
        // icon toggles between play and stop.
        ImageView playingItem = playingButton;

        stopPlayback();

        if (playIcon != playingItem)
        {
            JSONArray items;

            try
            {
                // Tab 8 previews come from searchResults and other tabs from their cached array;
                // the icon's tag is the item's index in that array.
                items = tabIndex == 8 ? searchResults : cachedResults.getJSONArray(tabKeys[tabIndex]);

                playingButton = playIcon;

                int index = (Integer)playingButton.getTag();

                playingButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_stop_feat));
                durationView = durationLabel;
                durationView.setText("0:00");
                currentTrack = items.getJSONObject(index);
                playingTab = tabIndex;

                // Stream location built from the track's m_fn field.
                String musicPath = String.format("http://music.tones.example/%s.mp3", currentTrack.getString("m_fn"));

                player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(musicPath);
                player.setVolume(1.0f, 1.0f);

                player.setOnPreparedListener(new PlaybackPreparedListener(this));
                player.setOnCompletionListener(new PlaybackCompletionListener(this));

                // First progress update is posted one second ahead; audio starts only when
                // prepareAsync completes and PlaybackPreparedListener calls start.
                handler.postDelayed(progressRunnable, 1000);

                // Prepares asynchronously, so this method returns before any sound plays.
                player.prepareAsync();
            }
            catch (Exception e)
            {
                // Any failure, such as a missing array, index or m_fn field, is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    final ListAdapter buildAdapter()
    {
        try
        {
            // Same source rule as playPreview: searchResults for tab 8, otherwise the cached array
            // under tabKeys[tabIndex].
            JSONArray items = tabIndex == 8 ? searchResults : cachedResults.getJSONArray(tabKeys[tabIndex]);

            if (tabIndex == 0) // the featured tab shows all its items in a single row
            {
                JSONArray shuvList = new JSONArray();

                // The whole array becomes one element, so the adapter sees a single row; five
                // featured items give a one-element array holding all five.
                shuvList.put(items);

                items = shuvList;
            }

            // set divider height

            if (tabIndex == 0)
            {
                // Featured's single row has no divider; every other tab gets back the height saved
                // in onCreateView.
                list.setDividerHeight(0);
            }
            else
            {
                list.setDividerHeight(dividerHeight);
            }

            return new ShuvAdapter(this, items);
        }
        catch (Exception ex)
        {
            // Any failure, such as cachedResults still null before the first load, yields a null
            // adapter, which leaves the list empty.
            return null;
        }
    }

    public void setPickerMode(boolean value)
    {
        pickerMode = value;
    }

    public void setCallback(ResultCallback callback)
    {
        // Gets picked items, cancellation and recorder results; it must be set before the picker's
        // cancel button is used, since notifyCallback calls it without a null check.
        this.callback = callback;
    }

    public void setPageTitle(String value)
    {
        pageTitle = value;
    }

    @Override
    public void onClick(View view)
    {
        // Views are matched by identity; the only other view given this listener is the picker's
        // cancel button, so the final branch reports cancellation.
        if (view == managerButton)
        {
            openManager();
        }
        else if (view == featuredRadio)
        {
            selectFeatured();
        }
        else if (view == trendingRadio)
        {
            selectTrending();
        }
        else if (view == tonesRadio)
        {
            selectTones();
        }
        else if (view == customRadio)
        {
            selectCustom();
        }
        else if (view == musicRadio)
        {
            selectMusic();
        }
        else if (view == recordButton)
        {
            openRecorder();
        }
        else if (view == backButton)
        {
            goBack();
        }
        else
        {
            // cancel or done

            notifyCallback();
        }
    }

    private void goBack()
    {
        // Tests run from 5 to 7 so one call climbs one level: 7 becomes 6 after the tab 6 test has
        // already passed, whereas testing 7 first would fall through to 4.
        if (tabIndex == 5)
        {
            // category drill down

            tabIndex = 3;
            refreshList();

            // refreshList runs first so the saved position applies to the rebuilt parent list.
            list.setSelectionFromTop(savedPosition, savedTop);
        }

        if (tabIndex == 6)
        {
            // genre

            tabIndex = 4;
            refreshList();

            list.setSelectionFromTop(savedPosition, savedTop);
        }

        if (tabIndex == 7)
        {
            // artist in genre

            tabIndex = 6;
            refreshList();

            // Tab 6 uses its own saved pair, since savedPosition still holds the tab 4 spot.
            list.setSelectionFromTop(savedPositionAlt, savedTopAlt);
        }
    }

    private void openRecorder()
    {
        // The preview is stopped before the recorder covers the list.
        stopPlayback();

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        RecordFragment recordFragment = (RecordFragment)Fragment.instantiate(getActivity(),
            RecordFragment.class.getName());

        recordFragment.setListener(this);

        transaction.add(R.id.childContainer, recordFragment, "child");
        // On the back stack, so popBackStack and BackStackListener treat the recorder as a child
        // screen.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void selectMusic()
    {
        // Tab setters only change tabIndex and leave the rebuilding to refreshList.
        tabIndex = 4;

        refreshList();
    }

    private void selectTones()
    {
        tabIndex = 3;

        refreshList();
    }

    private void selectCustom()
    {
        tabIndex = 2;

        refreshList();
    }

    private void selectTrending()
    {
        tabIndex = 1;

        refreshList();
    }

    private void selectFeatured()
    {
        tabIndex = 0;

        refreshList();
    }

    final void refreshList()
    {
        // Stopped first because the preview belongs to a row of the list about to be replaced.
        stopPlayback();

        // Switching tabs abandons any search, clearing both the stored query and the field.
        searchQuery = null;
        searchField.setText(null);

        // hide the onscreen keyboard if shown

        View focusView = getActivity().getWindow().getCurrentFocus();

        if (focusView != null)
        {
            InputMethodManager input = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            input.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

        // Tabs 5 to 8 skip this and keep whatever indicator was already showing.
        if (tabIndex <= 4)
        {
            // note that category and subcategory share the same paging indicator graphic

            pagingImage.setImageDrawable(getResources().getDrawable(pagingDrawables[tabIndex]));
        }

        if (tabIndex == 5 || tabIndex == 6 || tabIndex == 7)
        {
            backButton.setVisibility(View.VISIBLE);
        }
        else
        {
            backButton.setVisibility(View.GONE);
        }

        list.setAdapter(buildAdapter());
    }

    private void notifyCallback()
    {
        // Reached only from onClick's final branch, the picker's cancel button.
        callback.onPickerCancelled();
    }

    private void openManager()
    {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.add(R.id.childContainer, Fragment.instantiate(getActivity(), ShuvManagerFragment.class.getName()), "child");
        transaction.addToBackStack(null);
        transaction.commit();

        libraryRadio.setChecked(true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id)
    {
        // Featured taps are ignored here because that tab's single row holds all its items.
        if (tabIndex == 0)
        {
            return;
        }

        // if in one of the drill down libraries, then fetch new data and continue, rather than call it back

        JsonArrayAdapter adapter = (JsonArrayAdapter)list.getAdapter();
        JSONObject item = (JSONObject)adapter.getItem(position);

        // Tabs 3, 4 and 6 list filters: a tap descends one level (3 to 5, 4 to 6, 6 to 7) and
        // reloads, while every other tab treats the row as an item.
        if (tabIndex == 3 || tabIndex == 4 || tabIndex == 6)
        {
            try
            {
                switch (tabIndex)
                {
                case 3:
                    // Row 0 sets an empty filter instead of reading the item's field.
                    if (position > 0)
                    {
                        categoryFilter = item.getString("artist");
                    }
                    else
                    {
                        categoryFilter = "";
                    }

                    artistFilter = "";
                    tabIndex = 5;

                    // The parent's scroll spot is saved so goBack can return to it; with no
                    // visible child the offset is 0.
                    savedPosition = list.getFirstVisiblePosition();

                    View v2 = list.getChildAt(0);
                    savedTop = v2 != null ? v2.getTop() : 0;

                    break;
                case 4:
                    if (position > 0)
                    {
                        categoryFilter = item.getString("genre");
                    }
                    else
                    {
                        categoryFilter = "";
                    }

                    artistFilter = "";
                    tabIndex = 6;

                    savedPosition = list.getFirstVisiblePosition();

                    View v3 = list.getChildAt(0);
                    savedTop = v3 != null ? v3.getTop() : 0;

                    break;
                case 6:
                    artistFilter = item.getString("artist");
                    tabIndex = 7;

                    savedPositionAlt = list.getFirstVisiblePosition();

                    View v4 = list.getChildAt(0);
                    savedTopAlt = v4 != null ? v4.getTop() : 0;

                    break;
                }

                // The target tab's array in the shared cache is emptied before loadData runs.
                cachedResults.put(tabKeys[tabIndex], new JSONArray());

                loadData();
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        }
        else
        {
            if (pickerMode)
            {
                // Picker mode returns the item at once, skipping the subscription check and
                // contact steps.
                callback.onResult(item);
            }
            else
            {
                showItemOptions(item);
            }
        }
    }

    @Override
    public void onContactsPicked(String[] values)
    {
        // Closes the contact picker before the assignment starts.
        getChildFragmentManager().popBackStack();

        StringBuilder numbers = new StringBuilder();
        StringBuilder types = new StringBuilder();

        // Builds two parallel pipe-separated lists with every type 1: two contacts a and b give
        // "a|b" and "1|1", and an empty array gives two empty strings.
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
            {
                numbers.append("|");
                types.append("|");
            }

            numbers.append(values[i]);
            types.append(1);
        }

        ShuvProgressDialog dialog = new ShuvProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.please_wait));
        dialog.show();

        new LibraryAssignRingtoneTask(this, numbers, types, dialog).execute();
    }

    @Override
    public void onPickerCancelled()
    {
        getChildFragmentManager().popBackStack();
    }

    public void showItemOptions(JSONObject result)
    {
        boolean licensed;

        try
        {
            // Every item needs a numeric licensed field; a missing one throws unchecked.
            licensed = result.getInt("licensed") == 1;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }

        // Licensed items stop here unless the hosting activity, which must be a Container, passes
        // checkSubscription(false).
        if (licensed && !((Container)getActivity()).checkSubscription(false))
        {
            return;
        }

        // Kept on the fragment because the action sheet listeners and contact picker receive only
        // this fragment, not the item.
        pendingItem = result;

        // Tab 2, key recorded, offers assign and delete in an action sheet; other tabs go straight
        // to a multi-select contact picker.
        if (tabIndex == 2)
        {
            IconActionSheetDialog actionSheetDialog = new IconActionSheetDialog(getActivity());

            actionSheetDialog.addButton(getString(R.string.assign_shuv_cap),
                getResources().getDrawable(R.drawable.btn_assign_shuv), new ShareClickListener(this)).addButton(getString(R.string.delete_cap),
                getResources().getDrawable(R.drawable.btn_delete), new DeleteClickListener(this)).show();
        }
        else
        {
            try
            {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

                ContactsFragment contactPickerFragment = (ContactsFragment)Fragment.instantiate(getActivity(),
                    ContactsFragment.class.getName());

                contactPickerFragment.setMultiSelect(true);
                contactPickerFragment.setPickerMode(true);
                contactPickerFragment.setListener(this);

                // Four labels for the picker: a blank one, the title, the artist, and the title
                // inserted into contact_picker_title4.
                String[] labels = new String[] { "", result.getString("title"), result.getString("artist"),
                    String.format(getString(R.string.contact_picker_title4), result.getString("title")) };

                contactPickerFragment.setPickerLabels(labels);

                transaction.add(R.id.childContainer, contactPickerFragment, "child");
                transaction.addToBackStack(null);
                transaction.commit();
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        }
    }

    public void closeFragment()
    {
    }

    @Override
    public void onUploaded(JSONObject result)
    {
        // While paused, popping waits for onResume through needsRefresh, and the result is held
        // only when a callback exists to receive it.
        if (!paused)
        {
            getChildFragmentManager().popBackStack();

            if (callback != null)
            {
                callback.onResult(result);
            }
        }
        else
        {
            needsRefresh = true;

            if (callback != null)
            {
                pendingResult = result;
            }
        }
    }

    @Override
    public void onCancelled()
    {
        // Same deferral as onUploaded, but with no result to hold.
        if (!paused)
        {
            getChildFragmentManager().popBackStack();
        }
        else
        {
            // still need to pop fragments from the stack

            needsRefresh = true;
        }
    }

    // prepend an empty item

    JSONArray prependEmptyItem(JSONArray items) throws JSONException
    {
        // Builds a new array instead of changing items: an empty object at index 0, then each
        // element in order, so [a, b] gives [{}, a, b].
        JSONArray result = new JSONArray();

        JSONObject emptyItem = new JSONObject();
        result.put(emptyItem);

        for (int i = 0; i < items.length(); i++)
        {
            result.put(items.get(i));
        }

        return result;
    }
}
