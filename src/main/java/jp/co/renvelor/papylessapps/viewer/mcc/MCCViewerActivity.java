/*
 * Opens a downloaded product in the EPUB reader and closes once the reader returns. onCreate reads
 * a product id from the launching intent and looks for the matching local file. If the id or the
 * file is missing, it exits early through finishWithMessage, which logs and toasts the error.
 * Otherwise it records the open and starts the reader for a result. onActivityResult then finishes
 * this activity, showing an error unless the reader returned RESULT_OK.
 */
package jp.co.renvelor.papylessapps.viewer.mcc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import epub.reader.EpubReaderActivity;
import jp.co.renvelor.en_renta.R;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.track.TrackLogManager;

public class MCCViewerActivity extends Activity {
    private static final String TAG = MCCViewerActivity.class.getSimpleName();
    public static final String MCC_VIEWER_INTENT_KEY_PRD_ID = "prd_id";
    public static final String MCC_VIEWER_INTENT_KEY_VERSION = "version";
    /**
     * Kept as the default when the intent has no version extra.
     */
    String contentVersion = "1.0.0";
    String shopId = "";
    private String prd_id;
    File contentFile;
    /**
     * Stays null until a content file is found, so error logs written before that end in ":null".
     */
    String contentPath;

    public MCCViewerActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        prd_id = intent.getStringExtra(MCC_VIEWER_INTENT_KEY_PRD_ID);
        if (intent.getStringExtra(MCC_VIEWER_INTENT_KEY_VERSION) != null) {
            contentVersion = intent.getStringExtra(MCC_VIEWER_INTENT_KEY_VERSION);
        }
        if (prd_id == null || prd_id.length() < 1) {
            finishWithMessage(R.string.pg_mcc_viewer_invalid_para);
            return;
        }
        // Looks in the app's private files directory, preferring the .epubx name and trying .epub
        // only when no .epubx file exists.
        contentFile = getFileStreamPath(prd_id + ".epubx");
        if (!contentFile.exists()) {
            contentFile = getFileStreamPath(prd_id + ".epub");
        }
        if (!contentFile.exists()) {
            finishWithMessage(R.string.pg_mcc_viewer_no_contents);
            return;
        }
        contentPath = contentFile.getAbsolutePath();
        // 読書開始ログの追記、閲覧履歴の追加
        TrackLogManager.writeTrackLog(getApplicationContext(), TrackLogManager.TNO_FILE_OPEN_EPUBX, prd_id);
        TrackLogManager.startAsyncTrack(getApplicationContext());
        PapyDataManager.addReadHistory(getApplicationContext(), "read", prd_id);
        // EPUBリーダーに渡す
        Intent i_reader = new Intent(this, EpubReaderActivity.class);
        i_reader.setData(Uri.fromFile(contentFile));
        startActivityForResult(i_reader, MCCCommClass.REQUEST_CODE_MCBOOK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored and leave this activity open.
        if (requestCode == MCCCommClass.REQUEST_CODE_MCBOOK) {
            if (resultCode != RESULT_OK) {
                finishWithMessage(R.string.pg_mcc_viewer_mcbookerr);
            } else {
                finish();
            }
        }
    }

    /**
     * Calling finish does not stop onCreate, so callers must return right after this call.
     */
    private void finishWithMessage(int res_id) {
        Log.e(TAG, getString(res_id) + ":" + contentPath);
        Toast.makeText(this, getString(res_id), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Send tracking data once the daily ping has been recorded
        if (TrackLogManager.writeDailyPing(getApplicationContext())) {
            TrackLogManager.startAsyncTrack(getApplicationContext());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
