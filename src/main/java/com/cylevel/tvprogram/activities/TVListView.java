/*
 * Shows the TV programme list for one channel, or for several channels passed in one intent extra
 * joined by SPLITTER, one day at a time, with a date spinner in the action bar. onCreate resolves
 * the channels from Database, then retrieveProgrammes runs a ProgramDownloader whose finished
 * callback passes a cursor to DisplayProgram, which builds a ProgrammeCursorAdapter and sets it
 * either directly or through a slide animation. Swipes change the spinner selection, and the
 * spinner listener does the reloading. currentDay is the shared state that callbacks check so that
 * stale downloads are dropped. Search and the genre filter dialog skip the downloader and query
 * Database directly, and both share genreFilter.
 */
package com.cylevel.tvprogram.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.Channel;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.ProgramDownloader;
import com.cylevel.tvprogram.ProgrammeNotifications;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.SlideEffect;
import com.cylevel.tvprogram.TVEntry;
import com.cylevel.tvprogram.adapters.ProgrammeCursorAdapter;
import com.cylevel.tvprogram.listeners.DownloadFinishedListener;
import com.cylevel.tvprogram.listeners.DownloadProgressListener;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.TypefaceSpan;
import com.cylevel.tvprogram.util.Util;
import com.github.amlcurran.showcaseview.ShowcaseView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activita pre 'normal' list view - list sa vsetkymi relacami + mozno vyfiltrovat podla zanroui.
 */
public class TVListView extends BaseAdActivity {

    private final static String LOG_TAG = "Tiviko";
    private static final int MENU_FORCE_REFRESH = 0;
    private static final int MENU_SEARCH = Menu.FIRST;
    private static final int MENU_GENRE = Menu.FIRST + 1;
    private static final int MENU_FILTER_GENRE = Menu.FIRST + 12;
    private static final int QUICK_NOTIFICATION = 0;
    private static final int QUICK_CSFD = Menu.FIRST + 1;
    private static final int QUICK_IMDB = Menu.FIRST + 2;
    private static final int QUICK_LINK_YOUTUBE = Menu.FIRST + 3;
    private static final int QUICK_LINK_FACEBOOK = Menu.FIRST + 4;
    private static final int QUICK_LINK_WEB = Menu.FIRST + 5;
    private static final int QUICK_CALENDAR = Menu.FIRST + 6;
    private static final int QUICK_SHARE_FACEBOOK = Menu.FIRST + 7;
    private static final int QUICK_SHARE_OTHER = Menu.FIRST + 8;
    private static final int CONTEXT_MENU_NOTIFICATION = Menu.FIRST;
    private static final int CONTEXT_MENU_CSFD = 0;
    private static final int CONTEXT_MENU_IMDB = Menu.FIRST + 1;
    private static final int ACTIVITY_GENRE = 1;
    private static final int ACTIVITY_FILTERGENRE = 2;
    /**
     * Fling limits used in onFling, in MotionEvent pixels: horizontal travel must exceed 120,
     * vertical drift must stay within 250, and horizontal speed must exceed 200 per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Separator between channel ids in the "idkanalu" extra. String.split reads it as a regular
     * expression, but none of its characters are special.
     */
    public static final String SPLITTER = "#_#b";
    public static final String INTENT_CURRENTPROGRAMID = "intent_current_programid";
    public static final String INTENT_CURRENTDAY = "intent_current_day";
    /**
     * Read back with getStringExtra and parsed with Long.parseLong, so senders must put it as a
     * numeric string.
     */
    public static final String INTENT_ENTRY_TIME = "intent_current_entryTime";
    /**
     * Genre ids chosen in the filter dialog. They are passed to every programme query, both the
     * downloader cursor and the search cursor, so a filter set during search also applies to later
     * day loads.
     */
    private ArrayList<Integer> genreFilter = new ArrayList<Integer>();
    /**
     * Selected day offset: 0 is today and 1..6 are the following days. It equals the spinner
     * position built by FillSpinner.
     */
    private int currentDay = 0;
    /**
     * When the intent supplies a timestamp, every finished download scrolls to that time with no
     * slide animation, instead of scrolling to the running show.
     */
    private Long currentEntryTime = null;
    /**
     * Day labels: index 0 is the "today" label, and indexes 1..7 are read by Calendar.DAY_OF_WEEK,
     * where Sunday is 1 and Saturday is 7. That is why Sunday follows the today entry.
     */
    private String[] dni;
    private Spinner spinner;
    /**
     * Channel of the first id in the extra. It supplies the single-channel logo and title, and it
     * guards manual refreshes.
     */
    private Channel currentChannel;
    private ListView lv;
    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    private ProgrammeCursorAdapter programCursorAdapter = null;
    /**
     * Checked before a manual refresh. The download finished callback sets it to false.
     */
    private boolean loading = false;
    private RelativeLayout progressLayout;
    private ProgressBar progressHorizontal;
    private RelativeLayout searchLayout;
    private TextView mText;
    private ImageView mLogo;
    private ImageButton cancelButton;
    private EditText searchText;
    /**
     * True while the search bar is shown. The back key and flings check it.
     */
    private boolean searching = false;
    /**
     * Today with hour and minute set to 0, while seconds and milliseconds keep their current
     * values. Used as the start time for search queries.
     */
    private Date dnesRano;
    /**
     * When true, the next spinner change of day is swallowed once, and then the flag resets.
     */
    private boolean ignoreFirstSpinnerEvent = false;
    private Database database;
    /**
     * Starts as an empty list, so a missing extra leads to the empty-result branch in onCreate.
     * onPause finishes the activity when it is null.
     */
    private ArrayList<Channel> currentChannels = new ArrayList<Channel>();
    /**
     * Dialog positions (0..7) checked while the genre filter dialog is open. It is rebuilt every
     * time CreateGenreDialog runs.
     */
    protected ArrayList<Integer> mSelectedItems;
    protected ShowcaseView currentShowcaseView = null;

