/*
 * Checks the track log, which screens append to in files named trck_<time>_<user>.log in the app's
 * files directory. A file rotates after a set number of lines, the number of files is capped, and
 * a daily ping is written at most once a day. SendTrackIntentService posts the files to
 * StandInHost, which stores what it receives in a folder. A file is deleted after a send the
 * server received; a failed send leaves it for the next run.
 */
package jp.co.renvelor.papylessapps.data.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renvelor.papylessapps.TestBooks;
import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;
import jp.co.renvelor.papylessapps.common.PapyUserDataManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.viewer.image.ImageViewerActivity;
import stubs.StandInHost;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lists each file in the app's files directory whose name contains trck_.
     */
    private List<File> trackFiles() {
        List<File> files = new ArrayList<>();
        for (File f : app.getFilesDir().listFiles()) {
            if (f.getName().contains("trck_")) {
                files.add(f);
            }
        }
        return files;
    }

    /**
     * Runs the next queued SendTrackIntentService intent on this thread.
     */
    private void send() {
        Intent intent = TestBooks.nextService(SendTrackIntentService.class);
        Robolectric.buildIntentService(SendTrackIntentService.class, intent).handleIntent();
    }

    @Test
    public void eventsFromTheScreensReachTheTrackServerAndTheSentFileIsGone() throws Exception {
        TestBooks.layImageBook(app, "9-12-3", "Tracked", 0, 1, "9999-12-31 23:00:00", TestBooks.page(1, 30, 40));
        // Opening the shelf and then the viewer must write exactly two lines into the first track
        // file.
        Robolectric.buildActivity(BookshelfActivity.class).setup();
        Robolectric.buildActivity(ImageViewerActivity.class, new Intent(app, ImageViewerActivity.class).putExtra("prd_id", "9-12-3")).setup();
        List<String> written = Files.readAllLines(trackFiles().get(0).toPath());
        assertEquals(2, written.size());
        // Each line is a hex run, an event number between dashes and a final field, empty on the
        // shelf line and c on the viewer line.
        assertTrue(written.get(0).matches("[0-9a-f]+-1-"));
        assertTrue(written.get(1).matches("[0-9a-f]+-4-c"));

        File received = tmp.newFolder("track");
        // The host exists only for the send and is closed afterwards; it writes the first file it
        // receives as 0.log.
        try (StandInHost host = new StandInHost(tmp.newFolder("books"), tmp.newFile("accounts"), received)) {
            send();
        }
        // The server got the lines unchanged, and the sent file was removed locally.
        assertEquals(written, Files.readAllLines(new File(received, "0.log").toPath()));
        assertTrue(trackFiles().isEmpty());
    }

    @Test
    public void aFileTakesFiftyLinesBeforeANewOneStartsAndTheDailyPingIsWrittenOnce() throws Exception {
        // A fixed time a thousand seconds back, so each write below uses a known timestamp and the
        // file names can be predicted.
        int start = PapylessCommClass.getIntUNIXTIME() - 1000;
        for (int i = 0; i < 51; i++) {
            // All fifty-one writes share one timestamp and stay in a single file.
            TrackLogManager.writeTrackLog(app, 8, start, "", PapyUserDataManager.getUserData(app));
        }
        assertEquals(1, trackFiles().size());
        // The next write opens a second file.
        TrackLogManager.writeTrackLog(app, 8, start + 1, "", PapyUserDataManager.getUserData(app));
        assertEquals(2, trackFiles().size());

        // past fifty files the oldest go and the newest is written on
        String user = PapyUserDataManager.getUserData(app).getLatestUserID();
        // Adds 49 one-line files stamped start+2 to start+50, making fifty-one track files in all.
        for (int i = 2; i <= 50; i++) {
            TestBooks.write(app, "trck_" + (start + i) + "_" + user + ".log", "0-8-\n".getBytes());
        }
        // One more write trims the set to fifty by dropping the file stamped start, and appends to
        // the newest file, stamped start+50, giving it two lines.
        TrackLogManager.writeTrackLog(app, 8, start + 60, "", PapyUserDataManager.getUserData(app));
        assertEquals(50, trackFiles().size());
        assertFalse(app.getFileStreamPath("trck_" + start + "_" + user + ".log").exists());
        assertEquals(2, Files.readAllLines(app.getFileStreamPath("trck_" + (start + 50) + "_" + user + ".log").toPath()).size());

        // The first ping of the day is written, and an immediate second one is refused.
        assertTrue(TrackLogManager.writeDailyPing(app));
        assertFalse(TrackLogManager.writeDailyPing(app));
        // a ping from two days ago counts for no day: today's is written
        TestBooks.write(app, "papy_last_ping", String.valueOf(start - 2 * 86400).getBytes());
        // The test has rewritten papy_last_ping as Unix seconds two days (2 × 86400) before start.
        assertTrue(TrackLogManager.writeDailyPing(app));
    }

    @Test
    public void aFailedSendKeepsTheFileForTheNextRun() throws Exception {
        // Writes a single event line with the current time.
        TrackLogManager.writeTrackLog(app, 9, "");
        File file = trackFiles().get(0);
        // Queues the send service, which the next line runs.
        TrackLogManager.startAsyncTrack(app);
        send(); // no track server listening
        // The same single file remains, still holding its one line.
        assertEquals(List.of(file), trackFiles());
        assertEquals(1, Files.readAllLines(file.toPath()).size());
    }
}
