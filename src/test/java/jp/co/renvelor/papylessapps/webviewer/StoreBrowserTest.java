/*
 * Checks the store screen WebViewerPapyless. Each URL_CODE loads its own store page with the app's
 * user-agent suffix, the menu buttons start other screens, and the page client records the last
 * tab and routes links. Each test takes the client from the shadow WebView and calls its callbacks
 * directly, so no page really loads. Outcomes are read from the next started intent or the latest
 * dialog.
 */
package jp.co.renvelor.papylessapps.webviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;
import jp.co.renvelor.papylessapps.common.PapyUserData;
import jp.co.renvelor.papylessapps.common.PapyUserDataManager;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.setting.SettingActivity;
import jp.co.renvelor.papylessapps.setting.SettingLoginActivity;

@RunWith(RobolectricTestRunner.class)
public class StoreBrowserTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Base address that every expected store URL is built from.
     */
    private final String server = app.getString(R.string.papy_server);

    /**
     * URL_CODE chooses the page the screen loads first.
     */
    private WebViewerPapyless open(int urlCode) {
        Intent intent = new Intent(app, WebViewerPapyless.class).putExtra("URL_CODE", urlCode);
        return Robolectric.buildActivity(WebViewerPapyless.class, intent).setup().get();
    }

    private static WebView web(WebViewerPapyless store) {
        return store.findViewById(R.id.Webview_PapyWebView_main);
    }

    /**
     * Gives the class name for an explicit intent, the action for an implicit one, and null when
     * nothing was started.
     */
    private static String started(WebViewerPapyless store) {
        Intent next = shadowOf(store).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void tabsLoadTheirPagesAndAStoreLoginLinkOpensTheLoginScreen() {
        WebViewerPapyless rent = open(2);
        // Code 2 loads the rent path with a fixed query, and the user agent ends with the app's
        // marker.
        assertEquals(server + app.getString(R.string.path_rent) + "?rct=2&rbc=1002", shadowOf(web(rent)).getLastLoadedUrl());
        assertTrue(web(rent).getSettings().getUserAgentString().endsWith(" EnRentaApp/1.0.0"));

        // A saved latest user ID is in place before code 6 opens; that page then carries an "h"
        // query parameter.
        PapyUserData user = PapyUserDataManager.getUserData(app);
        user.setLatestUserID("123");
        PapyUserDataManager.saveUserData(app, user);
        WebViewerPapyless free = open(6);
        assertTrue(shadowOf(web(free)).getLastLoadedUrl().startsWith(server + app.getString(R.string.path_free) + "?h="));

        free.findViewById(R.id.menue_cloud_button).performClick();
        // The cloud button reopens the store screen with URL_CODE 2.
        assertEquals(2, shadowOf(free).getNextStartedActivity().getIntExtra("URL_CODE", 0));
        free.findViewById(R.id.menue_library_button).performClick();
        assertEquals(BookshelfActivity.class.getName(), started(free));
        free.findViewById(R.id.menue_setting_button).performClick();
        assertEquals(SettingActivity.class.getName(), started(free));

        // the page that started loading decides the tab the launcher's "auto" start reopens
        WebViewClient client = shadowOf(web(rent)).getWebViewClient();
        // A rent list page starting to load sets the last tab to 3.
        client.onPageStarted(web(rent), server + "/shop/sc/frm/rent/list.htm", null);
        assertEquals(3, PapyDataManager.getLastTabID(app));

        // The tgt parameter is a percent-encoded store address. Once decoded, it becomes the
        // back_url handed to SettingLoginActivity.
        String login = "https://secure.storefront.example/shop/sc/ssl/login.cgi?tgt="
                + "http%3A%2F%2Fwww.storefront.example%2Fshop%2Fsc%2Fread.cgi%3Fprd_tid%3D9-1";
        assertTrue(client.shouldOverrideUrlLoading(web(rent), login));
        Intent toLogin = shadowOf(rent).getNextStartedActivity();
        assertEquals(SettingLoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals("http://www.storefront.example/shop/sc/read.cgi?prd_tid=9-1", toLogin.getStringExtra("back_url"));
    }

    @Test
    public void pageClientRoutesLinksByWhereTheyLead() {
        WebViewerPapyless store = open(1);
        WebView web = web(store);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A store page returns false, so the WebView loads it itself and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, server + "/shop/sc/frm/page/list.htm"));
        assertNull(shadowOf(store).getNextStartedActivity());

        // mailto links go out as ACTION_SENDTO, and outside sites as ACTION_VIEW with the same
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@storefront.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(store).getNextStartedActivity().getAction());

        assertTrue(client.shouldOverrideUrlLoading(web, "https://twitter.com/some"));
        Intent outside = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://twitter.com/some", outside.getDataString());

        // tel links are not dialled; a dialog shows the service message instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:1"));
        assertEquals(app.getString(R.string.pg_webview_service),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // a payment app that is not installed
        shadowOf(app).checkActivities(true);
        // With checkActivities on, starting an intent that no activity resolves throws. The client
        // still returns true, so that failure is handled inside it.
        assertTrue(client.shouldOverrideUrlLoading(web, "auonemkt://pay"));
        // Turned off again so later starts in this test are recorded without resolution.
        shadowOf(app).checkActivities(false);

        // Market links show a dialog and start nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals(app.getString(R.string.pg_webview_market),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(store).getNextStartedActivity());

        // a login link returning to a site that is not the store's is followed without its return URL
        assertTrue(client.shouldOverrideUrlLoading(web,
                "https://secure.storefront.example/shop/sc/ssl/login.cgi?tgt=http%3A%2F%2Fevil.example%2F"));
        // The login screen is still started, but without back_url, because the target is not on
        // the store's host.
        assertFalse(shadowOf(store).getNextStartedActivity().hasExtra("back_url"));
    }
}
