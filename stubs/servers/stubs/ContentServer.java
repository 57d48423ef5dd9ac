/*
 * Stand-in for the store's content server. It serves the books of a folder: one sub-folder per
 * product id (e.g. 9-12-3) holding book.properties (title, ext, openlr, limit_dt as
 * yyyyMMddHHmmss, description), the page images (.jpg/.png, in name order) and, for an EPUB book,
 * book.epub. From these files it computes what the app asks for:
 *   .../sc/view_pack/<a>/<prd_id>/<b>/<uid>/<c>/index.cgi  POST appact=dl: the book's data records
 *       ("key<TAB>value" joined by ","); any other request: a page for the store's web view
 *   /sc/idx/<prd_id>   the page index, "page,offset,size" lines of the pages laid end to end
 *   /sc/cover/<prd_id> the cover (the first page)
 *   /sc/dat/<prd_id>   the content: the pages laid end to end, or the EPUB file
 * The addresses in the data records use the host name the request came to (without a port).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ContentServer implements HttpHandler {

    private final File bookDir;

    public ContentServer(File bookDir) {
        this.bookDir = bookDir;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        // "", "sc", kind, ...
        String kind = path.length > 2 ? path[2] : "";
        File book = null;
        if (kind.equals("view_pack") && path.length > 4) {
            book = new File(bookDir, path[4]);
        } else if (path.length > 3) {
            book = new File(bookDir, path[3]);
        }
        if (book == null || !new File(book, "book.properties").isFile()) {
            StandInHost.send(exchange, 404, "text/plain", "no such book".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<byte[]> parts = parts(book);
        switch (kind) {
            case "view_pack":
                if ("dl".equals(StandInHost.form(exchange).get("appact"))) {
                    StandInHost.send(exchange, 200, "text/plain; charset=UTF-8",
                            records(book, host, path.length > 6 ? path[6] : "0", parts).getBytes(StandardCharsets.UTF_8));
                } else {
                    StandInHost.send(exchange, 200, "text/html; charset=UTF-8",
                            "<html><body>download</body></html>".getBytes(StandardCharsets.UTF_8));
                }
                break;
            case "idx":
                StringBuilder idx = new StringBuilder();
                int offset = 0;
                for (int i = 0; i < parts.size(); i++) {
                    idx.append(i + 1).append(',').append(offset).append(',').append(parts.get(i).length).append('\n');
                    offset += parts.get(i).length;
                }
                StandInHost.send(exchange, 200, "text/plain", idx.toString().getBytes(StandardCharsets.UTF_8));
                break;
            case "cover":
                List<File> pages = pages(book);
                StandInHost.send(exchange, 200, "image/jpeg", pages.isEmpty() ? new byte[0] : Files.readAllBytes(pages.get(0).toPath()));
                break;
            case "dat":
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (byte[] part : parts) {
                    all.write(part);
                }
                StandInHost.send(exchange, 200, "application/octet-stream", all.toByteArray());
                break;
            default:
                StandInHost.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static String records(File book, String host, String uid, List<byte[]> parts) throws IOException {
        Properties meta = meta(book);
        String id = book.getName();
        String base = "http://" + host + "/sc/";
        List<String[]> fields = new ArrayList<>();
        fields.add(new String[] {"prd_id", id});
        fields.add(new String[] {"uid", uid});
        for (String key : new String[] {"title", "ext", "openlr", "limit_dt", "description"}) {
            if (meta.getProperty(key) != null) {
                fields.add(new String[] {key, meta.getProperty(key)});
            }
        }
        fields.add(new String[] {"page_max", String.valueOf(isEpub(book) ? 1 : parts.size())});
        fields.add(new String[] {"url_idx", base + "idx/" + id});
        fields.add(new String[] {"image", base + "cover/" + id});
        fields.add(new String[] {"url_dat", base + "dat/" + id});
        fields.add(new String[] {"size", String.valueOf(parts.stream().mapToInt(p -> p.length).sum())});
        StringBuilder out = new StringBuilder();
        for (String[] field : fields) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(field[0]).append('\t').append(URLEncoder.encode(field[1], StandardCharsets.UTF_8));
        }
        return out.toString();
    }

    private static Properties meta(File book) throws IOException {
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(new File(book, "book.properties"))) {
            meta.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return meta;
    }

    private static boolean isEpub(File book) {
        return new File(book, "book.epub").isFile();
    }

    private static List<File> pages(File book) {
        File[] files = book.listFiles((dir, name) -> name.endsWith(".jpg") || name.endsWith(".png"));
        List<File> pages = new ArrayList<>(Arrays.asList(files));
        pages.sort(null);
        return pages;
    }

    /** What the content is made of: the page images, or the EPUB file as its one part. */
    private static List<byte[]> parts(File book) throws IOException {
        return isEpub(book) ? parts(book, List.of(new File(book, "book.epub"))) : parts(book, pages(book));
    }

    private static List<byte[]> parts(File book, List<File> files) throws IOException {
        List<byte[]> parts = new ArrayList<>();
        for (File file : files) {
            parts.add(Files.readAllBytes(file.toPath()));
        }
        return parts;
    }
}