    /**
     * Builds the custom action bar and the views, resolves the channels, starts the first load,
     * and then wires the click, search and gesture listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_list);

        Util.SetTitle(this, getTitle().toString());
        ThemeSupport.SetBackgroundColor(findViewById(R.id.rootView), ThemeSupport.GetBackgroundColor());
        ThemeSupport.SetActionBar(this, getActionBar());
        getActionBar().setDisplayHomeAsUpEnabled(true);

        progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);

        lv = (ListView) this.findViewById(R.id.list);
        lv.setDivider(getResources().getDrawable(R.drawable.divider_bg));
        lv.setDividerHeight(1);
        progressHorizontal = (ProgressBar) findViewById(R.id.progressHorizontalBar);
        searchLayout = (RelativeLayout) findViewById(R.id.searchLayout);
        cancelButton = (ImageButton) findViewById(R.id.cancelSearchButton);
        searchText = (EditText) findViewById(R.id.entrySearch);
        // The spinner is created in code and added to the inflated tab bar layout, which becomes
        // the action bar's custom view.
        this.spinner = new Spinner(this);

        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout tabBarLayout = (RelativeLayout) inflater.inflate(
                R.layout.abs__action_bar_tab_bar_view, null);

        RelativeLayout.LayoutParams paramsSpinner = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Converts 15 dp to pixels for the spinner's side margins. For example, at display density
        // 2.0 this gives 30 px.
        int marginInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics());
        int padding = getResources().getDimensionPixelSize(R.dimen.spinner_padding_vert);

        paramsSpinner.setMargins(marginInPixels, padding, marginInPixels, padding);

        paramsSpinner.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        spinner.setLayoutParams(paramsSpinner);
        tabBarLayout.addView(spinner, paramsSpinner);

        getActionBar().setCustomView(tabBarLayout, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setIcon(R.drawable.tiviko_actionbar);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME);

        mLogo = (ImageView) tabBarLayout.findViewById(R.id.imageView1);
        ThemeSupport.SetActionBarBadge(this, mLogo);
        mText = (TextView) tabBarLayout.findViewById(R.id.title_text);


        dni = new String[]{
                getString(R.string.TVGUIDE_Today),
                getString(R.string.TVGUIDE_Sun),
                getString(R.string.TVGUIDE_Mon),
                getString(R.string.TVGUIDE_Tue),
                getString(R.string.TVGUIDE_Wed),
                getString(R.string.TVGUIDE_Thr),
                getString(R.string.TVGUIDE_Fri),
                getString(R.string.TVGUIDE_Sat)
        };

        String[] channelIds = null;
        // Without the extra, the error dialog is shown and channelIds stays null. currentChannels
        // then stays empty, and the code below shows the no-results warning until the user presses
        // OK, which finishes the activity.
        String channelExtra = this.getIntent().getStringExtra("idkanalu");
        if (channelExtra != null) {
            channelIds = channelExtra.split(SPLITTER);
        } else {
            ShowErrorShortcutDialog();
        }
        currentDay = this.getIntent().getIntExtra(INTENT_CURRENTDAY, 0);
        if (getIntent().hasExtra(INTENT_ENTRY_TIME)) {
            // parseLong throws NumberFormatException on a non-numeric value. No handler is shown
            // here.
            currentEntryTime = Long.parseLong(getIntent().getStringExtra(INTENT_ENTRY_TIME));
        }

        // A failure while resolving channels shows the fetch error and returns early. The click,
        // search and gesture listeners below are then never attached.
        try {
            database = Database.getInstance();
            if (channelIds != null) {
                currentChannel = database.getChannel(channelIds[0]);
                currentChannels = database.getChannels(channelIds);
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, e.getStackTrace().toString());
            DisplayErrorFetchingData(false);
            return;
        }
        if (currentChannels == null || currentChannels.isEmpty()) {
            DisplayErrorFetchingData(true);
        } else {
            Bundle data = new Bundle();
            // One channel is tracked with its title as a dimension. Several channels are tracked
            // under the "Right Now" label with an empty bundle.
            if (currentChannels.size() == 1) {
                data.putString(App.TRACKING_DIMENSION_CHANNEL, currentChannels.get(0).getTitle());
                App.GetInstance().StartTrackingWithData("Regular list view", data);
            } else {
                App.GetInstance().StartTrackingWithData("Regular list view - Right Now", data);
            }
            SetLogoAndTitle(currentChannels);

            // Loading starts before the spinner gets its adapter. When the spinner then reports
            // the currentDay position, that position already equals currentDay, so the listener
            // does not load a second time.
            retrieveProgrammes(currentChannels, currentDay, false, SlideEffect.none);
            FillSpinner();
            if (currentDay > 0)
                spinner.setSelection(currentDay);
        }
        nm = new ProgrammeNotifications(getApplicationContext());

        lv.setOnItemClickListener(listItemClickListener);
        ImageView warning = (ImageView) findViewById(R.id.warningImage);
        // Tapping the warning icon retries the current day with a forced requery, but only when a
        // channel was resolved and no load is flagged.
        warning.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentChannel != null && !loading)
                    retrieveProgrammes(currentChannels, currentDay, true, SlideEffect.none);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSearch();
            }
        });
        searchText.addTextChangedListener(watcher);

        // Zeroes only the hour and minute, so the search start time is today at the current second
        // within minute zero.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        dnesRano = cal.getTime();
        gestureDetector = new GestureDetector(new MyGestureDetector());
        // MyGestureDetector.onFling always returns false, and the other callbacks keep
        // SimpleOnGestureListener's false defaults. So this listener returns false and the list
        // still scrolls and takes clicks normally, while flings are still detected.
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        };
        lv.setOnTouchListener(gestureListener);
        setWindowContentOverlayCompat();
    }

    /**
     * Item ids are MENU_FORCE_REFRESH 0, MENU_SEARCH 1, MENU_GENRE 2 and MENU_FILTER_GENRE 13.
     * They must stay distinct because onOptionsItemSelected switches on them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.TVGUIDE_Search).setIcon(
                android.R.drawable.ic_menu_search);
        menu.add(Menu.NONE, MENU_GENRE, Menu.NONE, R.string.TVGUIDE_Genre).setIcon(
                R.drawable.ic_menu_star);
        menu.add(Menu.NONE, MENU_FILTER_GENRE, Menu.NONE, R.string.MENU_FILTER_GENRE).setIcon(
                R.drawable.ic_menu_star);
        menu.add(Menu.NONE, MENU_FORCE_REFRESH, Menu.NONE, R.string.TVGUIDE_RefreshData).setIcon(
                android.R.drawable.ic_menu_rotate);
        return true;
    }

    /**
     * Opens the detail screen for the tapped row, with the entry id passed as a string. A row with
     * no TVEntry shows a toast instead. The listener is detached during flings and slide
     * animations and attached again afterwards.
     */
    AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
            TVEntry entry = programCursorAdapter.getTVEntry(position);
            if (entry == null) {
                Toast.makeText(TVListView.this,
                        TVListView.this.getString(R.string.MISC_EntryMissing), Toast.LENGTH_LONG).show();
                return;
            }
            Intent myIntent = new Intent(TVListView.this, DetailActivity.class);
            myIntent.putExtra("entryId", entry.getId().toString());
            startActivity(myIntent);
        }
    };

    /**
     * Non-cancelable dialog shown when no channel extra arrived. Its only way out is OK, which
     * finishes the activity.
     */
    private void ShowErrorShortcutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.TVGUIDE_ErrorLoading)).setCancelable(false)
                .setTitle(getString(R.string.SYSTEM_Error)).setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                TVListView.this.finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Finishes the activity when no channel list was resolved. Either way it pauses normally.
     */
    @Override
    protected void onPause() {
        if (currentChannels == null) {
            finish();
        }
        super.onPause();
    }

    /**
     * Leaves search mode by hiding the keyboard, restoring the spinner and reloading the current
     * day without forcing a requery.
     */
    private void cancelSearch() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.entrySearch).getWindowToken(), 0);
        // searching is cleared before the text is emptied. The watcher returns early on empty
        // text, so clearing the field does not start another search.
        this.searching = false;
        this.searchText.setText("");
        this.spinner.setEnabled(true);
        this.spinner.setVisibility(View.VISIBLE);
        lv.requestFocus();
        this.searchLayout.setVisibility(View.GONE);
        retrieveProgrammes(currentChannels, currentDay, false, SlideEffect.none);
    }

    /**
     * Every keystroke runs a database search over all current channels, starting at dnesRano and
     * using genreFilter. Empty text is ignored, so deleting the query keeps the last results until
     * cancelSearch reloads the day.
     */
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (database == null || searchText.getText().length() <= 0)
                return;
            Cursor cursor = database.getProgrammeCursorSearch(currentChannels, dnesRano,
                    searchText.getText().toString(), genreFilter);
            startManagingCursor(cursor);

            DisplayProgram(cursor, false, true, SlideEffect.none, null);
        }
    };

    /**
     * Activity-level touch handling, so that flings outside the list also reach the detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * While searching, Back closes the search bar instead of leaving the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && this.searching) {
            cancelSearch();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Turns horizontal flings into day changes by moving the spinner selection. The spinner
     * listener then loads the day with a slide effect.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Flings are ignored while search results are shown, so the day cannot change
                // under them.
                if (searching) {
                    return false;
                }
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                // Right-to-left swipe means the next day. Example: a start x of 400 and an end x
                // of 200 gives a travel of 200, which is more than 120. With a speed above 200 per
                // second the spinner moves from position 2 to 3.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    // den dopredu
                    lv.setOnItemClickListener(null);
                    int selectedPos = spinner.getSelectedItemPosition();
                    selectedPos += 1;

                    // Position 6 is the last day. 7 fails the count check, so swiping past the
                    // last day does nothing.
                    if (spinner.getSelectedItemPosition() != selectedPos) {
                        if (selectedPos < spinner.getCount()) {
                            spinner.setSelection(selectedPos);
                        }
                    }
                    lv.setOnItemClickListener(listItemClickListener);

                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // den spat
                    lv.setOnItemClickListener(null);
                    int selectedPos = spinner.getSelectedItemPosition();

                    selectedPos -= 1;

                    // Going back from today gives -1, which is rejected, so position 0 stays
                    // selected.
                    if (selectedPos >= 0) {
                        spinner.setSelection(selectedPos);
                    }
                    lv.setOnItemClickListener(listItemClickListener);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error pri fling", e);
            }
            return false;
        }
    }

    /**
     * Requeries the current cursor so that the rows reflect changes made while the activity was in
     * the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (programCursorAdapter != null)
            programCursorAdapter.requery();
    }

    /**
     * Builds seven labels: position 0 is the today label plus the date, and positions 1..6 use the
     * weekday label of each following date. Example: if today is Friday, position 1 reads dni[7]
     * (Saturday) and position 2 reads dni[1] (Sunday).
     */
    private void FillSpinner() {
        List<String> list = new ArrayList<String>();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.");

        Calendar cal = Calendar.getInstance();

        String date = dni[0] + " " + sdf.format(cal.getTime());
        list.add(date);

        for (int i = 1; i <= 6; i++) {
            // Adding to DAY_OF_WEEK moves the whole date forward one day, so month and year change
            // as well.
            cal.add(Calendar.DAY_OF_WEEK, 1);
            date = dni[cal.get(Calendar.DAY_OF_WEEK)];
            date = date + " " + sdf.format(cal.getTime());
            list.add(date);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(TVListView.this,
                R.layout.custom_spinner_item, list) {
            // Closed-spinner label: size 16, white, and the theme font when one is chosen.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row).setTextSize(16);
                String fontPicked = ThemeSupport.GetFont();
                if (fontPicked != null)
                    ((TextView) row).setTypeface(TypefaceSpan
                            .CreateTypeface(TVListView.this, fontPicked));
                ((TextView) row).setTextColor(Color.WHITE);

                return row;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View row = super.getDropDownView(position, convertView, parent);
                ((TextView) row).setTextColor(Color.WHITE);
                String fontPicked = ThemeSupport.GetFont();
                if (fontPicked != null)
                    ((TextView) row).setTypeface(TypefaceSpan
                            .CreateTypeface(TVListView.this, fontPicked));
                return row;
            }
        };
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);
        spinner.setBackgroundResource(R.drawable.spinner_bg);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(spinnerClicked);
    }

    /**
     * Loads the chosen day when it differs from currentDay. Going back slides left and going
     * forward slides right. Example: currentDay 2 and position 1 give slideLeft, so the list
     * slides out to the right and the new day comes in from the left.
     */
    AdapterView.OnItemSelectedListener spinnerClicked = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position != currentDay) {
                if (!ignoreFirstSpinnerEvent) {
                    boolean backwards = position < currentDay;
                    currentDay = position;
                    retrieveProgrammes(currentChannels, currentDay, false, backwards ? SlideEffect.slideLeft : SlideEffect.slideRight);
                } else {
                    ignoreFirstSpinnerEvent = false;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView parent) {
        }
    };

    /**
     * Two-stage slide: the old list slides out over 300 ms, then the slide-in starts. The new
     * adapter is set only when the slide-in begins, so the old rows are the ones that leave.
     */
    private void AnimateListView(final ListView listview,
                                 final ProgrammeCursorAdapter adapter, final boolean leftToRight, final boolean scrollToGreen) {
        Animation slideOut = AnimationUtils.loadAnimation(this,
                leftToRight ? R.anim.slide_out_left : android.R.anim.slide_out_right);
        slideOut.setDuration(300);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Scrolling runs only after the slide-in ends, because setting the selection
                // mid-animation would be shown on a moving list.
                final Runnable scroll = new Runnable() {

                    @Override
                    public void run() {
                        scrollToGreen();
                    }
                };
                Animation anim = AnimationUtils.loadAnimation(TVListView.this, leftToRight ? R.anim.slide_in_right
                        : android.R.anim.slide_in_left);
                anim.setDuration(300);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                        HandleAdapterSet(listview, adapter);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        if (scrollToGreen) {
                            TVListView.this.runOnUiThread(scroll);
                        }
                        // Re-enables row clicks that the fling handler detached, then toasts the
                        // label of the now-current day.
                        lv.setOnItemClickListener(listItemClickListener); // ziskat
                        // kliknutie
                        Toast.makeText(TVListView.this,
                                (String) TVListView.this.spinner.getItemAtPosition(currentDay),
                                Toast.LENGTH_SHORT).show();
                    }
                });
                listview.startAnimation(anim);
            }
        });
        listview.startAnimation(slideOut);
    }

    /**
     * Several channels get the favourites title, a star icon, a hidden logo and fast scrolling.
     * One channel gets its icon file as the logo, and its title text is hidden on small and normal
     * screens.
     */
    private void SetLogoAndTitle(ArrayList<Channel> listOfChannels) {
        if (listOfChannels == null || listOfChannels.size() != 1) {
            getActionBar().setTitle(R.string.TVGUIDE_FavouriteStations);
            getActionBar().setIcon(android.R.drawable.btn_star_big_on);
            mLogo.setVisibility(View.GONE);
            lv.setFastScrollEnabled(true);
        } else {
            mLogo.setImageDrawable(Drawable.createFromPath(currentChannel.getIconFile(this)));
            if ((getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL ||
                    (getResources().getConfiguration().screenLayout &
                            Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                mText.setVisibility(View.GONE);
            }
            mText.setText(currentChannel.getTitle());
        }
    }

    /**
     * Starts a download for the given channels and day, and shows the result when it finishes.
     * dataForDay captures currentDay at call time, and callers here always pass currentDay as day.
     */
    private void retrieveProgrammes(final ArrayList<Channel> channels, final int day,
                                    boolean forceRequery, final SlideEffect slideEffect) {
        final int dataForDay = currentDay;
        loading = true;
        final ProgramDownloader downloader = new ProgramDownloader(database);
        downloader.setFinishedListener(new DownloadFinishedListener() {
            @Override
            public void onFinished(boolean updateErrors) {
                // If the user changed day while the download ran, the result is dropped so a stale
                // day never replaces the newer one.
                if (dataForDay != currentDay || !channels.containsAll(channels)) {
                    return;
                }
                // Download errors are shown only for a single channel. With several channels,
                // whatever data the cursor has is still displayed.
                if (updateErrors && channels.size() == 1) {
                    DisplayErrorFetchingData(false);
                } else
                    DisplayProgram(
                            downloader.getProgrammeCursor(channels, day, genreFilter), day == 0, false,
                            currentEntryTime != null ? SlideEffect.none : slideEffect,
                            currentEntryTime);
                loading = false;
            }
        });
        downloader.setProgressListener(new DownloadProgressListener() {

            @Override
            public void onProgress(int progress, int total) {
                if (progressLayout.getVisibility() != View.VISIBLE) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
                // A single-item download shows only the progress layout, without the determinate
                // bar.
                if (total > 1) {
                    progressHorizontal.setVisibility(View.VISIBLE);
                    progressHorizontal.setMax(total);
                    progressHorizontal.setProgress(progressHorizontal.getProgress() + 1);
                }
            }
        });

        downloader.retrieveProgrammes(channels, dataForDay, forceRequery);
    }

    /**
     * Single place where an adapter is attached to the list, used both directly and at the start
     * of the slide-in.
     */
    private void HandleAdapterSet(ListView listView, SimpleCursorAdapter adapter) {
        listView.setAdapter(adapter);
    }

    /**
     * Wraps the cursor in a new ProgrammeCursorAdapter that also receives the channels' running
     * programmes. It then attaches the adapter at once or with a slide, updates the empty screen,
     * and hides the warnings and progress. A null cursor shows the fetch error instead.
     */
    private void DisplayProgram(Cursor cursor, boolean scrollToGreen, boolean isSearch,
                                SlideEffect animate, Long entryToScrollTo) {
        final ImageView warningImage = (ImageView) findViewById(R.id.warningImage);
        final TextView warningText = (TextView) findViewById(R.id.warningText);
        if (cursor != null) {
            startManagingCursor(cursor);
            // Positions the cursor on its first row before the adapter reads it.
            cursor.moveToFirst();
            programCursorAdapter = new ProgrammeCursorAdapter(
                    this, R.layout.row, cursor, new String[]{}, new int[]{}, currentChannels, isSearch, database.getRunningProgrammes(currentChannels));

            if (animate == SlideEffect.none) {
                HandleAdapterSet(lv, programCursorAdapter);
                // A requested timestamp takes priority over scrolling to the running show.
                if (entryToScrollTo != null) {
                    scrollToTime(entryToScrollTo);
                } else if (scrollToGreen) {
                    scrollToGreen();
                }
                programCursorAdapter.notifyDataSetChanged();
            } else if (animate == SlideEffect.slideLeft) {
                AnimateListView(lv, programCursorAdapter, false, scrollToGreen);
            } else {
                AnimateListView(lv, programCursorAdapter, true, scrollToGreen);
            }
            LinearLayout emptyScreen = (LinearLayout) findViewById(R.id.program_list_empty);
            // The empty screen appears only for day loads. A search with no hits just shows an
            // empty list.
            if (cursor.getCount() == 0 && !isSearch) {
                emptyScreen.setVisibility(View.VISIBLE);
            } else {
                emptyScreen.setVisibility(View.INVISIBLE);
            }
            warningImage.setVisibility(View.INVISIBLE);
            warningText.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.INVISIBLE);
            if (progressHorizontal != null)
                progressHorizontal.setProgress(0);
        } else
            DisplayErrorFetchingData(false);
    }

    /**
     * Selects the row before the first row the adapter marks as blue or green, so one earlier show
     * stays visible. Example: position 5 selects 4, and positions 1 and 0 are selected as they
     * are. A result of -1 leaves the scroll unchanged.
     */
    private void scrollToGreen() {
        int greenPosition = programCursorAdapter.getFirstBlueOrGreenPosition();
        if (greenPosition > -1) {
            lv.setSelection(greenPosition - (greenPosition > 1 ? 1 : 0));
        }
    }

    /**
     * Same one-row offset as scrollToGreen, applied to the row the adapter finds for the
     * timestamp.
     */
    private void scrollToTime(Long timestamp) {
        int timePosition = programCursorAdapter.getTimePosition(timestamp);
        if (timePosition > -1) {
            lv.setSelection(timePosition - (timePosition > 1 ? 1 : 0));
        }
    }

    /**
     * Shows the warning icon and text, either the no-results message or the fetch error, and hides
     * both progress bars. The warning icon's click listener lets the user retry.
     */
    private void DisplayErrorFetchingData(boolean emptyMessage) {
        ImageView warningImage = (ImageView) findViewById(R.id.warningImage);
        TextView warningText = (TextView) findViewById(R.id.warningText);
        ProgressBar progressInfinite = (ProgressBar) findViewById(R.id.progressBar);
        ProgressBar progressHorizontal = (ProgressBar) findViewById(R.id.progressHorizontalBar);
        if (emptyMessage) {
            warningText.setText(getString(R.string.SEARCH_NoResults));
        } else {
            warningText.setText(getString(R.string.TVGUIDE_ErrorFetchingData));
        }
        progressHorizontal.setVisibility(View.INVISIBLE);
        progressInfinite.setVisibility(View.INVISIBLE);
        warningImage.setVisibility(View.VISIBLE);
        warningText.setVisibility(View.VISIBLE);
    }

    /**
     * Hardware or system search opens the inline search bar and reports the request as handled.
     */
    @Override
    public boolean onSearchRequested() {
        startSearch();
        return true;
    }

    /**
     * Shows the search bar and hides the day spinner. The keyboard is requested 200 ms later,
     * after the focus change has taken effect, and any failure there is ignored.
     */
    private void startSearch() {
        if (!searching) {
            searching = true;
            this.searchLayout.setVisibility(View.VISIBLE);
            this.spinner.setEnabled(false);
            this.spinner.setVisibility(View.INVISIBLE);

            this.searchText.requestFocus();

            this.searchText.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchText, 0);
                    } catch (Exception ex) {
                    }
                }
            }, 200);
        }
    }

    /**
     * Refresh forces a requery of the current day. The genre item opens GenreActivity for a
     * result, the filter item opens the multi-choice dialog, and home finishes the activity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FORCE_REFRESH: {
                App.GetInstance().TrackEvent("regular-list-view", "menu", "update", null);
                if (currentChannel != null && !loading)
                    retrieveProgrammes(currentChannels, currentDay, true, SlideEffect.none);
                return true;
            }
            case MENU_SEARCH: {
                App.GetInstance().TrackEvent("regular-list-view", "menu", "search", null);
                startSearch();
                // Search returns false, unlike the other handled items.
                return false;
            }
            case MENU_GENRE: {
                App.GetInstance().TrackEvent("regular-list-view", "menu", "genres", null);
                Intent i = new Intent(this, GenreActivity.class);
                startActivityForResult(i, ACTIVITY_GENRE);
                return true;
            }
            case MENU_FILTER_GENRE: {
                App.GetInstance().TrackEvent("regular-list-view", "menu", "genres-filtres", null);
                AlertDialog alert = (AlertDialog) CreateGenreDialog();
                alert.show();
                return true;
            }
            case android.R.id.home: {
                this.finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the genre filter dialog. Each checkbox position maps to a fixed genre id: 0→3, 1→4,
     * 2→1, 3→9, 4→2, 5→7, 6→5 and 7→8. The same pairs are used again in the OK handler, so both
     * tables must change together.
     */
    public Dialog CreateGenreDialog() {
        List<String> genreOptions = new ArrayList<String>();
        genreOptions.add(getResources().getString(R.string.GENRE_Moview));
        genreOptions.add(getResources().getString(R.string.GENRE_Series));
        genreOptions.add(getResources().getString(R.string.GENRE_Entertainment));
        genreOptions.add(getResources().getString(R.string.GENRE_News));
        genreOptions.add(getResources().getString(R.string.GENRE_Sport));
        genreOptions.add(getResources().getString(R.string.GENRE_Music));
        genreOptions.add(getResources().getString(R.string.GENRE_Document));
        genreOptions.add(getResources().getString(R.string.GENRE_Kids));
        CharSequence[] items = genreOptions.toArray(new CharSequence[genreOptions.size()]);
        boolean selections[] = null;
        mSelectedItems = new ArrayList();
        if (genreFilter != null) {
            selections = new boolean[8];
            selections[0] = genreFilter.contains(3);
            selections[1] = genreFilter.contains(4);
            selections[2] = genreFilter.contains(1);
            selections[3] = genreFilter.contains(9);
            selections[4] = genreFilter.contains(2);
            selections[5] = genreFilter.contains(7);
            selections[6] = genreFilter.contains(5);
            selections[7] = genreFilter.contains(8);

            // Seeds mSelectedItems from the pre-checked boxes, so that OK without any taps keeps
            // the current filter.
            for (int i = 0; i < selections.length; i++) {
                if (selections[i])
                    mSelectedItems.add(i);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.MENU_FILTER_GENRE).setMultiChoiceItems(items, selections,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            mSelectedItems.add(which);
                        } else if (mSelectedItems.contains(which)) {
                            // Removes by value through Integer.valueOf. Passing the int would call
                            // remove(int index) instead.
                            mSelectedItems.remove(Integer.valueOf(which));
                        }
                    }
                });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK rebuilds genreFilter from the checked positions. It then runs a search with
                // the current search text from today's start and shows the result as a search
                // list, even outside search mode.
                genreFilter.clear();
                if (mSelectedItems.contains(0))
                    genreFilter.add(3);
                if (mSelectedItems.contains(1))
                    genreFilter.add(4);
                if (mSelectedItems.contains(2))
                    genreFilter.add(1);
                if (mSelectedItems.contains(3))
                    genreFilter.add(9);
                if (mSelectedItems.contains(4))
                    genreFilter.add(2);
                if (mSelectedItems.contains(5))
                    genreFilter.add(7);
                if (mSelectedItems.contains(6))
                    genreFilter.add(5);
                if (mSelectedItems.contains(7))
                    genreFilter.add(8);
                Cursor cursor = database.getProgrammeCursorSearch(currentChannels, dnesRano, searchText.getText()
                        .toString(), genreFilter);
                startManagingCursor(cursor);
                DisplayProgram(cursor, false, true, SlideEffect.none, null);
            }
        });
        builder.setNegativeButton(R.string.COMMON_Cancel, null);
        return builder.create();
    }

    /**
     * On return from GenreActivity, the rows are redrawn so that they reflect any genre changes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_GENRE && programCursorAdapter != null) {
            programCursorAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setWindowContentOverlayCompat() {

    }
}
