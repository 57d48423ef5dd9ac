package jp.co.renvelor.papylessapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheShelfByDefaultAndEndsTheAppWithFlgEnd() {
        MainSplashActivity splash = Robolectric.buildActivity(MainSplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(BookshelfActivity.class, next).setup();

        Intent end = new Intent(RuntimeEnvironment.getApplication(), MainSplashActivity.class).putExtra("flg_end", 1);
        assertTrue(Robolectric.buildActivity(MainSplashActivity.class, end).setup().get().isFinishing());
    }
}
