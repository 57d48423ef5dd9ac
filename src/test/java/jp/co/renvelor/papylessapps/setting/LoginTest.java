/*
 * Covers the sign-in screen against StandInHost, whose accounts file lists reader@example with
 * password secret. A listed account opens the store and leaves a session cookie, refusals show
 * their own messages, and a saved id is stored encrypted and filled in again later. A further test
 * checks that PapyEncryptor reverses PapyLoginSettingManager's encryption. AsyncTasks run inline,
 * so a click finishes its whole login before the test idles the main looper.
 */
package jp.co.renvelor.papylessapps.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.nio.file.Files;
import java.security.Key;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.data.encrypt.PapyEncryptor;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;
import stubs.StandInHost;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInHost host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startLoginStandIn() throws Exception {
        // The accounts file the host checks logins against, one id=password pair per line.
        java.io.File accounts = tmp.newFile("accounts");
        Files.writeString(accounts.toPath(), "reader@example=secret\n");
        host = new StandInHost(tmp.newFolder("books"), accounts, tmp.newFolder("track"));
        // Runs each AsyncTask body on the calling thread, so the login request completes inside
        // performClick.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * Builds a fresh login screen for each attempt, fills both fields, presses login and runs the
     * posted results. It returns the controller so callers can drive further lifecycle steps.
     */
    private ActivityController<SettingLoginActivity> signIn(String id, String pw) {
        ActivityController<SettingLoginActivity> login = Robolectric.buildActivity(SettingLoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.SettingLoginEdtiView_mail)).setText(id);
        ((EditText) login.get().findViewById(R.id.SettingLoginEdtiView_pass)).setText(pw);
        login.get().findViewById(R.id.SettingLoginButton_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /**
     * Message text of the newest alert dialog.
     */
    private String latestMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void listedAccountSignsInAndTheStoreGetsTheSession() {
        SettingLoginActivity login = signIn("reader@example", "secret").get();
        // Success starts the store web viewer and closes the login screen.
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewerPapyless.class.getName(), store.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The store opens at papy_server followed by path_top.
        assertEquals(app.getString(R.string.papy_server) + app.getString(R.string.path_top), store.getStringExtra("SET_URL"));

        // Starting the store sets the session cookie, so it has to run before the cookie is read.
        Robolectric.buildActivity(WebViewerPapyless.class, store).setup();
        String cookies = CookieManager.getInstance().getCookie("http://www.storefront.example/shop/");
        // The cookie string is the assertion message; USC1 must carry 32 hex digits.
        assertTrue(cookies, cookies.matches(".*USC1=[0-9a-f]{32}.*"));
    }

    @Test
    public void refusalsAreReported() {
        SettingLoginActivity wrong = signIn("reader@example", "guess").get();
        // A wrong password starts nothing and shows the default error.
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertEquals(app.getString(R.string.pg_login_err_def), latestMessage());

        signIn("", "secret");
        // An empty id and an empty password each have their own message.
        assertEquals(app.getString(R.string.pg_login_err_input_id), latestMessage());
        signIn("reader@example", "");
        assertEquals(app.getString(R.string.pg_login_err_input_pass), latestMessage());

        // a store cookie whose serial is not a number opens the form all the same
        Intent fromStore = new Intent(app, SettingLoginActivity.class).putExtra("login_cookie", "renta_ser=x12;");
        // The serial after renta_ser= is x12, not a number, and the form must still open instead
        // of finishing.
        assertFalse(Robolectric.buildActivity(SettingLoginActivity.class, fromStore).setup().get().isFinishing());

        // With no active network the attempt reports the first network error. This case comes last
        // because the missing network stays for the rest of the test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signIn("reader@example", "secret");
        assertEquals(app.getString(R.string.pg_login_err_network1), latestMessage());
    }

    @Test
    public void savedIdIsStoredEncryptedAndComesBackNextTime() {
        // The remember-id box is checked but login is never pressed, so the id has to be saved as
        // the screen is torn down by pause, stop and destroy.
        ActivityController<SettingLoginActivity> login = Robolectric.buildActivity(SettingLoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.SettingLoginEdtiView_mail)).setText("reader@example");
        ((EditText) login.get().findViewById(R.id.SettingLoginEdtiView_pass)).setText("secret");
        ((CheckBox) login.get().findViewById(R.id.SettingLoginCheckBox_mail)).setChecked(true);
        login.pause().stop().destroy();

        PapyDBAdapter db = new PapyDBAdapter(app).open();
        // Column 1 of the user row holds the stored id and column 2 the stored password.
        Cursor user = db.getUserData();
        user.moveToFirst();
        String storedId = user.getString(1);
        String storedPass = user.getString(2);
        user.close();
        db.close();
        // The id is not kept as plain text, and no password is kept at all.
        assertNotEquals("reader@example", storedId);
        assertEquals("", storedPass);

        // A new screen decrypts the id back into its field and leaves the password empty.
        SettingLoginActivity again = Robolectric.buildActivity(SettingLoginActivity.class).setup().get();
        assertEquals("reader@example", ((EditText) again.findViewById(R.id.SettingLoginEdtiView_mail)).getText().toString());
        assertEquals("", ((EditText) again.findViewById(R.id.SettingLoginEdtiView_pass)).getText().toString());
    }

    @Test
    public void encryptorRoundTripsThroughTheStoredStrings() throws Exception {
        LoginSetting setting = new LoginSetting();
        setting.setKeyStr("");
        // setNewKey fills the setting's key string, which starts empty here.
        PapyLoginSettingManager.setNewKey(setting);
        // The result is a String whose ISO-8859-1 bytes are the cipher bytes; that charset maps
        // each byte value 0 to 255 to one character and back unchanged.
        String stored = PapyLoginSettingManager.getEncryption("päss wörd", setting);
        // The key is rebuilt from the stored key string through the same charset.
        Key rebuilt = PapyEncryptor.getKey(setting.getKeyStr().getBytes("iso-8859-1"));
        byte[] plain = PapyEncryptor.decrypt(stored.getBytes("iso-8859-1"), rebuilt);
        // The plaintext uses only Latin-1 characters, so decoding it as ISO-8859-1 restores it
        // exactly.
        assertEquals("päss wörd", new String(plain, "iso-8859-1"));
        // Encrypting the same text again under the same key gives a different string.
        assertNotEquals(stored, PapyLoginSettingManager.getEncryption("päss wörd", setting));
    }
}
