package jp.co.renvelor.papylessapps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.webkit.WebView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowWebView;

import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;

/** Books for the tests: page images, books laid down as the download leaves them, stand-in folders. */
public final class TestBooks {

    private TestBooks() {
    }

    /** A page image (PNG) of the given size, its colour telling the page apart. */
    public static byte[] page(int number, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40 * number % 256, 90, 200 - 30 * number % 200));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A minimal EPUB whose package document names the title. */
    public static byte[] epub(String title) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<package><metadata><dc:title>" + title + "</dc:title></metadata></package>");
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** A book in the content stand-in's folder: book.properties and its page images. */
    public static File standInBook(File folder, String prdId, String title, String ext, int openlr, byte[]... pages)
            throws IOException {
        File book = new File(folder, prdId);
        book.mkdirs();
        Files.write(new File(book, "book.properties").toPath(),
                ("title=" + title + "\next=" + ext + "\nopenlr=" + openlr + "\ndescription=about " + title + "\n")
                        .getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < pages.length; i++) {
            Files.write(new File(book, String.format("p%03d.png", i + 1)).toPath(), pages[i]);
        }
        return book;
    }

    /**
     * An image book laid down as the download leaves it: t_book row on the given shelf, .idx, .res
     * and the cover. rentalEnd is "yyyy-MM-dd HH:mm:ss" or "9999-…".
     */
    public static void layImageBook(Context context, String prdId, String title, int openlr, int shelfId,
            String rentalEnd, byte[]... pages) throws IOException {
        StringBuilder idx = new StringBuilder();
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        for (int i = 0; i < pages.length; i++) {
            idx.append(i + 1).append(',').append(res.size()).append(',').append(pages[i].length).append('\n');
            res.write(pages[i]);
        }
        write(context, prdId + ".idx", idx.toString().getBytes(StandardCharsets.UTF_8));
        write(context, prdId + ".res", res.toByteArray());
        write(context, prdId + ".jpg", pages[0]);
        register(context, prdId, title, "jpg", openlr, pages.length, shelfId, rentalEnd);
    }

    public static void register(Context context, String prdId, String title, String ext, int openlr, int pageMax,
            int shelfId, String rentalEnd) {
        PapyDBAdapter db = new PapyDBAdapter(context).open();
        db.setNewBookData(prdId, title, ext, openlr, pageMax, "", "5", shelfId, rentalEnd);
        db.close();
    }

    public static void write(Context context, String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(name))) {
            out.write(data);
        }
    }

    public static boolean isNew(Context context, String prdId) {
        return new PapyDataManager().getNewBookArray(context).contains(prdId);
    }

    /** The next started service of the given class, passing over the others (tracking). */
    public static Intent nextService(Class<?> type) {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The host's part the viewer asks for: Robolectric answers getProcessMemoryInfo with null where
     * a device gives one MemoryInfo per process (set for every test in robolectric.properties).
     */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
            }
            return infos;
        }
    }

    /** Records the WebView that loaded last, so a test can play a hidden WebView's part. */
    @Implements(WebView.class)
    public static class ShadowRecordingWebView extends ShadowWebView {
        public static WebView lastLoaded;
        @RealObject
        private WebView self;

        @Override
        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            lastLoaded = self;
        }
    }
}
