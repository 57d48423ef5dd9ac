/*
 * Drives the whole download path against StandInHost, a local server that serves books laid out in
 * a temporary folder. A store link caught by WebViewerPapyless's page client starts
 * DLStartActivity, whose confirm dialog loads a page in a hidden WebView. The test then fetches
 * that page over real HTTP, reports it finished, and runs the resulting DLContentsIntentService
 * intent synchronously. Results are checked in the app's private files, in the shelf relations and
 * on the bookshelf and viewer screens. A new host and new folders are made before each test and
 * the host is closed after it.
 */
package jp.co.renvelor.papylessapps.data.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.TestBooks;
import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;
import stubs.StandInHost;

/**
 * The recording WebView shadow keeps the last WebView that loaded a page, which is how
 * startDownload finds DLStartActivity's hidden WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestBooks.ShadowRecordingWebView.class)
public class DownloadTest {

    /**
     * The %s slot takes the product id as the path segment after /a/; each test formats it with
     * the id of the book it lays out.
     */
    private static final String LINK = "http://dre1.storefront.example/sc/view_pack/a/%s/b/5/c/index.cgi?k=1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Opened in each test's setup over that test's own folders, and closed in the teardown.
     */
    private StandInHost host;
    /**
     * Folder the host serves books from; TestBooks.standInBook writes each book's files here.
     */
    private File books;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startStandIns() throws Exception {
        books = tmp.newFolder("books");
        host = new StandInHost(books, tmp.newFile("accounts"), tmp.newFolder("track"));
    }

    @After
    public void stopStandIns() {
        host.close();
    }

    /**
     * Runs everything queued on the main looper, so dialogs, toasts and activity starts posted by
     * a click exist before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the given button of the newest dialog, then lets its posted work run.
     */
    private static void clickLatestDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** The store page's link handed to the web viewer's page client; returns the screen it starts. */
    private Intent followStoreLink(String url) {
        WebViewerPapyless store = Robolectric.buildActivity(WebViewerPapyless.class).setup().get();
        WebView web = store.findViewById(R.id.Webview_PapyWebView_main);
        // The page client must claim the link by returning true; otherwise the store page would
        // load it itself and no screen would start.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        // getNextStartedActivity removes the intent from the queue, so a later call sees only
        // newer starts.
        return shadowOf(store).getNextStartedActivity();
    }

    /** DLStartActivity from the link to the started service, played as its hidden WebView would. */
    private Activity startDownload(Intent dlStart) throws Exception {
        // Building with setup runs the activity through create, start and resume, which shows the
        // download confirmation.
        Activity start = Robolectric.buildActivity(DLStartActivity.class, dlStart).setup().get();
        // Accepting the dialog makes DLStartActivity load its page in the hidden WebView.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        WebView hidden = TestBooks.ShadowRecordingWebView.lastLoaded;
        // The shadowed WebView loads nothing over the network, so the page is fetched here from
        // the host to get the server's real response.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(hidden).getLastLoadedUrl()).openConnection();
        assertEquals(200, page.getResponseCode());
        // HttpURLConnection follows same-protocol redirects, so getURL after the response gives
        // the final address; passing that to onPageFinished reports what the WebView would report
        // after a redirect.
        shadowOf(hidden).getWebViewClient().onPageFinished(hidden, page.getURL().toString());
        // onPageFinished must have started the download service; its intent is taken from the
        // queue of started services and handled on this thread.
        Intent service = TestBooks.nextService(DLContentsIntentService.class);
        Robolectric.buildIntentService(DLContentsIntentService.class, service).handleIntent();
        // Lets the broadcasts and UI updates posted by the service reach the activity.
        idle();
        return start;
    }

    /**
     * Reads a whole file from the app's private files directory into memory.
     */
    private static byte[] read(Context context, String name) throws Exception {
        try (InputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * Returns the shelf whose relation list contains prdId, or -1 if no shelf does. Column 1 holds
     * the comma-terminated list and column 0 the shelf id. A comma is added in front so the search
     * for ",id," matches whole ids only: ",9-12-34," does not contain ",9-12-3,". If the id is on
     * several shelves, the last row scanned wins.
     */
    private int shelfOf(String prdId) {
        PapyDBAdapter db = new PapyDBAdapter(app).open();
        Cursor c = db.getAllRelations();
        int shelf = -1;
        while (c.moveToNext()) {
            if (("," + c.getString(1)).contains("," + prdId + ",")) {
                shelf = c.getInt(0);
            }
        }
        c.close();
        db.close();
        return shelf;
    }

    @Test
    public void storeLinkDownloadsTheBookOntoTheMainShelf() throws Exception {
        // Three distinct 60 by 80 page images, whose byte lengths fix the offsets checked below.
        byte[][] pages = {TestBooks.page(1, 60, 80), TestBooks.page(2, 60, 80), TestBooks.page(3, 60, 80)};
        TestBooks.standInBook(books, "9-12-3", "Three Pages", "jpg", 0, pages);

        Intent dlStart = followStoreLink(String.format(LINK, "9-12-3"));
        assertEquals(DLStartActivity.class.getName(), dlStart.getComponent().getClassName());
        Activity start = startDownload(dlStart);

        // the pre-download closes after the cover and opens the bookshelf
        assertTrue(start.isFinishing());
        // The shelf intent is kept to build the bookshelf later, so the shelf receives the same
        // extras.
        Intent shelfIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(BookshelfActivity.class.getName(), shelfIntent.getComponent().getClassName());

        // A new book lands on shelf 1.
        assertEquals(1, shelfOf("9-12-3"));
        // The index has one line per page in the form number,offset,length, each offset being the
        // sum of the earlier pages' lengths. With lengths 100, 120 and 90 it would read 1,0,100
        // then 2,100,120 then 3,220,90.
        assertEquals("1,0," + pages[0].length + "\n2," + pages[0].length + "," + pages[1].length + "\n3,"
                + (pages[0].length + pages[1].length) + "," + pages[2].length + "\n",
                new String(read(app, "9-12-3.idx"), "UTF-8"));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] p : pages) {
            all.write(p);
        }
        // The .res file is the pages joined in order, matching the index offsets, and the .jpg
        // file is the first page alone, the cover.
        assertArrayEquals(all.toByteArray(), read(app, "9-12-3.res"));
        assertArrayEquals(pages[0], read(app, "9-12-3.jpg"));

        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class, shelfIntent).setup().get();
        // Idling lets the shelf's posted work, such as the end-of-download toast, run before the
        // grid is read.
        idle();
        GridView grid = shelf.findViewById(R.id.BookShelf_ViewPager_main).findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        // The freshly downloaded book's cell shows the new mark.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.GridViewItem_ImageView_new_mark).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pg_bookshelf_end_download_msg),
                ShadowToast.getTextOfLatestToast());

        // and it opens
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The shelf tells the viewer which book to open through the prd_id extra.
        Intent viewer = shadowOf(shelf).getNextStartedActivity();
        assertEquals("9-12-3", viewer.getStringExtra("prd_id"));
        Activity reader = Robolectric.buildActivity(jp.co.renvelor.papylessapps.viewer.image.ImageViewerActivity.class, viewer)
                .setup().get();
        idle();
        // The seek text shows page one of three, matching the three pages in the index.
        assertEquals("1/3", ((android.widget.TextView) reader.findViewById(R.id.seek_no_text)).getText().toString());
    }

    @Test
    public void epubBookIsStoredAsEpubx() throws Exception {
        // For type epubx the book's page is laid out as usual, and the EPUB bytes the download
        // must deliver are written next to it as book.epub.
        File book = TestBooks.standInBook(books, "9-40-1", "An Epub", "epubx", 1, TestBooks.page(1, 30, 40));
        byte[] epub = TestBooks.epub("An Epub");
        Files.write(new File(book, "book.epub").toPath(), epub);

        startDownload(followStoreLink(String.format(LINK, "9-40-1")));

        // The EPUB is stored byte for byte under the .epubx name with no .res file, and the data
        // manager still counts the download as finished.
        assertArrayEquals(epub, read(app, "9-40-1.epubx"));
        assertFalse(app.getFileStreamPath("9-40-1.res").exists());
        assertTrue(new PapyDataManager().checkDLEnd(app, "9-40-1"));
    }

    @Test
    public void unusableLinksAreRefused() throws Exception {
        // links DLStartActivity can't parse, lack their query or product, or forward to a host that is not a store's
        for (String link : new String[] {"http://dre1.storefront.example/sc/other/index.cgi?x=1",
                "http://dre1.storefront.example/sc/android.cgi", "http://dre1.storefront.example/sc/dc/csrv",
                "http://dre1.storefront.example/sc/view_pack/",
                "http://dre1.storefront.example/sc/android.cgi?go=http://dre1.other.example/sc/view_pack/a/9-12-3/b/5/c/index.cgi?k=1"}) {
            // Each link goes straight to DLStartActivity as its data URI, without passing through
            // the store page.
            Intent wrong = new Intent(app, DLStartActivity.class).setData(android.net.Uri.parse(link));
            // The link itself is the assertion message, so a failure names the link that was not
            // refused.
            assertTrue(link, Robolectric.buildActivity(DLStartActivity.class, wrong).setup().get().isFinishing());
            // Every refusal shows the canceled toast.
            assertEquals(app.getString(R.string.pg_dlstart_dl_canceled), ShadowToast.getTextOfLatestToast());
        }

        // a page on a host that is not a store's: the service downloads nothing
        Intent service = new Intent(app, DLContentsIntentService.class)
                .putExtra("dl_url", "http://dre1.other.example/sc/view_pack/a/9-12-3/b/5/c/index.cgi?k=1")
                .putExtra("action", "co.papy.papylessapps.GET");
        // The host does have a book under this id, so only the host named in dl_url differs from a
        // working download.
        TestBooks.standInBook(books, "9-12-3", "Three Pages", "jpg", 0, TestBooks.page(1, 30, 40));
        Robolectric.buildIntentService(DLContentsIntentService.class, service).handleIntent();
        // Neither an index file nor a shelf relation exists afterwards, so nothing was stored.
        assertFalse(app.getFileStreamPath("9-12-3.idx").exists());
        assertEquals(-1, shelfOf("9-12-3"));
    }

    @Test
    public void alreadyDownloadedBookAsksBeforeOverwriting() throws Exception {
        // An earlier copy of 9-12-3 already sits in the app's files, while the host offers a
        // different two-page version.
        TestBooks.layImageBook(app, "9-12-3", "Old", 0, 1, "9999-12-31 23:00:00", TestBooks.page(1, 30, 40));
        TestBooks.standInBook(books, "9-12-3", "New", "jpg", 0, TestBooks.page(1, 30, 40), TestBooks.page(2, 30, 40));
        Activity start = Robolectric.buildActivity(DLStartActivity.class, followStoreLink(String.format(LINK, "9-12-3")))
                .setup().get();
        // Opening the link asks about overwriting instead of going straight to the download
        // confirmation.
        assertEquals(app.getString(R.string.pg_dlstart_dl_pre_overwrite_msg),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Declining closes the screen and starts no download service.
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(start.isFinishing());
        assertNull(TestBooks.nextService(DLContentsIntentService.class));
    }

    @Test
    public void cancelOnTheShelfDeletesTheRunningDownload() throws Exception {
        // a download under way: registered, listed as downloading, content not complete
        TestBooks.layImageBook(app, "9-12-3", "Running", 0, 1, "9999-12-31 23:00:00",
                TestBooks.page(1, 30, 40), TestBooks.page(2, 30, 40));
        // A ten-byte .res leaves the content incomplete, and saveNowDLBookData records 9-12-3 as
        // the book being downloaded.
        TestBooks.write(app, "9-12-3.res", new byte[10]);
        new PapyDataManager().saveNowDLBookData(app, "9-12-3");

        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        // The shelf finds the recorded download and shows its progress bar on opening.
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.BookShelf_LinearLayout_progress_bar).getVisibility());
        // A progress broadcast on the download action: 270 of 1000 bytes saved gives 270 × 100 /
        // 1000 = 27, shown as Downloading 27%.
        app.sendBroadcast(new Intent("co.papy.papylessapps.GET").putExtra("result", "OK").putExtra("res_type", "contents")
                .putExtra("prd_id", "9-12-3").putExtra("contents_size", 1000L).putExtra("saved_size", 270L));
        idle();
        assertEquals("Downloading 27%", ((android.widget.TextView) shelf.findViewById(R.id.BookShelf_TextView_download)).getText().toString());
        // Cancel asks for confirmation, and accepting it must remove the download completely.
        shelf.findViewById(R.id.ShelfButton_dlcancel).performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);

        // Afterwards no download is pending, the book is on no shelf, its partial .res is deleted,
        // the progress bar is gone and the grid has no cells.
        assertFalse(new PapyDataManager().checkDLContinue(app, "9-12-3"));
        assertEquals(-1, shelfOf("9-12-3"));
        assertFalse(app.getFileStreamPath("9-12-3.res").exists());
        assertEquals(View.GONE, shelf.findViewById(R.id.BookShelf_LinearLayout_progress_bar).getVisibility());
        assertEquals(0, ((ViewGroup) shelf.findViewById(R.id.BookShelf_ViewPager_main).findViewById(R.id.gridview)).getChildCount());
    }
}
