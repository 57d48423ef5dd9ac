package jp.co.renvelor.papylessapps.viewer.mcc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

import jp.co.renvelor.papylessapps.data.track.TrackLogManager;

public class MCCViewerActivity extends Activity {
    private static final String TAG = MCCViewerActivity.class.getSimpleName();
    public static final String MCC_VIEWER_INTENT_KEY_PRD_ID = "prd_id";
    public static final String MCC_VIEWER_INTENT_KEY_VERSION = "version";
    String contentVersion = "1.0.0";
    String shopId = "";
    private String prd_id;
    File contentFile;
    String contentPath;

    public MCCViewerActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        // This runs each time the activity returns to the foreground, so writeDailyPing is called
        // each time. The upload starts only when it returns true.
        super.onResume();
        // Send tracking data once the daily ping has been recorded
        if (TrackLogManager.writeDailyPing(getApplicationContext())) {
            // The application context outlives this activity, which suits work that may go on
            // after the activity closes.
            TrackLogManager.startAsyncTrack(getApplicationContext());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
