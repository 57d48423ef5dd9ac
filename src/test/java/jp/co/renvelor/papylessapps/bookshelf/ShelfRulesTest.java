/*
 * Exercises the shelf database and two shelf screens under Robolectric. It covers per-shelf book
 * lists held as comma-terminated id strings, the renumbering of shelf sort order, the fifty-shelf
 * cap in the shelf list screen, and the help dialog's anchored local page with its single retry.
 * Each database test opens its own PapyDBAdapter and closes it before any activity is built, and
 * shelf lists are read back through BookshelfTest.orderOf. The tests assume the database starts
 * with shelves 1 and 2, so the first shelf a test adds gets id 3.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;

/** The rules the shelf rests on: relation lists, shelf order, the shelf limit, the help anchor. */
@RunWith(RobolectricTestRunner.class)
public class ShelfRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void relationListsMatchWholeIdsNotPrefixes() {
        PapyDBAdapter db = new PapyDBAdapter(app).open();
        // The ids are added longer-first, yet the expected list puts 9-12-3 first, so the stored
        // order is not insertion order. Each id ends in a comma, so one id's text inside another
        // must not count as a match.
        db.setBookRelation("9-12-34", 1);
        db.setBookRelation("9-12-3", 1);
        assertEquals("9-12-3,9-12-34,", BookshelfTest.orderOf(1));

        // moving the prefix id lands it on the other shelf
        db.setBookRelation("9-12-34", 2);
        // Only 9-12-3 is moved from shelf 1 to 2. 9-12-34 was added to shelf 2 without leaving
        // shelf 1, so a book can sit on two shelves, and the last assertion shows shelf 1 still
        // holds 9-12-34.
        db.changeMultiBookRelation(new ArrayList<>(List.of("9-12-3")), 1, 2);
        assertEquals("9-12-3,9-12-34,", BookshelfTest.orderOf(2));

        // deleting a shelf sends home a book that is on no other shelf, even beside a longer id
        db.setNewShelfData("Third");
        // 9-5-1 is only on shelf 3, while 9-5-12, which starts with the same text, is on shelf 1;
        // deleting shelf 3 must still treat 9-5-1 as on no shelf and put it on shelf 1.
        db.setBookRelation("9-5-1", 3);
        db.setBookRelation("9-5-12", 1);
        db.deleteShelfData(3);
        // The expected list puts 9-5-1 and 9-5-12 before 9-12-34, so the order is not plain string
        // order.
        assertEquals("9-5-1,9-5-12,9-12-34,", BookshelfTest.orderOf(1));
        db.close();
    }

    @Test
    public void shelfOrderStaysSequentialAfterUpDownAndDelete() {
        PapyDBAdapter db = new PapyDBAdapter(app).open();
        // Trace with seed orders 1:0 and 2:1: C is added as 3:2 and D as 4:3. Moving 4 up swaps it
        // with 3, giving 4:2 and 3:3. Moving 2 down swaps it with 4, giving 4:1 and 2:2. Deleting
        // 3 leaves 1:0, 4:1, 2:2 with no gap.
        db.setNewShelfData("C");
        db.setNewShelfData("D");
        db.upShelfOrder(4);    // D above C
        db.downShelfOrder(2);  // the seed's second shelf below D
        db.deleteShelfData(3); // C
        android.database.Cursor c = db.getAllShelfsSortOrder(true);
        List<String> order = new ArrayList<>();
        while (c.moveToNext()) {
            // Each row is rendered as id:order, with the id read from column 0 and the sort order
            // from column 3.
            order.add(c.getInt(0) + ":" + c.getInt(3));
        }
        c.close();
        db.close();
        assertEquals(List.of("1:0", "4:1", "2:2"), order);
    }

    @Test
    public void noShelfIsAddedPastTheLimit() {
        PapyDBAdapter db = new PapyDBAdapter(app).open();
        // With the two seed shelves, ids 3 to 50 bring the total to exactly fifty.
        for (int i = 3; i <= 50; i++) {
            db.setNewShelfData("S" + i);
        }
        db.close();
        BookshelfListActivity list = Robolectric.buildActivity(BookshelfListActivity.class).setup().get();
        // The add button must answer with the limit message, formatted with 50, instead of adding
        // a shelf.
        list.findViewById(R.id.EditShelf_Button_add_shelf).performClick();
        BookshelfTest.idle();
        assertEquals(app.getString(R.string.pg_dialog_shelf_limit_over, 50),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the dismissal the list still shows fifty shelves, and the limit message was the
        // only dialog shown, so no name prompt followed it.
        assertEquals(50, ((ListView) list.findViewById(R.id.EditShelf_ListView_main)).getAdapter().getCount());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void shelfHelpOpensTheLocalHelpAtItsShelfSection() {
        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        shelf.findViewById(R.id.ShelfButton_help).performClick();
        BookshelfTest.idle();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        android.webkit.WebView web = help.findViewById(R.id.HelpDialog_webview_main);
        ShadowWebView shadow = shadowOf(web);
        // The help button opens a dialog whose WebView loads the bundled help page at its shelf
        // anchor.
        assertEquals("file:///android_asset/help/localHTML.html#shelf", shadow.getLastLoadedUrl());

        // a page that fails is retried once without its section, then left
        shadow.getWebViewClient().onReceivedError(web, -2, "offline", "file:///android_asset/help/localHTML.html#shelf");
        // An error on the anchored page reloads the same page without its fragment.
        assertEquals("file:///android_asset/help/localHTML.html", shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onReceivedError(web, -2, "offline", "file:///android_asset/help/other.html");
        // An error on any other URL loads nothing new, so the last URL stays the unanchored page
        // and the retry cannot repeat.
        assertEquals("file:///android_asset/help/localHTML.html", shadow.getLastLoadedUrl());
    }
}
