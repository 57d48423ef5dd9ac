/*
 * Lays two image books, one on shelf 1 and one on shelf 2, then checks that the book list shows
 * both with their shelf names. The test opens the second book through its confirmation dialog,
 * switches to edit mode and deletes the first book. After the delete, only the second book remains
 * and the first book's .res file is gone from app storage.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.TestBooks;
import jp.co.renvelor.papylessapps.viewer.image.ImageViewerActivity;

@RunWith(RobolectricTestRunner.class)
public class BookListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * This reads a laid-out child row, so it only works for rows the ListView has already drawn.
     */
    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void bookListShowsEachBooksShelfOpensOneAndDeletesOne() throws Exception {
        TestBooks.layImageBook(app, "9-3-1", "On main", 0, 1, BookshelfTest.NO_LIMIT, TestBooks.page(1, 30, 40));
        TestBooks.layImageBook(app, "9-3-2", "On second", 0, 2, BookshelfTest.NO_LIMIT, TestBooks.page(2, 30, 40));
        BookListActivity books = Robolectric.buildActivity(BookListActivity.class).setup().get();
        BookshelfTest.idle();
        ListView list = books.findViewById(R.id.BookList_ListView_main);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("On main", text(list, 0, R.id.ListViewColBook_TextView_book_name));
        // Shelf 1 shows the main shelf name, and shelf 2 shows the default new-shelf name, which
        // has not been renamed.
        assertEquals(app.getString(R.string.com_main_shelfname), text(list, 0, R.id.ListViewColBook_TextView_shelf_name));
        assertEquals(app.getString(R.string.com_new_shelf), text(list, 1, R.id.ListViewColBook_TextView_shelf_name));

        // The click is on row 1, which holds "On second", and the positive button confirms the
        // dialog that appears before the viewer opens.
        list.performItemClick(list.getChildAt(1), 1, 1);
        BookshelfTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ImageViewerActivity.class.getName(), shadowOf(books).getNextStartedActivity().getComponent().getClassName());

        books.findViewById(R.id.BookList_Button_edit).performClick();
        BookshelfTest.idle();
        // The delete button is pressed inside row 0 after edit mode is on, and the confirmation
        // dialog must be accepted before anything is removed.
        list.getChildAt(0).findViewById(R.id.ListViewColBook_Button_del).performClick();
        BookshelfTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        BookshelfTest.idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("On second", text(list, 0, R.id.ListViewColBook_TextView_book_name));
        // Deleting a book also removes its downloaded resource file, not just the list row.
        assertFalse(app.getFileStreamPath("9-3-1.res").exists());
    }
}
