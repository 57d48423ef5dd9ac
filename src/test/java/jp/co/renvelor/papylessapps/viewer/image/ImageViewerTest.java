/*
 * Exercises the image viewer under Robolectric against books that TestBooks writes into app
 * storage, checking page labels, pager positions, resume points, spreads, zoom and the settings
 * round trip. Each test lays out its own book under a fresh product id and opens the activity with
 * a "prd_id" extra. It then drives the viewer with clicks, seek-bar releases or configuration
 * changes, draining the main looper after each step so posted work has run before anything is
 * read. Labels ("shown/total") are checked together with the pager index, because right-to-left
 * books fill the pager from its far end.
 */
package jp.co.renvelor.papylessapps.viewer.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.papy.papyviewerlib.ImageViewTouch;
import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.TestBooks;
import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;
import jp.co.renvelor.papylessapps.common.PapyViewerManager;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.viewer.mcc.MCCViewerActivity;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    /**
     * An end date far enough ahead that the books laid by layBook never count as expired.
     */
    private static final String NO_LIMIT = "9999-12-31 23:00:00";
    /**
     * Application context behind every book file, preference and string lookup in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs whatever is queued on the main looper. Without it, work posted by the activities, such
     * as page loads and label updates, would not yet have happened when the views are read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays an image book with the given page count. Each page comes from TestBooks.page with its
     * one-based number and a 60 by 80 size. openlr is 0 in the left-to-right tests and 1 in the
     * right-to-left ones.
     */
    private void layBook(String prdId, int openlr, int pages) throws Exception {
        byte[][] images = new byte[pages][];
        for (int i = 0; i < pages; i++) {
            images[i] = TestBooks.page(i + 1, 60, 80);
        }
        TestBooks.layImageBook(app, prdId, "Book " + prdId, openlr, 1, NO_LIMIT, images);
    }

    /**
     * Builds the viewer through create, start and resume, then idles so the first page and its
     * label are in place. The controller is returned so tests can later pause, destroy or rotate
     * the same instance.
     */
    private ActivityController<ImageViewerActivity> open(String prdId) {
        Intent intent = new Intent(app, ImageViewerActivity.class).putExtra("prd_id", prdId);
        ActivityController<ImageViewerActivity> viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
        idle();
        return viewer;
    }

    /**
     * The "page/total" text shown beside the seek bar.
     */
    private static String label(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.seek_no_text)).getText().toString();
    }

    /**
     * Zero-based pager index; for right-to-left books it counts from the far end, so it differs
     * from the page number.
     */
    private static int item(Activity viewer) {
        return ((ViewPager) viewer.findViewById(R.id.view_pager)).getCurrentItem();
    }

    /**
     * Clicks, then drains the looper so the resulting page turn or started activity can be seen.
     */
    private static void click(Activity viewer, int id) {
        viewer.findViewById(id).performClick();
        idle();
    }

    @Test
    public void booksOpenFromTheShelfInTheirViewerAndExpiredOnesAreRefused() throws Exception {
        // end dates are kept in Japan time and shown in the device's zone
        java.util.TimeZone deviceZone = java.util.TimeZone.getDefault();
        // Fixes the device zone so the expected text is stable: 2020-01-02 03:04 in Japan time
        // (UTC+9) is 2020-01-01 18:04 in UTC.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
        try {
            openAndRefuse();
        } finally {
            // Restored even when an assertion fails, so later tests in the same JVM see the usual
            // default zone.
            java.util.TimeZone.setDefault(deviceZone);
        }
    }

    private void openAndRefuse() throws Exception {
        // Three books: a live image book, an image book whose end date has passed, and an epubx
        // book registered directly with its index file.
        layBook("9-1-1", 0, 2);
        TestBooks.layImageBook(app, "9-1-2", "Expired", 0, 1, "2020-01-02 03:04:00", TestBooks.page(1, 30, 40));
        TestBooks.write(app, "9-1-3.epubx", TestBooks.epub("E"));
        TestBooks.write(app, "9-1-3.idx", ("1,0," + TestBooks.epub("E").length + "\n").getBytes());
        TestBooks.register(app, "9-1-3", "E", "epubx", 1, 1, 1, NO_LIMIT);

        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        idle();
        GridView grid = shelf.findViewById(R.id.BookShelf_ViewPager_main).findViewById(R.id.gridview);
        // newest first: 9-1-3, 9-1-2, 9-1-1
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle();
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("2020/01/01 18:04"));
        assertNull(shadowOf(shelf).getNextStartedActivity());

        // The live image book opens in ImageViewerActivity and the epubx book in
        // MCCViewerActivity.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals(ImageViewerActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(MCCViewerActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());

        // the viewer manager itself refuses an expired book with its end date
        BookData expired = new BookData("9-1-2", "Expired", "jpg", 0, 1, "", "", "", false, "5", "2020-01-02 03:04:00");
        // startViewer returns false for the expired book and puts the converted date into the
        // limit-over toast.
        assertFalse(new PapyViewerManager().startViewer(shelf, expired));
        assertEquals(app.getString(R.string.pg_dialog_limit_over3, "2020/01/01 18:04"), ShadowToast.getTextOfLatestToast());
        // The converted end date is also stored back on the BookData, in dash form with seconds,
        // unlike the slash form shown to the user.
        assertEquals("2020-01-01 18:04:00", expired.getRentalEndDev());
        assertNull(shadowOf(shelf).getNextStartedActivity());
    }

    @Test
    public void leftOpeningBookTurnsForwardAndReopensWhereItWasLeft() throws Exception {
        layBook("9-2-1", 0, 3);
        ActivityController<ImageViewerActivity> viewer = open("9-2-1");
        assertEquals("1/3", label(viewer.get()));
        // right_button and ViewerImage_Button_right both move a left-opening book forward, so the
        // pager index stays at page minus one.
        click(viewer.get(), R.id.right_button);
        assertEquals(1, item(viewer.get()));
        assertEquals("2/3", label(viewer.get()));
        // The first of these clicks reaches page 3; the second finds no later page, so the index
        // stays at 2.
        click(viewer.get(), R.id.ViewerImage_Button_right);
        click(viewer.get(), R.id.ViewerImage_Button_right);
        assertEquals(2, item(viewer.get()));
        assertEquals("3/3", label(viewer.get()));
        // Tearing the activity down records the page on show, which the reopen below must restore.
        viewer.pause().stop().destroy();

        ImageViewerActivity again = open("9-2-1").get();
        assertEquals(2, item(again));
        assertEquals("3/3", label(again));
    }

    @Test
    public void rightToLeftBookStartsAtItsEndOfThePagerAndResumesOnItsLastPage() throws Exception {
        layBook("9-3-1", 1, 3);
        ActivityController<ImageViewerActivity> viewer = open("9-3-1");
        // A right-to-left book of three pages starts on index 2 while its label reads page 1;
        // left_button moves it forward.
        assertEquals(2, item(viewer.get()));
        assertEquals("1/3", label(viewer.get()));
        click(viewer.get(), R.id.left_button);
        assertEquals("2/3", label(viewer.get()));
        // From page 2 the first click reaches page 3 at index 0, and the second has nowhere
        // further to go.
        click(viewer.get(), R.id.left_button);
        click(viewer.get(), R.id.left_button);
        assertEquals(0, item(viewer.get()));
        assertEquals("3/3", label(viewer.get()));
        viewer.pause().stop().destroy();

        ImageViewerActivity again = open("9-3-1").get();
        assertEquals(0, item(again));
        assertEquals("3/3", label(again));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeSpreadsPairPagesAndNeverLabelPageZero() throws Exception {
        // commit() writes synchronously, so the viewer built next already reads spreads as on.
        app.getSharedPreferences("co_papy_app_data", 0).edit().putInt("img_view_spread", 1).commit();
        layBook("9-4-1", 0, 4);
        ImageViewerActivity ltr = open("9-4-1").get();
        // pages 1 | 2-3 | 4
        assertEquals(3, ((ViewPager) ltr.findViewById(R.id.view_pager)).getAdapter().getCount());
        // A spread is labelled by its lower page, so the second item, pages 2 and 3, reads "2/4".
        assertEquals("1/4", label(ltr));
        click(ltr, R.id.right_button);
        assertEquals("2/4", label(ltr));

        layBook("9-4-2", 1, 4);
        ImageViewerActivity rtl = open("9-4-2").get();
        // Mirrored pairing: index 0 holds page 4, index 1 holds pages 3 and 2, and index 2 holds
        // page 1, where the book opens.
        assertEquals(2, item(rtl));
        // right_button does not move this book back past its first page, so the label stays "1/4".
        click(rtl, R.id.right_button);
        assertEquals("1/4", label(rtl));
        click(rtl, R.id.left_button);
        click(rtl, R.id.left_button);
        assertEquals(0, item(rtl));
        // Index 0 holds page 4 alone; the label must name a real page and never 0.
        assertFalse(label(rtl).startsWith("0/"));

        layBook("9-4-3", 0, 1);
        // A one-page book with spreads on still counts as a single item labelled "1/1".
        assertEquals("1/1", label(open("9-4-3").get()));
    }

    /** Drags the seek bar to one of its ends and lets go. */
    private static void seek(Activity viewer, int barId, boolean toEnd) {
        // Setting the progress alone is no release, so onStopTrackingTouch is called by hand to
        // deliver the drop the viewer jumps on.
        SeekBar bar = viewer.findViewById(barId);
        bar.setProgress(toEnd ? bar.getMax() : 0);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    /**
     * The "+" form adds the orientation to the current qualifiers. The change is delivered through
     * the controller, so the test goes on reading the same controller afterwards.
     */
    private static void turn(ActivityController<ImageViewerActivity> viewer, String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        viewer.configurationChange();
        idle();
    }

    @Test
    public void spreadsKeepThePageOnShowAcrossTurnsReachBothEndsAndLabelAShownPage() throws Exception {
        app.getSharedPreferences("co_papy_app_data", 0).edit().putInt("img_view_spread", 1).commit();
        layBook("9-7-1", 0, 6); // spreads 1 | 2-3 | 4-5 | 6
        // Opened in the default portrait orientation, so pages are single and three clicks from
        // page 1 reach page 4.
        ActivityController<ImageViewerActivity> ltr = open("9-7-1");
        for (int i = 0; i < 3; i++) {
            click(ltr.get(), R.id.right_button);
        }
        assertEquals("4/6", label(ltr.get()));
        // In landscape, page 4 falls in the spread 4-5, at index 2, and the label keeps page 4.
        turn(ltr, "land");
        assertEquals(2, item(ltr.get()));
        assertEquals("4/6", label(ltr.get()));
        // Dropping SeekBarRight at its max jumps to the last spread, index 3, which holds page 6
        // alone.
        seek(ltr.get(), R.id.SeekBarRight, true);
        assertEquals(3, item(ltr.get()));
        assertEquals("6/6", label(ltr.get()));
        ltr.pause().stop().destroy();
        // Reopened in landscape, the saved page comes back as index 3. Back in portrait, page 6
        // maps to single-page index 5.
        ltr = open("9-7-1");
        assertEquals(3, item(ltr.get()));
        assertEquals("6/6", label(ltr.get()));
        turn(ltr, "port");
        assertEquals(5, item(ltr.get()));
        assertEquals("6/6", label(ltr.get()));

        layBook("9-7-2", 1, 6); // pager items: 6 | 5-4 | 3-2 | 1
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<ImageViewerActivity> rtl = open("9-7-2");
        // The left seek bar is not mirrored for this right-to-left book.
        assertEquals(0f, rtl.get().findViewById(R.id.SeekBarLeft).getRotationY(), 0f);
        // SeekBarLeft at its max reaches index 3 (page 1); at 0 it reaches index 0 (page 6).
        seek(rtl.get(), R.id.SeekBarLeft, true);
        assertEquals(3, item(rtl.get()));
        assertEquals("1/6", label(rtl.get()));
        seek(rtl.get(), R.id.SeekBarLeft, false);
        assertEquals(0, item(rtl.get()));
        assertEquals("6/6", label(rtl.get()));
        turn(rtl, "port");
        assertEquals(0, item(rtl.get()));
        // In portrait, index 0 is page 6 alone; right_button steps back to page 5.
        click(rtl.get(), R.id.right_button);
        assertEquals("5/6", label(rtl.get()));
        turn(rtl, "land");
        // Page 5 sits in the spread 5-4 at index 1, labelled by its lower page, 4.
        assertEquals(1, item(rtl.get()));
        assertEquals("4/6", label(rtl.get()));

        // With an odd count, page 5 pairs with 4 and page 1 stands alone at the pager's far end.
        layBook("9-7-3", 1, 5); // pager items: 5-4 | 3-2 | 1
        RuntimeEnvironment.setQualifiers("+port");
        ActivityController<ImageViewerActivity> odd = open("9-7-3");
        click(odd.get(), R.id.left_button);
        assertEquals("2/5", label(odd.get()));
        turn(odd, "land");
        // Page 2 on show in portrait maps to the spread 3-2, at index 1, in landscape.
        assertEquals(1, item(odd.get()));
    }

    @Test
    public void tapTogglesTheControlsAndTheScaleButtonZooms() throws Exception {
        layBook("9-5-1", 0, 2);
        ImageViewerActivity viewer = open("9-5-1").get();
        View pager = viewer.findViewById(R.id.view_pager);
        View top = viewer.findViewById(R.id.linearLayoutTop);
        // The down and up events are 50 ms apart at one point, making a single tap.
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 200, 200, 0));
        // Advancing the clock a full second lets delayed handlers run, such as a tap that
        // GestureDetector confirms only after its double-tap timeout. The tap detaches the top bar
        // from its parent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(top.getParent());

        // The page view comes from the adapter's current view, so the zoom can be read directly.
        ImageViewTouch page = (ImageViewTouch) ((CustomPagerAdapterImage) ((ViewPager) pager).getAdapter()).getCurrentView();
        assertNotNull(page);
        assertEquals(1f, page.getScale(), 0.01f);
        ImageView scale = top.findViewById(R.id.ViewerImage_Button_scale);
        // The top bar is detached but still referenced, so its scale button can still be clicked.
        // Each click toggles between zoomed and fitted, and the button's drawable is swapped with
        // it.
        scale.performClick();
        assertTrue(page.getScale() > 1f);
        assertEquals(R.drawable.papy_ic_btn_big, shadowOf(scale.getDrawable()).getCreatedFromResId());
        scale.performClick();
        assertEquals(1f, page.getScale(), 0.01f);
        assertEquals(R.drawable.papy_ic_btn_small, shadowOf(scale.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void changedSettingsReachTheReloadedViewer() throws Exception {
        layBook("9-6-1", 0, 3);
        ActivityController<ImageViewerActivity> viewer = open("9-6-1");
        click(viewer.get(), R.id.right_button);
        click(viewer.get(), R.id.ViewerImage_Button_setting);
        // The settings screen is started for a result; its intent is captured and reused to build
        // the settings screen and to route the result back.
        Intent toSettings = shadowOf(viewer.get()).getNextStartedActivityForResult().intent;

        ViewerImageSettings settings = Robolectric.buildActivity(ViewerImageSettings.class, toSettings).setup().get();
        click(settings, R.id.ViewerImageSettings_RadioButton_fit_off);
        click(settings, R.id.ViewerImageSettings_RadioButton_spread_on);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(settings, R.id.ViewerImageSettings_Button_back);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(1, app.getSharedPreferences("co_papy_app_data", 0).getInt("img_view_spread", 0));
        // The fit-off choice is stored as 2 and spread-on as 1 in the shared preferences.
        assertEquals(2, app.getSharedPreferences("co_papy_app_data", 0).getInt("img_view_fit", 0));

        // Paused as the viewer would be while the settings screen is on top, before the result is
        // delivered.
        viewer.pause();
        shadowOf(viewer.get()).receiveResult(toSettings, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        // An OK result makes the viewer finish and start itself again for the same product id.
        assertTrue(viewer.get().isFinishing());
        Intent reload = shadowOf(viewer.get()).getNextStartedActivity();
        assertEquals("9-6-1", reload.getStringExtra("prd_id"));
        // The old instance is torn down before the reload is built from its intent. The reload
        // still shows page 2, where the viewer was left.
        viewer.stop().destroy();
        ImageViewerActivity reloaded = Robolectric.buildActivity(ImageViewerActivity.class, reload).setup().get();
        idle();
        assertEquals("2/3", label(reloaded));
    }
}
