/*
 * Starts the app from the saved settings: the mode decides whether a single saved address opens
 * straight away in WebActivity, the demonstration data opens, or a list of saved addresses is
 * shown. initializeSettings reads the preferences into URL, mode and developer_URLS, and
 * startWebView then acts on them. In the list modes, touches on the list go through a
 * GestureDetector to GestureListener. There, taps open, select or edit entries, and developer-mode
 * changes are written back with saveDeveloperURLS. Opening any address hands it to WebActivity and
 * finishes this activity.
 */
package com.gartetec.mxpmobile.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gartetec.mxpmobile.Adapter.URLAdapter;
import com.gartetec.mxpmobile.R;
import com.gartetec.mxpmobile.Util.Constants;
import com.gartetec.mxpmobile.Util.Helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity class for app startup
 *
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Sets up a class variable to hold log strings used in this class
     */
    public static final String LOG_TAG = "MainActivity";

    /**
     * The order of the constants matters: initializeSettings picks the mode by index from the
     * stored setting, so "0" is PRODUCTION, "1" DEMONSTRATION, "2" DEVELOPER and "3"
     * PRODUCTION_MULTI.
     */
    public enum ApplicationMode {
        PRODUCTION,
        DEMONSTRATION,
        DEVELOPER,
        PRODUCTION_MULTI
    }

    /**
     * One list row, holding a display name and an address. It is Serializable so the whole list
     * can be turned into a preference string by Helper.objectToString and read back.
     */
    public static class URLInformation implements Serializable {
        public String URL        = "";
        public String Name       = "";
    }

    private ListView                        VURLList;
    URLAdapter                              urlsAdapter;
    /**
     * Index of the row chosen for removal in developer mode, or -1 when none is chosen;
     * BRemoveClick does nothing while it is -1.
     */
    private int                             selectedURL=-1;

    public FloatingActionButton             BAdd;
    private FloatingActionButton            BRemove;

    private String                          URL;
    private ApplicationMode                 mode;
    /**
     * Entries shown in both list modes. In DEVELOPER mode they are edited and saved. In
     * PRODUCTION_MULTI they are rebuilt from the separated URL setting on each start.
     */
    private List<URLInformation>            developer_URLS;

    /**
     * onCreate class for loading activity
     *
     * The views and settings are initialized and the web view is started
     * according to the application mode
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This order is required: startWebView reads VURLList and BAdd from initializeViews, and
        // mode, URL and developer_URLS from initializeSettings.
        initializeViews();
        initializeSettings();
        startWebView();

        //  URL list (developer mode) input handler
        gestureDetector = new GestureDetector(this, new GestureListener());
    }

    /**
     * Starts the web view according to the registered application mode and settings
     */
    private void startWebView() {
        // PRODUCTION and DEMONSTRATION launch WebActivity and finish this activity. The two list
        // modes keep it open with an adapter over developer_URLS.
        switch (mode) {
            case PRODUCTION :
                openAppFromURL(URL);
                break;
            case PRODUCTION_MULTI :
                urlsAdapter = new URLAdapter(this, developer_URLS);
                VURLList.setAdapter(urlsAdapter);
                break;
            case DEMONSTRATION:
                openWebActivity(Constants.HTTP_DATA_FILE);
                break;
            case DEVELOPER:
                urlsAdapter = new URLAdapter(this, developer_URLS);
                VURLList.setAdapter(urlsAdapter);
                // Only DEVELOPER mode offers adding entries; in PRODUCTION_MULTI the list comes
                // from the URL setting.
                BAdd.show();
                break;
        }
    }

    /**
     * automatically called by Android OS if the app gets paused
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * automatically called by Android OS if the app resumed after being paused
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initializeViews() {
        BRemove = (FloatingActionButton) findViewById(R.id.BRemove);
        BAdd = (FloatingActionButton) findViewById(R.id.BAdd);

        VURLList = (ListView) findViewById(R.id.VURLList);
        // The listener reads gestureDetector when a touch arrives, so it works once onCreate has
        // created the detector at its end.
        VURLList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void initializeSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        URL = pref.getString(getString(R.string.setting_url), "");
        // The mode is stored as a string holding the enum index and is parsed here.
        mode = ApplicationMode.values()[Integer.parseInt(pref.getString(getString(R.string.setting_mode), "0"))];
        // When this yields null, the null check below starts with an empty list.
        developer_URLS = (List<URLInformation>) Helper.stringToObject(pref.getString(getString(R.string.setting_developer_urls), ""));

        //  list initialization
        if (developer_URLS==null) developer_URLS = new ArrayList<>();

        //  recover developer urls and switch to multi mode if more than one URL is contained in URL
        if (mode==ApplicationMode.PRODUCTION && (URL.contains(";") || URL.contains(","))) {
            developer_URLS = new ArrayList<>();

            mode = ApplicationMode.PRODUCTION_MULTI;
            String[] urls = URL.split(";");
            for (String item : urls) {
                if (item.length()>0) {
                    String[] info = item.split(",");
                    URLInformation entry = new URLInformation();
                    entry.Name = info[0];
                    entry.URL = info[Math.max(info.length, 1) - 1];
                    developer_URLS.add(entry);
                }
            }
        }
    }

    private void saveDeveloperURLS() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor edit = pref.edit();
        // Writes under the same key that initializeSettings reads with Helper.stringToObject, so
        // entries survive a restart.
        edit.putString(getString(R.string.setting_developer_urls), Helper.objectToString((Serializable) developer_URLS));
        edit.apply();
    }

    public void BAddClick(View v) {
        showInputDialog(null);
    }

    public void BRemoveClick(View v) {
        // The selected entry is removed, the list is saved, and the adapter is refreshed, in that
        // order. Then the selection is cleared and the remove button hidden.
        if (selectedURL != -1) {
            developer_URLS.remove(selectedURL);
            saveDeveloperURLS();
            urlsAdapter.notifyDataSetChanged();
            selectedURL = -1;
            BRemove.hide();
        }
    }

    /**
     * openWebActivity opens the passed url in the webview
     *
     * @param url passed URL to be opened in webview
     */
    private void openWebActivity(String url) {
        //  open WebActivity
        Intent intent = new Intent(this, WebActivity.class);
        // WebActivity receives the address under this extra key.
        intent.putExtra("com.gartetec.mxpmobile.url", url);
        startActivity(intent);
        // Finishing means Back from WebActivity does not return to this screen.
        finish();
    }

    /**
     * Guards against -1, which pointToPosition gives when a touch hits no row.
     */
    public void openAppFromPosition(int position) {
        if (position != -1) {
            URLInformation urlInformation = urlsAdapter.getItem(position);
            if (urlInformation != null) {
                openAppFromURL(urlInformation.URL);
            }
        }
    }

    public void openAppFromURL(String url) {
        // The word "demonstration" as an address stands for the demonstration data file instead of
        // a real location.
        if (url.equals("demonstration")) {
             openWebActivity(Constants.HTTP_DATA_FILE);
        } else {
            openWebActivity(url);
        }
    }

    /**
     * showInputDialog
     *
     * @param urlInformation entry to edit, or null to add a new one
     */
    private void showInputDialog(URLInformation urlInformation) {
        //  Set up the url as editText view to get user input - pre filled with a "http://"
        //  Show a dialog and listen to the click event of the "Ok" button

        String name;
        String url;

        if (urlInformation != null) {
            name = urlInformation.Name;
            url = urlInformation.URL;
        } else {
            name = "";
            url = "http://";
        }

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(10, 0, 10, 0);

        final EditText nameBox = new EditText(this);
        nameBox.setHint("Name");
        nameBox.setText(name);
        ll.addView(nameBox);

        final EditText urlBox = new EditText(this);
        urlBox.setHint("URL");
        urlBox.setText(url);
        ll.addView(urlBox);

        //  Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please fill in information.");
        builder.setView(ll);

        //  Add the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                //  Create new developer url if none was passed in
                URLInformation entry = urlInformation;
                // A new entry is added to the list before its fields are filled. A passed entry is
                // overwritten in place, so editing does not add a row.
                if (entry == null) {
                    entry = new URLInformation();
                    developer_URLS.add(entry);
                }

                //  Persist data
                entry.Name = nameBox.getText().toString();
                entry.URL = urlBox.getText().toString();
                // Saved on every OK, for both new and edited entries.
                saveDeveloperURLS();

                //  Update UI
                urlsAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        //  Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false lets the ListView's own touch handling still receive the down event.
            return false;
        }

        @Override public boolean onSingleTapConfirmed(MotionEvent e) {
            // pointToPosition gives -1 when the tap is not on a row.
            int position = VURLList.pointToPosition((int) e.getX(), (int) e.getY());

            // In PRODUCTION_MULTI a single tap opens the entry. In other modes it toggles the
            // removal selection: tapping the selected row again clears it, and tapping another row
            // selects that one.
            if (mode == ApplicationMode.PRODUCTION_MULTI) {
                openAppFromPosition(position);
            } else {
                if (position==selectedURL && urlsAdapter !=null) {
                    VURLList.clearChoices();
                    urlsAdapter.notifyDataSetChanged();
                    selectedURL = -1;
                    BRemove.hide();
                } else {
                    selectedURL = position;
                    BRemove.show();
                }
            }
            return true;
        }

        /**
         * A double tap opens the touched entry in every mode, including DEVELOPER, where a single
         * tap only selects.
         */
        @Override public boolean onDoubleTap(MotionEvent e) {
            int position = VURLList.pointToPosition((int) e.getX(), (int) e.getY());
            openAppFromPosition(position);
            return true;
        }

        @Override public void onLongPress(MotionEvent e) {
            // A long press opens the edit dialog for the touched row, except in PRODUCTION_MULTI,
            // where the list is rebuilt from settings.
            if (mode != ApplicationMode.PRODUCTION_MULTI) {
                int position = VURLList.pointToPosition((int) e.getX(), (int) e.getY());
                // Checks the row index against the adapter so a press below the last row does
                // nothing.
                if (position >= 0 && urlsAdapter.getCount() > position) {
                    showInputDialog(urlsAdapter.getItem(position));
                }
            }
        }
    }

    /**
     * Created at the end of onCreate and used by the list's touch listener.
     */
    GestureDetector gestureDetector;
}
