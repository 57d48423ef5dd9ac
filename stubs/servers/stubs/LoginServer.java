/*
 * Stand-in for the store's sign-in service (not rebuilt here). It answers the app's login POST
 * (mode=std, id, pw): for an id and password listed in the accounts file (a properties file,
 * id=password) it sets the session cookie USC1 to a new token for the store's cookie domain;
 * otherwise it sets USC1=off.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class LoginServer implements HttpHandler {

    private static final String COOKIE_DOMAIN = ".storefront.example";

    private final File accountsFile;

    public LoginServer(File accountsFile) {
        this.accountsFile = accountsFile;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = StandInHost.form(exchange);
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(accountsFile)) {
            accounts.load(in);
        }
        String id = form.get("id");
        boolean ok = "std".equals(form.get("mode")) && id != null
                && form.get("pw") != null && form.get("pw").equals(accounts.getProperty(id));
        String session = ok ? UUID.randomUUID().toString().replace("-", "") : "off";
        exchange.getResponseHeaders().add("Set-Cookie", "USC1=" + session + "; Domain=" + COOKIE_DOMAIN + "; Path=/");
        StandInHost.send(exchange, 200, "text/html; charset=UTF-8",
                ("<html><body>" + (ok ? "signed in" : "refused") + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
