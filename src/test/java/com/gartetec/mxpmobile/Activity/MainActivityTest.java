/*
 * Checks how MainActivity picks the URL by mode: a single URL opens straight in WebActivity, a
 * list is shown and tapped, and developer mode lets entries be added, edited, opened and removed.
 * Helpers write the settings, launch the app, build touch events on list rows and fill the
 * add/edit dialog.
 */
package com.gartetec.mxpmobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.R;
import com.gartetec.mxpmobile.ScriptRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1: the start and the URL list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class MainActivityTest {

    /**
     * Reads the next started activity, asserts it is WebActivity and returns the URL extra.
     */
    private static String urlOpened(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("com.gartetec.mxpmobile.url");
    }

    /**
     * Settings are written before launch so MainActivity reads them on start.
     */
    private static MainActivity launch(String url, String mode) throws Exception {
        AppRun.settings(url, mode);
        AppRun.grantAll();
        return (MainActivity) AppRun.launch();
    }

    private static MotionEvent on(MainActivity main, int row) {
        View child = ((ListView) main.findViewById(R.id.VURLList)).getChildAt(row);
        // An ACTION_UP at x 5 and one pixel below the row's top lands inside that row.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, child.getTop() + 1, 0);
    }

    private static void tap(MainActivity main, int row) {
        // Calls the gesture listener directly instead of dispatching touches to the list.
        main.new GestureListener().onSingleTapConfirmed(on(main, row));
    }

    /**
     * The dialog's layout holds the name field first and the URL field second.
     */
    private static void fill(String name, String url) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    @Test
    public void productionAndDemonstrationOpenTheWebContainer() throws Exception {
        // Mode "0" with one URL opens it and finishes MainActivity.
        MainActivity main = launch("https://example.test/app", "0");
        assertEquals("https://example.test/app", urlOpened(main));
        assertTrue(main.isFinishing());

        main = launch("", "1");
        // Mode "1" ignores the empty URL and opens the bundled page.
        assertEquals("file:///android_asset/httpd/index.html", urlOpened(main));
    }

    @Test
    public void productionWithSeveralUrlsListsThemAndATapOpensOne() throws Exception {
        // Entries are "name,url" pairs split by semicolons; the trailing one yields no third
        // entry, so the count is 2.
        MainActivity main = launch("One,https://one.test;Two,https://two.test;", "0");
        ListView list = main.findViewById(R.id.VURLList);
        assertEquals(2, list.getAdapter().getCount());
        tap(main, 1);
        assertEquals("https://two.test", urlOpened(main));
    }

    @Test
    public void developerAddsSelectsRemovesAndOpens() throws Exception {
        // Mode "2" shows the add button.
        MainActivity main = launch("", "2");
        View add = main.findViewById(R.id.BAdd);
        assertEquals(View.VISIBLE, add.getVisibility());

        add.performClick();
        fill("Local", "https://local.test");
        ListView list = main.findViewById(R.id.VURLList);
        assertEquals(1, list.getAdapter().getCount());

        // kept over a restart; a long press edits, a double tap opens
        main = launch("", "2");
        list = main.findViewById(R.id.VURLList);
        assertEquals(1, list.getAdapter().getCount());
        main.new GestureListener().onLongPress(on(main, 0));
        // The URL "demonstration" makes the double tap open the bundled page.
        fill("Local", "demonstration");
        assertEquals(1, list.getAdapter().getCount());
        main.new GestureListener().onDoubleTap(on(main, 0));
        assertEquals("file:///android_asset/httpd/index.html", urlOpened(main));

        main = launch("", "2");
        list = main.findViewById(R.id.VURLList);
        AppRun.idle();
        tap(main, 0);
        View remove = main.findViewById(R.id.BRemove);
        // The remove button's visibility is checked only after 500 ms have passed.
        AppRun.later(500);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        AppRun.idle();
        assertEquals(0, list.getAdapter().getCount());
    }
}
