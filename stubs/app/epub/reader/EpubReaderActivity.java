/*
 * Stand-in for the outside EPUB reader (a renderer that is not rebuilt here). It opens the EPUB
 * file handed to it as the intent's data and shows the book's title, read from the package
 * document that META-INF/container.xml names, so one sees which book opened. It answers RESULT_OK
 * when closed, RESULT_CANCELED when the file is not a readable EPUB.
 */
package epub.reader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EpubReaderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String title = readTitle(getIntent().getData().getPath());
            TextView view = new TextView(this);
            view.setTextSize(24f);
            view.setPadding(32, 32, 32, 32);
            view.setText(title);
            setContentView(view);
        } catch (IOException | RuntimeException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK);
    }

    static String readTitle(String path) throws IOException {
        try (ZipFile zip = new ZipFile(path)) {
            String container = read(zip, "META-INF/container.xml");
            String opf = read(zip, find(container, "full-path=\"([^\"]+)\""));
            return find(opf, "<dc:title[^>]*>([^<]*)</dc:title>").trim();
        }
    }

    private static String find(String text, String regex) throws IOException {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) {
            throw new IOException("not found: " + regex);
        }
        return m.group(1);
    }

    private static String read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new IOException("no entry " + name);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
