/*
 * Checks how the MCC viewer hands an epub book to EpubReaderActivity, and its failure paths. The
 * viewer resolves "prd_id" to a file in app storage and starts the reader for a result, passing
 * the file path as data. It finishes once that result returns. A missing extra, a missing file or
 * a reader that cannot open the file each end with the viewer finishing and a toast. Robolectric
 * records started activities without launching them, so the reader is built by hand from the
 * captured intent.
 */
package jp.co.renvelor.papylessapps.viewer.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import epub.reader.EpubReaderActivity;
import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.TestBooks;
import jp.co.renvelor.papylessapps.data.PapyDataManager;

@RunWith(RobolectricTestRunner.class)
public class MCCViewerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void epubFileReachesTheReaderAndTheViewerClosesWithIt() throws Exception {
        TestBooks.write(app, "9-7-1.epubx", TestBooks.epub("Seven Seas"));
        // The book file is written under the ".epubx" name, and the intent also carries a
        // "version" extra.
        Intent open = new Intent(app, MCCViewerActivity.class).putExtra("prd_id", "9-7-1").putExtra("version", "2024-01-01 00:00:00");
        MCCViewerActivity viewer = Robolectric.buildActivity(MCCViewerActivity.class, open).setup().get();

        ShadowActivity.IntentForResult toReader = shadowOf(viewer).getNextStartedActivityForResult();
        // The launch carries MCCCommClass.REQUEST_CODE_MCBOOK and the book file's absolute path.
        assertEquals(MCCCommClass.REQUEST_CODE_MCBOOK, toReader.requestCode);
        assertEquals(app.getFileStreamPath("9-7-1.epubx").getAbsolutePath(), toReader.intent.getData().getPath());
        EpubReaderActivity reader = Robolectric.buildActivity(EpubReaderActivity.class, toReader.intent).setup().get();
        assertEquals("Seven Seas", textOf(reader));
        // By the time the reader is up, the book's id heads the "read" history.
        assertEquals("9-7-1", PapyDataManager.getBookHistory(app, "read")[0]);

        // An OK result from the reader closes the viewer as well.
        shadowOf(viewer).receiveResult(toReader.intent, Activity.RESULT_OK, null);
        assertTrue(viewer.isFinishing());
    }

    /**
     * Reads the text of the first child of the content frame, where the reader shows the book's
     * text here.
     */
    private static String textOf(Activity reader) {
        android.view.ViewGroup content = reader.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void missingExtraOrFileAndAFailedReaderAreReported() throws Exception {
        // An intent with no extras at all gives the invalid-parameter toast.
        assertTrue(Robolectric.buildActivity(MCCViewerActivity.class).setup().get().isFinishing());
        assertEquals(app.getString(R.string.pg_mcc_viewer_invalid_para), ShadowToast.getTextOfLatestToast());

        // An id with no book file behind it gives the no-contents toast.
        Intent missing = new Intent(app, MCCViewerActivity.class).putExtra("prd_id", "9-7-2");
        assertTrue(Robolectric.buildActivity(MCCViewerActivity.class, missing).setup().get().isFinishing());
        assertEquals(app.getString(R.string.pg_mcc_viewer_no_contents), ShadowToast.getTextOfLatestToast());

        // Here the ".epub" file's bytes are not a zip. The viewer still starts the reader, which
        // finishes at once. Its own result code is passed back, so the viewer finishes with the
        // reader-error toast.
        TestBooks.write(app, "9-7-3.epub", "not a zip".getBytes());
        Intent broken = new Intent(app, MCCViewerActivity.class).putExtra("prd_id", "9-7-3");
        MCCViewerActivity viewer = Robolectric.buildActivity(MCCViewerActivity.class, broken).setup().get();
        ShadowActivity.IntentForResult toReader = shadowOf(viewer).getNextStartedActivityForResult();
        EpubReaderActivity reader = Robolectric.buildActivity(EpubReaderActivity.class, toReader.intent).setup().get();
        assertTrue(reader.isFinishing());
        shadowOf(viewer).receiveResult(toReader.intent, shadowOf(reader).getResultCode(), null);
        assertTrue(viewer.isFinishing());
        assertEquals(app.getString(R.string.pg_mcc_viewer_mcbookerr), ShadowToast.getTextOfLatestToast());
    }
}
