/*
 * Walks the settings screens. Each settings button starts its own screen, and ending the app goes
 * through MainSplashActivity with an end flag. The start-page choice is saved and decides which
 * page the launcher opens. Help opens a local page, web help and support, and the about screen
 * shows the version. The helpers click a view or dialog button and then idle the main looper, so
 * posted dialogs and starts exist before the assertions run.
 */
package jp.co.renvelor.papylessapps.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.MainSplashActivity;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.help.HelpActivity;
import jp.co.renvelor.papylessapps.help.HelpImageActivity;
import jp.co.renvelor.papylessapps.viewer.image.ViewerImageSettings;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks a view by id and runs the work it posted.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Newest dialog shown, cast to AlertDialog for button and view access.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses a button on the newest dialog and runs the posted work.
     */
    private static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Class name of the next started activity; getNextStartedActivity removes it from the queue,
     * so repeated calls take the starts in order.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsButtonsOpenTheirScreensAndEndAppGoesThroughTheLauncher() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each click's start is read at once, so every assertion sees only the start caused by
        // that button.
        click(settings, R.id.Setting_Button_main_settings);
        assertEquals(SettingMainActivity.class.getName(), next(settings));
        click(settings, R.id.Setting_Button_viewer);
        assertEquals(ViewerImageSettings.class.getName(), next(settings));
        click(settings, R.id.setting_button_login);
        assertEquals(SettingLoginActivity.class.getName(), next(settings));
        click(settings, R.id.Setting_Button_help);
        assertEquals(HelpActivity.class.getName(), next(settings));
        click(settings, R.id.Setting_Button_about_app);
        assertEquals(AboutAppActivity.class.getName(), next(settings));

        // Ending the app asks for confirmation first.
        click(settings, R.id.Setting_Button_end_app);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent end = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainSplashActivity.class.getName(), end.getComponent().getClassName());
        // The launcher is reached with flg_end set to 1 and CLEAR_TOP, and a launcher given that
        // flag finishes itself at once.
        assertEquals(1, end.getIntExtra("flg_end", 0));
        assertTrue((end.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(Robolectric.buildActivity(MainSplashActivity.class, end).setup().get().isFinishing());
    }

    @Test
    public void startPageChoiceIsSavedAndTheLauncherHonoursIt() {
        SettingMainActivity main = Robolectric.buildActivity(SettingMainActivity.class).setup().get();
        click(main, R.id.Setting_Button_set_top_page);
        // Item 3 of the start-page list is chosen; the selection posts work, so the looper is
        // idled before confirming.
        shadowOf(dialog()).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        press(DialogInterface.BUTTON_POSITIVE);
        // The choice is saved on the positive button as stored value 3.
        assertEquals(3, PapyDataManager.getStartTabSetting(app));
        MainSplashActivity splash = Robolectric.buildActivity(MainSplashActivity.class).setup().get();
        Intent first = shadowOf(splash).getNextStartedActivity();
        // With 3 saved, the launcher opens the web viewer with URL_CODE 1.
        assertEquals(WebViewerPapyless.class.getName(), first.getComponent().getClassName());
        assertEquals(1, first.getIntExtra("URL_CODE", 0));

        // Choosing item 0 and then cancelling leaves the saved value at 3.
        click(main, R.id.Setting_Button_set_top_page);
        shadowOf(dialog()).clickOnItem(0);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, PapyDataManager.getStartTabSetting(app));

        // "auto" reopens the last tab: the rentals
        PapyDataManager.saveStartTabSetting(app, 0);
        PapyDataManager.saveLastTabID(app, 3);
        splash = Robolectric.buildActivity(MainSplashActivity.class).setup().get();
        // Saved start tab 0 with last tab 3 makes the launcher pass URL_CODE 2, a different code
        // from the one start tab 3 gave above.
        assertEquals(2, shadowOf(splash).getNextStartedActivity().getIntExtra("URL_CODE", 0));
    }

    @Test
    public void helpOpensLocalWebAndSupportPagesAndTheViewerHelpPicture() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The app-top help shows a dialog whose WebView loads com_help_url, and the dialog's own
        // close button dismisses it.
        click(help, R.id.HelpHtml_Button_app_top);
        android.webkit.WebView page = dialog().findViewById(R.id.HelpDialog_webview_main);
        assertEquals(app.getString(R.string.com_help_url), shadowOf(page).getLastLoadedUrl());
        dialog().findViewById(R.id.HelpDialog_close).performClick();

        // Web help and support each ask for confirmation, then start a screen with URL_CODE 3 and
        // 4 respectively.
        click(help, R.id.HelpHtml_Button_go_web_help);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(help).getNextStartedActivity().getIntExtra("URL_CODE", 0));
        click(help, R.id.HelpHtml_Button_support);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, shadowOf(help).getNextStartedActivity().getIntExtra("URL_CODE", 0));

        HelpImageActivity picture = Robolectric.buildActivity(HelpImageActivity.class).setup().get();
        // The viewer help picture screen must have an image set on its view.
        assertNotNull(((ImageView) picture.findViewById(R.id.HelpImageVew)).getDrawable());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        // The version text is exactly Version:1.0.0, with no space after the colon.
        assertEquals("Version:1.0.0", ((TextView) about.findViewById(R.id.AboutApp_Text_version)).getText().toString());
    }
}
