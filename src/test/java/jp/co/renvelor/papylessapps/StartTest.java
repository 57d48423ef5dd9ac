/*
 * Checks the splash's intent routing under Robolectric. A plain launch opens the bookshelf, and a
 * later launch with flg_end=1 finishes at once. A browser ACTION_VIEW link is forwarded to
 * DLStartActivity with KEY_FROM "top" while the splash stays alive. The download screen's opening
 * dialog appears, and a return tagged dl_start sends the splash to the bookshelf.
 */
package jp.co.renvelor.papylessapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;
import jp.co.renvelor.papylessapps.data.download.DLStartActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheShelfByDefaultAndEndsTheAppWithFlgEnd() {
        MainSplashActivity splash = Robolectric.buildActivity(MainSplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
        // The bookshelf is built from the forwarded intent to check that the screen the splash
        // picked can start.
        Robolectric.buildActivity(BookshelfActivity.class, next).setup();

        Intent end = new Intent(RuntimeEnvironment.getApplication(), MainSplashActivity.class).putExtra("flg_end", 1);
        // finish() inside onCreate is already visible through isFinishing once setup returns.
        assertTrue(Robolectric.buildActivity(MainSplashActivity.class, end).setup().get().isFinishing());
    }

    @Test
    public void browserDownloadLinkGoesThroughTheLauncherToTheDownloadAndBack() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.storefront.example/sc/android.cgi?go="
                + "http://dre1.storefront.example/sc/view_pack/a/9-12-3/b/5/c/index.cgi?k=1"));
        MainSplashActivity splash = Robolectric.buildActivity(MainSplashActivity.class, view).setup().get();
        Intent dl = shadowOf(splash).getNextStartedActivity();
        assertEquals(DLStartActivity.class.getName(), dl.getComponent().getClassName());
        assertEquals("top", dl.getStringExtra(DLStartActivity.KEY_FROM));
        // The splash does not finish after forwarding the link, so it stays beneath the download
        // screen.
        assertFalse(splash.isFinishing());

        Robolectric.buildActivity(DLStartActivity.class, dl).setup();
        // The message is read from the latest dialog, which here is the one DLStartActivity shows
        // when it starts.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pg_dlstart_chk_dl_start),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // The extra key is written as the literal "from", while the splash reads
        // DLStartActivity.KEY_FROM, so the two must stay equal for this path to reach the
        // bookshelf.
        Intent back = new Intent(RuntimeEnvironment.getApplication(), MainSplashActivity.class).putExtra("from", "dl_start");
        MainSplashActivity again = Robolectric.buildActivity(MainSplashActivity.class, back).setup().get();
        assertEquals(BookshelfActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
