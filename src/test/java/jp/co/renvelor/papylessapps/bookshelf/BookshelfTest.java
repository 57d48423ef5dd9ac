/*
 * Checks the bookshelf screens under Robolectric using books laid down as the download leaves
 * them. The tests cover cover images, the new mark and the limit label, the side menu's read
 * history and drag-reordering that survives a restart. They also cover moving and deleting marked
 * books, and adding, renaming, reordering and deleting shelves. Shared helpers flush the main
 * looper, click dialog buttons, read the grid's product IDs and read each shelf's stored order
 * string from the relations table.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.TestBooks;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;

@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

    /**
     * This is a rental end far in the future, which the shelf shows as the unlimited label.
     */
    static final String NO_LIMIT = "9999-12-31 23:00:00";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the paused main looper, so posted UI work finishes before the test
     * inspects views.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Acts on whichever dialog was shown most recently, then idles so the button's posted work
     * completes.
     */
    static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Books 9-1-1, 9-1-2, 9-1-3 on the main shelf, shown in that order. */
    void layThreeBooks() throws Exception {
        // The books are laid in reverse order, 9-1-3 first, and the first test checks that the
        // shelf still shows them as 9-1-1, 9-1-2, 9-1-3.
        for (int i = 3; i >= 1; i--) {
            TestBooks.layImageBook(app, "9-1-" + i, "Book " + i, 0, 1, NO_LIMIT, TestBooks.page(i, 30, 40));
        }
    }

    /**
     * Reads the adapter rather than the child views, so every item counts, including ones not on
     * screen. Each item is a map whose "book_data" entry holds the book.
     */
    static List<String> shown(GridView grid) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            @SuppressWarnings("unchecked")
            java.util.Map<String, ShelfBookData> item = (java.util.Map<String, ShelfBookData>) grid.getAdapter().getItem(i);
            ids.add(item.get("book_data").getBookData().getPrdID());
        }
        return ids;
    }

    /**
     * Scans every relation row, where column 0 is the shelf ID and column 1 is its order string.
     * The last match wins, and a shelf with no row yields "".
     */
    static String orderOf(int shelfId) {
        PapyDBAdapter db = new PapyDBAdapter(RuntimeEnvironment.getApplication()).open();
        Cursor c = db.getAllRelations();
        String order = "";
        while (c.moveToNext()) {
            if (c.getInt(0) == shelfId) {
                order = c.getString(1);
            }
        }
        c.close();
        db.close();
        return order;
    }

    static GridView shelfGrid(Activity shelf) {
        // Returns the first grid found under the pager, which the tests use as the shelf being
        // shown.
        return shelf.findViewById(R.id.BookShelf_ViewPager_main).findViewById(R.id.gridview);
    }

    private static MotionEvent touch(int action, View cell) {
        long now = SystemClock.uptimeMillis();
        // The event lands at the centre of the cell, measured from the cell's left and top edges.
        return MotionEvent.obtain(now, now, action, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0);
    }

    @Test
    public void shelfShowsItsBooksInOrderWithCoverNewMarkAndLimit() throws Exception {
        layThreeBooks();
        // 9-1-4 goes to shelf 2 with a dated limit, so shelf 1 holds only the three unlimited
        // books.
        TestBooks.layImageBook(app, "9-1-4", "Limited", 0, 2, "2099-05-06 07:08:00", TestBooks.page(4, 30, 40));
        // Only 9-1-2 is recorded as new, so only the second cell should show the new mark.
        new PapyDataManager().saveNewBookData(app, "9-1-2");

        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        idle();
        assertEquals(app.getString(R.string.com_main_shelfname), ((Button) shelf.findViewById(R.id.ShelfButton_title)).getText().toString());
        GridView grid = shelfGrid(shelf);
        assertEquals(List.of("9-1-1", "9-1-2", "9-1-3"), shown(grid));
        View first = grid.getChildAt(0);
        View second = grid.getChildAt(1);
        assertEquals(View.GONE, first.findViewById(R.id.GridViewItem_ImageView_new_mark).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.GridViewItem_ImageView_new_mark).getVisibility());
        assertEquals(app.getString(R.string.com_unlimited),
                ((TextView) first.findViewById(R.id.GridViewItem_TextView_book_limit)).getText().toString());
        // A drawable other than the no-image placeholder shows that the .jpg cover written by
        // layImageBook was loaded.
        assertTrue(shadowOf(((android.widget.ImageView) first.findViewById(R.id.GridViewItem_ImageView_book)).getDrawable())
                .getCreatedFromResId() != R.drawable.papy_image_noimage);

        // the second shelf holds the limited book; the shelf shown last comes back
        android.support.v4.view.ViewPager pager = shelf.findViewById(R.id.BookShelf_ViewPager_main);
        // There are two pages because books sit on shelves 1 and 2.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idle();
        assertEquals(app.getString(R.string.com_new_shelf), ((Button) shelf.findViewById(R.id.ShelfButton_title)).getText().toString());
    }

    @Test
    public void sideMenuListsTheFiveLatestReadBooksAndOpensOne() throws Exception {
        for (int i = 1; i <= 6; i++) {
            TestBooks.layImageBook(app, "9-4-" + i, "Read " + i, 0, 1, NO_LIMIT, TestBooks.page(i, 30, 40));
            // History is added in the order 1 to 6, so 9-4-6 is the most recent.
            PapyDataManager.addReadHistory(app, "read", "9-4-" + i);
        }
        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        shelf.findViewById(R.id.ShelfButton_lmenue).performClick();
        idle();
        ListView menu = shelf.findViewById(R.id.left_menu_list);
        List<String> titles = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            titles.add(((TextView) row.findViewById(R.id.ListViewColLeftmenue_TextView_menue_name)).getText().toString());
        }
        // Position 0 is not read. Positions 1 to 5 hold the five latest books, newest first, so
        // "Read 1" drops out, and position 6 is the delete-history entry.
        assertEquals(List.of("Read 6", "Read 5", "Read 4", "Read 3", "Read 2", app.getString(R.string.sidem_delete_hist)), titles);
        // Position 2 is "Read 5", so the viewer must be started with prd_id 9-4-5.
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        Intent viewer = shadowOf(shelf).getNextStartedActivity();
        assertEquals("9-4-5", viewer.getStringExtra("prd_id"));
    }

    @Test
    public void dragMovesABookAndTheOrderSurvivesARestart() throws Exception {
        layThreeBooks();
        ActivityController<BookshelfActivity> controller = Robolectric.buildActivity(BookshelfActivity.class).setup();
        idle();
        GridView grid = shelfGrid(controller.get());
        SortableListViewLayout layout = (SortableListViewLayout) grid.getParent();
        View from = grid.getChildAt(0);
        View to = grid.getChildAt(2);
        // ACTION_DOWN is sent first so the layout knows the touch point before the long click
        // starts the drag.
        layout.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, from));
        assertTrue(layout.onItemLongClick(grid, from, 0, 0));
        // held at the bottom edge, the grid scrolls by one repeating step however many moves arrive
        long now = SystemClock.uptimeMillis();
        // A y value 10 pixels below the layout's bottom edge holds the drag in the zone that
        // scrolls the grid.
        MotionEvent edge = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, layout.getHeight() + 10, 0);
        layout.onInterceptTouchEvent(edge);
        org.robolectric.shadows.ShadowPausedMessageQueue queue = (org.robolectric.shadows.ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
        int queued = queue.internalGetSize();
        layout.onInterceptTouchEvent(edge);
        layout.onInterceptTouchEvent(edge);
        // An unchanged queue size after two more edge moves shows the scroll step is queued only
        // once, not once per move.
        assertEquals(queued, queue.internalGetSize());
        layout.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, to));
        layout.onInterceptTouchEvent(touch(MotionEvent.ACTION_UP, to));
        // Dropping book 0 on the third cell moves 9-1-1 to the end and shifts the other two
        // forward.
        assertEquals(List.of("9-1-2", "9-1-3", "9-1-1"), shown(grid));
        // The order is checked in the database only after pause, stop and destroy.
        controller.pause().stop().destroy();

        // Stored orders are comma-joined product IDs with a trailing comma.
        assertEquals("9-1-2,9-1-3,9-1-1,", orderOf(1));
        BookshelfActivity again = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        idle();
        assertEquals(List.of("9-1-2", "9-1-3", "9-1-1"), shown(shelfGrid(again)));
    }

    @Test
    public void markedBooksMoveToAnotherShelfInOrderAndAreDeletedWithTheirFiles() throws Exception {
        layThreeBooks();
        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        idle();
        shelf.findViewById(R.id.ShelfButton_edit).performClick();
        idle();
        // Edit mode has its own grid inside the sortable view, and the item clicks on it mark
        // books rather than open them.
        GridView edit = shelf.findViewById(R.id.BookShelf_SortableListView_edit).findViewById(R.id.gridview);
        edit.performItemClick(edit.getChildAt(0), 0, 0);
        // 9-1-1 and 9-1-3 are marked, and 9-1-2 is left unmarked.
        edit.performItemClick(edit.getChildAt(2), 2, 2);
        shelf.findViewById(R.id.BookShelf_Button_edit_move).performClick();
        ShadowActivity.IntentForResult toList = shadowOf(shelf).getNextStartedActivityForResult();

        BookshelfListActivity list = Robolectric.buildActivity(BookshelfListActivity.class, toList.intent).setup().get();
        idle();
        ListView shelves = list.findViewById(R.id.EditShelf_ListView_main);
        // Row 1 is the second shelf. Picking it writes the move to the database and finishes the
        // list before the result is delivered.
        shelves.performItemClick(shelves.getChildAt(1), 1, 1);
        assertTrue(list.isFinishing());
        // The moved books keep their shelf order, and only the unmarked book stays on shelf 1.
        assertEquals("9-1-1,9-1-3,", orderOf(2));
        assertEquals("9-1-2,", orderOf(1));
        // The result is handed back by hand so the shelf refreshes its edit grid as it would on a
        // device.
        shadowOf(shelf).receiveResult(toList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        assertEquals(List.of("9-1-2"), shown(edit));

        edit.performItemClick(edit.getChildAt(0), 0, 0);
        shelf.findViewById(R.id.BookShelf_Button_edit_delete).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(app.getFileStreamPath("9-1-2.res").exists());
        assertFalse(app.getFileStreamPath("9-1-2.idx").exists());
        // Deleting a book removes its .res, .idx and .jpg cover files together.
        assertFalse(app.getFileStreamPath("9-1-2.jpg").exists());
        // With its only book deleted, shelf 1's order becomes the empty string.
        assertEquals("", orderOf(1));
    }

    @Test
    public void goToShelfFromTheLongPressMenuMovesTheMarkedBooksToo() throws Exception {
        layThreeBooks();
        // The extras are the current shelf ID and the marked books, in the same comma-terminated
        // format as stored orders.
        Intent move = new Intent(app, BookshelfListActivity.class).putExtra("shelf_id", 1).putExtra("checked_item", "9-1-2,");
        BookshelfListActivity list = Robolectric.buildActivity(BookshelfListActivity.class, move).setup().get();
        idle();
        ListView shelves = list.findViewById(R.id.EditShelf_ListView_main);
        shelves.showContextMenuForChild(shelves.getChildAt(1));
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the long-press menu on shelf row 1 moves the marked book there and closes the
        // list.
        shadowOf(menu).clickOnItem(0);
        assertTrue(list.isFinishing());
        assertEquals("9-1-2,", orderOf(2));
        assertEquals("9-1-1,9-1-3,", orderOf(1));
    }

    @Test
    public void shelvesAreAddedRenamedReorderedAndDeletedWithTheirBooksGoingHome() throws Exception {
        // The only book is on shelf 2, which the test shows and later deletes.
        TestBooks.layImageBook(app, "9-2-1", "Only there", 0, 2, NO_LIMIT, TestBooks.page(1, 30, 40));
        ActivityController<BookshelfActivity> shelf = Robolectric.buildActivity(BookshelfActivity.class).setup();
        idle();
        ((ViewPager) shelf.get().findViewById(R.id.BookShelf_ViewPager_main)).setCurrentItem(1);
        idle();
        shelf.get().findViewById(R.id.ShelfButton_title).performClick();
        Intent toList = shadowOf(shelf.get()).getNextStartedActivityForResult().intent;
        // The shelf screen is paused while the list is open, as it would be behind a started
        // activity.
        shelf.pause();
        BookshelfListActivity list = Robolectric.buildActivity(BookshelfListActivity.class, toList).setup().get();
        idle();
        ListView shelves = list.findViewById(R.id.EditShelf_ListView_main);

        list.findViewById(R.id.EditShelf_Button_add_shelf).performClick();
        idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shelves.getAdapter().getCount());
        // The name gets the suffix "(1)" because the second shelf already uses the default
        // new-shelf name.
        assertEquals(app.getString(R.string.com_new_shelf) + "(1)", shelfName(shelves, 2));

        list.findViewById(R.id.EditShelf_Button_edit).performClick();
        idle();
        shelves.getChildAt(2).findViewById(R.id.ListViewColShelf_Button_change_name).performClick();
        idle();
        // The rename dialog's content view is the EditText, so the test writes the new name
        // straight into it.
        EditText name = (EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        name.setText("Comics");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Comics", shelfName(shelves, 2));

        // Moving row 2 up swaps it with row 1, so "Comics" comes before the second shelf.
        shelves.getChildAt(2).findViewById(R.id.ListViewColShelf_Button_order_up).performClick();
        idle();
        assertEquals("Comics", shelfName(shelves, 1));
        assertEquals(app.getString(R.string.com_new_shelf), shelfName(shelves, 2));

        // Row 2 is now the original second shelf. Deleting it sends 9-2-1 to shelf 1, as the order
        // check below shows.
        shelves.getChildAt(2).findViewById(R.id.ListViewColShelf_Button_del).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shelves.getAdapter().getCount());
        assertEquals("9-2-1,", orderOf(1));

        // The shelf on show was deleted: back on the shelf screen, edit mode opens the shelf shown.
        shelf.resume();
        idle();
        shelf.get().findViewById(R.id.ShelfButton_edit).performClick();
        idle();
        assertEquals(List.of("9-2-1"), shown(shelf.get().findViewById(R.id.BookShelf_SortableListView_edit).findViewById(R.id.gridview)));
    }

    /** The name of the shelf shown at a position of the shelf list. */
    static String shelfName(ListView list, int position) {
        // Reads a laid-out row, so the position must be visible in the list.
        return ((TextView) list.getChildAt(position).findViewById(R.id.ListViewColShelf_Text_title)).getText().toString();
    }
}
