/*
 * Shared constants; the request code ties the reader launch to its result.
 */
package jp.co.renvelor.papylessapps.viewer.mcc;

public class MCCCommClass {
    public static final String VIEWER_PREF_NAME = "papyViewerSetting";
    public static final int REQUEST_CODE_MCBOOK = 100;
}
