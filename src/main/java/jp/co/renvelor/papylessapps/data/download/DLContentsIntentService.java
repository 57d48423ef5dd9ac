/*
 * Downloads one book named by the URL in the start intent. The URL is checked and split into
 * server, path, user id and product id. Over HTTP POST the code fetches, in order, a key/value
 * info record, a page index, a cover image and the content file, and saves the index, cover and
 * content as private app files named after the product id. Each stage runs only while a continue
 * flag stays set, and a failing stage removes the partial book and broadcasts an error. Progress
 * and results go out as broadcasts on the action string from the start intent. The product id,
 * total content size and bytes saved are fields that the stages share.
 */
package jp.co.renvelor.papylessapps.data.download;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.renvelor.papylessapps.common.PapyUserData;
import jp.co.renvelor.papylessapps.common.PapyUserDataManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.data.track.TrackLogManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;


/**
 * IntentService handles queued intents one at a time on a worker thread with this same instance,
 * so fields keep their values between downloads; onHandleIntent resets the maps and the error flag
 * at the start of each one.
 */
public class DLContentsIntentService extends IntentService {

    /* Constant */
    private static final String TAG = DLContentsIntentService.class.getSimpleName();


    /**
     * Extras read from the start intent: the download URL, the action name used for every
     * broadcast, and free storage in bytes, which onHandleIntent converts to whole megabytes.
     */
    public static final String INTENT_KEY_DL_URL = "dl_url";
    public static final String INTENT_KEY_ACTION = "action";
    public static final String INTENT_KEY_FREE_SIZE = "free_size";

    /**
     * Keys and values put on broadcasts; res_type tells the receiver which stage a broadcast
     * reports, and prd_id tells which book.
     */
    public static final String RESPONSE_TYPE_KEY = "res_type";
    public static final String RESPONSE_PRDID = "prd_id";
    public static final String RESPONSE_TYPE_BIBLIO = "biblio";
    public static final String RESPONSE_TYPE_INDEX = "page_index";
    public static final String RESPONSE_TYPE_CONTENTS = "contents";
    public static final String RESPONSE_TYPE_COVER = "cover";
    public static final String RESPONSE_TYPE_ERROR = "error";

    /**
     * err_type is ERR_NO_SIZE when the free-space check fails and ERR_NO_OTHER for every other
     * failure.
     */
    public static final String RESPONSE_ERR_TYPE = "err_type";
    public static final int ERR_NO_SIZE = 1;
    public static final int ERR_NO_OTHER = 2;

    /**
     * Error broadcasts also carry RESULT_OK, so a receiver has to look at res_type before trusting
     * the result value.
     */
    public static final String RESPONSE_RESULT_KEY = "result";
    public static final String RESPONSE_RESULT_OK = "OK";
    public static final String RESPONSE_RESULT_NG = "NG";


    /**
     * Byte counts sent with contents progress broadcasts: the total summed from the index and the
     * running count written so far.
     */
    public static final String RESPONSE_CON_SIZE = "contents_size";
    public static final String RESPONSE_SAVED_SIZE = "saved_size";


    /* private */
    private String mAction;
    /**
     * Created for each accepted URL in onHandleIntent and used by getBookData and getBookContents;
     * it is null before the first accepted URL and after onDestroy.
     */
    private HttpClient mClient;

    /**
     * Megabytes that must still be free once the content is stored, compared in onHandleIntent.
     */
    private static final int ROW_FREE_MEMORY_MB = 5;

    /**
     * idxHash maps each index line's first field to its start and end values; pageHash maps the
     * line's 1-based position in the index response to that field, so skipped lines leave gaps in
     * the keys.
     */
    private HashMap<String, HashMap> idxHash;
    private HashMap<Integer, String> pageHash;

    /* 総ページ数 */
    private int max_page = 0;
    /* データサイズ */
    private long contents_size_long = 0;
    /**
     * contents_size_long is the sum of the end fields in the index; saved_size_long counts bytes
     * written by getBookContents and is reset in getBookRes, so cover bytes are not counted.
     */
    private long saved_size_long = 0;

    /**
     * Taken from the URL path. getBookContents builds output file names from it and setBookData
     * copies it into BookData, so it must be set before either of them runs.
     */
    private String prd_id = "";
    /**
     * Allows at most one error broadcast per download: bloadDLError sets it after sending and
     * onHandleIntent clears it when a download starts.
     */
    private boolean flg_error_send = false;

    /**
     * コンストラクタ
     */
    public DLContentsIntentService() {
        // IntentService uses this name for its worker thread.
        super("DLContentsIntentSevice");
        Log.d(TAG,"const1");
    }
    public DLContentsIntentService(String name) {
        super(name);
        Log.d(TAG,"const0:"+name);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d(TAG,"onDestroy");

        // Only references are dropped here; the HTTP connections were already shut down at the end
        // of onHandleIntent.
        mClient = null;
        idxHash = null;
        pageHash = null;
        System.gc();
    }

    /**
     * DL処理を行う
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
        // Cleared so that an error sent for the previous intent does not block this one's error
        // broadcast.
        flg_error_send = false; //エラー送信済みフラグの初期化

        /* Bookデータのセット */
        String dl_url = intent.getStringExtra(INTENT_KEY_DL_URL);

        // Bytes become megabytes by integer division, for example 10,485,760 bytes gives 10. A
        // missing extra yields 0, and the free-space check below then does not run.
        long free_mem = intent.getLongExtra(INTENT_KEY_FREE_SIZE, 0) / 1024 /1024;
        Log.d(TAG,"free_mem = "+free_mem);

        String biblio_path = "";
        String uid = "";
        String server = "";

        // Every broadcast this service sends for this download uses this action.
        mAction = intent.getStringExtra(INTENT_KEY_ACTION);

        /* ポインタ：ページとページ開始位置 */
        idxHash = new HashMap<String,HashMap>();
        pageHash = new HashMap<Integer,String>();

        boolean dl_ok = false;
        String[] path_array;
        Log.d(TAG,"dl_url="+dl_url);
        // The URL goes on to the detailed checks only if it contains all three markers somewhere;
        // otherwise dl_ok stays false and the error path below runs.
        if(dl_url.indexOf("http://") != -1
                && dl_url.indexOf("/sc") != -1
                && dl_url.indexOf("/view_pack") != -1){
            String dl_server = dl_url.substring(7,dl_url.indexOf("/sc"));// server,uidを取得
            // In the same example the path runs from just after the server to the first "?",
            // giving "/sc/a/view_pack/P/b/U/c/index.cgi".
            String dl_path = dl_url.substring(dl_url.indexOf(dl_server)+ dl_server.length(),dl_url.indexOf("?"));// biblio_path
            Log.d(TAG,"dl_server="+ dl_server);
            Log.d(TAG,"dl_path="+dl_path);
            path_array = dl_path.split("/");
            Log.d(TAG,"path_array.length="+path_array.length);
            // Splitting that path on "/" gives nine elements with an empty one at index 0; fewer
            // than nine rejects the URL.
            if(path_array.length < 9){
                dl_ok = false;
            }else{
                // Index 4 is the product id, index 6 the user id and index 8 the script name, so
                // in the example P, U and index.cgi.
                String tmp_prd_id = path_array[4];
                String tmp_uid = path_array[6];
                String tmp_cgi = path_array[8];
                Log.d(TAG,"path_array="+path_array[0]+","+path_array[1]+","+path_array[2]+","+path_array[3]+","+path_array[4]+","+path_array[5]+","+path_array[6]+","+path_array[7]+","+path_array[8]);

                // These lines only log which check failed; the accept or reject decision is made
                // below by running the same tests again.
                if(dl_server.indexOf("dre") == -1) Log.e(TAG,"DL_URL error 1");
                if(dl_server.indexOf("archive.example") == -1 && dl_server.indexOf("vendor.example") == -1
                        && dl_server.indexOf("storefront.example") == -1) Log.e(TAG,"DL_URL error 2");
                if(!path_array[1].equals("sc")) Log.e(TAG,"DL_URL error 3");
                if(!tmp_cgi.equals("index.cgi")) Log.e(TAG,"DL_URL error 5");

                // The empty branch is the reject case. Values are copied and dl_ok is set only
                // when the server contains the required substrings, the first segment is "sc" and
                // the ninth is "index.cgi".
                if(dl_server.indexOf("dre") == -1 || (
                        dl_server.indexOf("archive.example") == -1
                                && dl_server.indexOf("vendor.example") == -1
                                && dl_server.indexOf("storefront.example") == -1) || !path_array[1].equals("sc") || !tmp_cgi.equals("index.cgi")
                        ){
                } else {
                    server = dl_server;
                    biblio_path = dl_path;
                    uid = tmp_uid;
                    prd_id = tmp_prd_id;
                    dl_ok = true;
                }
            }
        }else{
            Log.e(TAG,"URL is wrong:"+dl_url);
        }



        /* URLチェックしてDL実行 */
        if(dl_ok){

            // HttpClientの作成
            mClient = new DefaultHttpClient();
            mClient.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
            // Every later stage tests this flag, so after a failure the rest are skipped while the
            // client shutdown at the end still runs.
            boolean flg_dl_continue = true;

            /*-------------------------------------------------------------------------
             * 書籍情報を取得
             */
            HashMap<String,String> infoHash = getBookBiblioInfo(server,biblio_path,uid);
            BookData book_data = null;
            if (null != infoHash){
                // setBookData sets the product id from the URL and the user id from the URL, not
                // from the info record.
                book_data = setBookData(infoHash, uid);
                Log.d(TAG, "book_data_title="+book_data.getTitle());
                Log.d(TAG, "book_data_pageMax="+book_data.getPageMax());
                Log.d(TAG, "book_data_registDate="+book_data.getRegistDate());
                Log.d(TAG, "book_data_limit="+book_data.getRentalEndJST());

                // トラックログの記録
                if(book_data.getExt().equals("epub") || book_data.getExt().equals("epubx")){
                    TrackLogManager.writeTrackLog(getApplicationContext(), TrackLogManager.TNO_DL_START_EPUBX, book_data.getPrdID());
                }else{
                    TrackLogManager.writeTrackLog(getApplicationContext(), TrackLogManager.TNO_DL_START_IMAGE, book_data.getPrdID());
                }

            } else {
                Log.e(TAG, "getBookBiblioInfo error");
                // DLerror removes the book's stored data for prd_id and broadcasts ERR_NO_OTHER.
                DLerror(prd_id, ERR_NO_OTHER);
                flg_dl_continue = false;
            }

            /*-------------------------------------------------------------------------
             * 目次情報(Idx)を取得
             */
            if(flg_dl_continue == true){
                // getBookIndexData also sends the BIBLIO result broadcast and fills
                // contents_size_long, page count and the maps used below.
                if(getBookIndexData(infoHash,book_data) == true) {
                    /* if disk free > contents size */
                    /* 空き容量チェック */
                    boolean flg_mem_ok = true;
                    // Example: 100 MB free and 96 MB of content leaves 4, which is below 5, so the
                    // download stops with ERR_NO_SIZE. Content under 1 MB counts as 0 because of
                    // integer division.
                    if (free_mem > 0) {
                        Log.d(TAG, "free_mem:" + free_mem + "<" + ROW_FREE_MEMORY_MB);
                        long size_mb = contents_size_long / 1024 / 1024;

                        if (free_mem - size_mb < ROW_FREE_MEMORY_MB) {
                            flg_mem_ok = false;
                        }
                    }

                    if (flg_mem_ok == false) { // 空きメモリが足りない場合
                        // Cleared again so this ERR_NO_SIZE broadcast is not suppressed.
                        flg_error_send = false; //エラーを送信する
                        DLerror(prd_id, ERR_NO_SIZE);
                        flg_dl_continue = false;
                    } else {
                        bloadProgress(book_data.getPrdID(), RESPONSE_TYPE_INDEX, true); //idxを受信しました
                    }
                } else {
                    /* error */
                    Log.e(TAG,"getBookIndexData error");
                    DLerror(prd_id, ERR_NO_OTHER);

                    flg_dl_continue = false;
                }
            }

            /*-------------------------------------------------------------------------
             * Bookデータを登録
             */
            if (flg_dl_continue == true){
                // The book record is stored before cover and content are fetched, with the page
                // count already replaced by the index line count.
                Log.d(TAG,"page_num="+book_data.getPageMax()); // dbに登録

                PapyDBAdapter db_adapter = new PapyDBAdapter(this);
                db_adapter.open();
                db_adapter.setNewBookData(book_data.getPrdID(),
                        book_data.getTitle() , book_data.getExt(), book_data.getOpenlr(), book_data.getPageMax(),
                        book_data.getdescription(), book_data.getUserID(), 1, book_data.getRentalEndJST());
                db_adapter.close();

                // latestUserIDが異なる場合は上書き
                PapyUserData user_data = PapyUserDataManager.getUserData(this);
                // The saved latest user id is replaced only when it differs from the user id in
                // this download's URL.
                if(!user_data.getLatestUserID().equals(book_data.getUserID())){
                    Log.d(TAG, "over write luid:"+user_data.getLatestUserID()+"to"+book_data.getUserID());
                    user_data.setLatestUserID(book_data.getUserID());
                    PapyUserDataManager.saveUserData(this, user_data);
                }


            }

            /*-------------------------------------------------------------------------
             * PapyDataにBookのダウンロードを開始するするので保存する
             */
            if (flg_dl_continue == true){
                // The product is recorded as a new book and added to the downloading list before
                // any file transfer begins.
                Log.d(TAG, "save new book list" + book_data.getPrdID());
                PapyDataManager papy_data_manager = new PapyDataManager();
                papy_data_manager.saveNewBookData(this, book_data.getPrdID());

                // ダウンロード中リストにprd_idを追加
                papy_data_manager.saveNowDLBookData(this, book_data.getPrdID());

            }


            /*-------------------------------------------------------------------------
             * カバーデータ(jpg)を取得
             */
            if (flg_dl_continue == true){
                // A missing cover does not stop the download: both branches broadcast the COVER
                // result as true and the flag stays set.
                if(getBookCoverData(infoHash, book_data) == true){
                    bloadProgress(book_data.getPrdID(), RESPONSE_TYPE_COVER, true); // カバー画像を受信しました
                } else {
                    Log.e(TAG,"getBookCoverData error");
                    bloadProgress(book_data.getPrdID(), RESPONSE_TYPE_COVER, true);
                }
            }


            /*-------------------------------------------------------------------------
             * Resデータを取得
             */
            if (flg_dl_continue == true){
                // This is the last stage. On success the end track log is written by format; on
                // failure DLerror removes the book and sends the error.
                if(getBookRes(infoHash, book_data) == true) {
                    //トラックログ Res書き込み完了
                    if(book_data.getExt().equals("epub") || book_data.getExt().equals("epubx")){
                        TrackLogManager.writeTrackLog(getApplicationContext(), TrackLogManager.TNO_DL_END_EPUBX, book_data.getPrdID());
                    }else{
                        TrackLogManager.writeTrackLog(getApplicationContext(), TrackLogManager.TNO_DL_END_IMAGE, book_data.getPrdID());
                    }
                }else{
                    Log.e(TAG,"getBookRes error");
                    DLerror(prd_id,ERR_NO_OTHER);
                }
            }

            mClient.getConnectionManager().shutdown();


        }else{
            // prd_id is only assigned when a URL is accepted, so here it is either empty or still
            // the value from the last accepted URL.
            Log.e(TAG,"DL URL error");
            DLerror(prd_id,ERR_NO_OTHER);
        }
        // mClient outlives a single intent, so this also runs when the URL was rejected but an
        // earlier download had created a client.
        if(mClient != null){
            mClient.getConnectionManager().shutdown();
        }



    }


    // 書籍情報を取得する
    private HashMap<String,String> getBookBiblioInfo(String server,String biblio_path, String uid){
        // The info request posts a single form field asking the server for the download record.
        List<NameValuePair> post_params = new ArrayList<NameValuePair>();

        // DL実行
        post_params.add(new BasicNameValuePair("appact","dl"));
        Log.d(TAG,"server="+server+",path="+biblio_path);


        HashMap<String,String> infoHash;
        // getBookData returns the response body as a String, or null when every attempt fails.
        String result_info = (String)getBookData(server,biblio_path,post_params, "","text");
        if(result_info == null){
            return null;
        }

        // The body is comma-separated key, tab, value entries, decoded in splitResponseData.
        infoHash = splitResponseData(result_info);

        // An empty map and one with fewer than ten keys both count as a failed info request.
        if(infoHash.isEmpty()){
            infoHash = null;
        }else if(infoHash.size() < 10){
            infoHash = null;
        }

        return infoHash;
    }


    // Index情報を取得、保存する
    private boolean getBookIndexData(HashMap<String,String> infoHash, BookData book_data){

        // Without url_idx the BIBLIO result is broadcast as NG and the stage fails; with it,
        // BIBLIO is broadcast as OK before the index is fetched.
        if(infoHash.get("url_idx") != null){
            bloadProgress(book_data.getPrdID(), RESPONSE_TYPE_BIBLIO, true); // info情報を受信しました
            String get_idx_url = infoHash.get("url_idx");
            String get_idx_str = get_idx_url.replaceFirst("http://", "");
            String[] ar_idx_url_data = get_idx_str.split("/");
            String server = ar_idx_url_data[0];
            String idx_path = get_idx_str.replaceFirst(server, "");
            Log.d(TAG,"get_idx_str="+idx_path+",srv="+server);

            // The index is requested with no form fields and no Range header.
            String result_data = (String)getBookData(server,idx_path,null,"","text");
            if(result_data == null){
                return false;
            }

            // Each line is one page entry. max_page counts every line, including ones skipped
            // below, and replaces the page_max value taken from the info record.
            String[] arStrInfo = result_data.split("\n");
            max_page = arStrInfo.length;
            Log.d(TAG,"page_num="+max_page);
            book_data.setPageMax(max_page);

            String save_idx_str = "";

            contents_size_long = 0;
            for(int i = 0; i < arStrInfo.length; i++){
                String[] ar_tmp_data = arStrInfo[i].split(",");

                // Lines with fewer than three comma fields are ignored. A first field starting
                // with "code" or "Code" is a server error and aborts before the index file is
                // written.
                if(ar_tmp_data.length >= 3) {
                    if (ar_tmp_data[0].startsWith("code") || ar_tmp_data[0].startsWith("Code")) {
                        //エラー
                        return false;
                    }

                    // Only lines that are kept are written to the saved index file.
                    save_idx_str = save_idx_str + arStrInfo[i] + "\n";

                    HashMap<String, String> tmpHash = new HashMap<String, String>();
                    tmpHash.put("start", ar_tmp_data[1]);
                    tmpHash.put("end", ar_tmp_data[2]);

                    // The third field of each kept line is added to the total. For "p1,0,100" and
                    // "p2,100,250" the total is 350.
                    int end_size = Integer.parseInt(ar_tmp_data[2]);
                    contents_size_long = contents_size_long + end_size;

                    Log.d(TAG, "size=" + contents_size_long + ",end=" + end_size);
                    idxHash.put(ar_tmp_data[0], tmpHash);
                    pageHash.put(i + 1, ar_tmp_data[0]);
                }

            }
            //出力
            try {
                // Written to the private file "<prd_id>.idx", replacing any earlier one.
                String file_name = prd_id+".idx";
                // FileOutputStream
                FileOutputStream outStream = openFileOutput(file_name, MODE_PRIVATE);
                OutputStreamWriter writer = new OutputStreamWriter(outStream);
                writer.write(save_idx_str);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            Log.d(TAG,"size="+contents_size_long);
            return true;
        } else {
            bloadProgress(book_data.getPrdID(), RESPONSE_TYPE_BIBLIO, false); // info情報の受信失敗
            Log.e(TAG,"no_idx_url_data");
            return false;
        }



    }


    // 書籍の表紙画像を取得する
    private boolean getBookCoverData(HashMap<String,String> infoHash, BookData book_data){
        boolean status = false;


        // Without an "image" key the method returns false, which onHandleIntent treats as
        // non-fatal.
        if(infoHash.containsKey("image")){
            // 画像のURLを分割する
            String get_img_url = infoHash.get("image");
            // The image URL is split into server and path in the same way as the index URL.
            String get_img_str = get_img_url.replaceFirst("http://", "");
            String[] ar_img_url_data = get_img_str.split("/");
            String server = ar_img_url_data[0];
            String cover_path = get_img_str.replaceFirst(server, "");

            Log.d(TAG,"get_img_str="+cover_path+",srv="+server);

            // The "cover" type makes getBookContents save the image as "<prd_id>.jpg".
            Object result_obj = getBookContents(server,cover_path,null,"","cover");

            if(null == result_obj){
                Log.e(TAG,"DL cover file error(1)");
                status = false;
            } else {

                String cover_file_name = (String) result_obj;
                Log.d(TAG, "cover_file_name=" + cover_file_name);
                // The file's existence is only logged; any non-null file name counts as success.
                File file = getFileStreamPath(cover_file_name);
                boolean file_exists = file.exists();
                if (file_exists) {
                    Log.d(TAG,"cover file_exists");
                } else {
                    Log.e(TAG,"cover file_no_exists");
                }

                status = true;
            }
        } else {
            Log.e(TAG,"cover image can not DL");
        }


        return status;
    }

//-------------------------------------------------------------------------
    // コンテンツファイルを取得、保存する
//-------------------------------------------------------------------------
    private boolean getBookRes(HashMap<String,String> infoHash, BookData book_data){

        String  contents_path;
        // url_dat must be present in the info record; it is split into server and path like the
        // index URL.
        String get_data_url = infoHash.get("url_dat");
        String get_data_str = get_data_url.replaceFirst("http://", "");
        String[] ar_data_data = get_data_str.split("/");
        String server = ar_data_data[0];
        contents_path = get_data_str.replaceFirst(server, "");

        Log.d(TAG,"get_dat_str="+contents_path+",srv="+server);

        // Reset so that contents progress counts only this file's bytes, not the cover's.
        saved_size_long = 0;

        // The type is "contents_" plus the book's ext. "contents_jpg" saves to ".res" and every
        // other ext to ".epubx"; only jpg, epub and epubx send progress broadcasts.
        Object result_obj = getBookContents(server,contents_path,null,"","contents_"+book_data.getExt());
        if(null == result_obj){
            Log.e(TAG,"DL res file error(1)");
            return false;
        }
        String contents_file_name = (String)result_obj;
        // ファイルが存在するかどうかを確認する。
        // 指定したパスのファイルを表すインスタンスを生成
        File file2 = getFileStreamPath(contents_file_name);
        // ファイルの存在を確認
        boolean is_exists2 = file2.exists();
        if(is_exists2){
            Log.d(TAG, "contents_file_is_exists_"+contents_file_name);
            return true;
        }else{
            Log.e(TAG, "contents_file_is_not_exists_"+contents_file_name);
            return false;
        }
    }

    // BookDataを取得する
    private Object getBookData(String server, String path, List<NameValuePair> post_params,
                               String range_string,
                               String get_type){

        HttpHost host;

        HttpResponse httpResponse;
        String result = null;

        // Only a path is set, so the request target is the path and the host comes from the
        // HttpHost below.
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.path(path);

        // Requests always go to port 80 over plain http.
        host = new HttpHost(server, 80 ,HttpHost.DEFAULT_SCHEME_NAME);

        HttpPost httpPost = new HttpPost(uriBuilder.build().toString());
        // The User-Agent joins the client name, the app version name and the HTTP client name.
        String mPostAgent = PapylessCommClass.APP_CLIENT_NAME + PapylessCommClass.getAppVersionName(this) + PapylessCommClass.APP_HTTP_CLIENT_NAME;

        httpPost.setHeader("User-Agent", mPostAgent);
        // A Range header is sent only for a non-empty string; every caller here passes "".
        if(range_string.length() > 0){
            httpPost.setHeader("Range", range_string);
        }
        if(post_params != null){
            try{
                httpPost.setEntity(new UrlEncodedFormEntity(post_params));
            }catch(UnsupportedEncodingException e){
                Log.e(TAG, "setEntityError");
                e.printStackTrace();
                return result;
            }
        }
        // A blank host or request line returns null without sending anything.
        if((host.toHostString().length() < 1) || (httpPost.getRequestLine().toString().length() < 1)){
            return result;
        }
        // Up to three attempts. After each failure the wait is loop times one second, so 0, 1 and
        // then 2 seconds. The status code is not checked, so any response body is returned as
        // text.
        int retry_count = 3;
        for(int loop = 0; loop < retry_count; loop++){
            try{
                //post
                httpResponse = mClient.execute(host,httpPost);

                return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }catch(ClientProtocolException e){
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }
            try{
                Thread.sleep(loop * 1000);
            }catch(InterruptedException e){
                Log.e(TAG, "retry sleep error");
                e.printStackTrace();
                break;
            }
        }
        Log.e(TAG, "DL Error:getBookData:");

        return result;

    }

    // ContentDataを取得する
    private Object getBookContents(String server,String path,List<NameValuePair> post_params,
                                   String range_string,
                                   String get_type){

        boolean flg_success = false;
        HttpHost host;
        HttpResponse httpResponse;

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.path(path);


        String file_name = "";
        String res_kind = "";
        // Example: "contents_jpg" gives ".res", "cover" first gets ".epubx" and is then overridden
        // to ".jpg", and "contents_epub" gives ".epubx".
        if(get_type.equals("contents_jpg")){
            res_kind = ".res";
        }else{
            res_kind = ".epubx";
        }
        if(get_type.equals("cover")) res_kind = ".jpg";

        file_name = prd_id+res_kind;

        int retry_count = 3;
        // Each attempt builds a new host and request, up to three attempts with the same 0, 1 and
        // 2 second waits as getBookData.
        for(int loop = 0; loop < retry_count;loop++) {
            try {
                Log.d(TAG, "file_name=" + file_name);

                host = new HttpHost(server, 80 , HttpHost.DEFAULT_SCHEME_NAME);

                HttpPost httpPost = new HttpPost(uriBuilder.build().toString());
                String mPostAgent = PapylessCommClass.APP_CLIENT_NAME + PapylessCommClass.getAppVersionName(this) + PapylessCommClass.APP_HTTP_CLIENT_NAME;

                httpPost.setHeader("User-Agent", mPostAgent);


                // POST
                httpResponse = mClient.execute(host, httpPost);


                int status_code = httpResponse.getStatusLine().getStatusCode();
                // Any status other than 200 is only logged; flg_success stays false, so the
                // attempt is retried.
                if(status_code != HttpURLConnection.HTTP_OK) {
                    if (status_code == HttpURLConnection.HTTP_NOT_FOUND) {
                        Log.e(TAG,"request cgi is not found");

                    } else if (status_code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {

                        Log.e(TAG,"request time out");

                    } else {
                        Log.e(TAG, "request error");

                    }

                } else if(!checkDLContinue(prd_id)){ // ダウンロードを続けるかどうかを判定
                    Log.e(TAG, "ERROR:DL is stopped:"+ prd_id);
                    break;

                } else {

                    // The body is copied to the private file in chunks of up to 10,240 bytes.
                    InputStream inputStream = httpResponse.getEntity().getContent();
                    // 読み込むファイルをストリームで読み込む
                    BufferedInputStream bufferedInputStream =
                            new BufferedInputStream(inputStream,10240);

                    // 書き込むファイルを読み込み
                    BufferedOutputStream bufferedOutputStream =
                            new BufferedOutputStream(openFileOutput(file_name, MODE_PRIVATE),10240);
                    //数バイトずつ読み込むと遅いので、バッファーを用意
                    byte[] baffer = new byte[10240];
                    // size ends at -1 only when the stream is fully read; a stop leaves it at the
                    // last chunk length.
                    int size = 0;
                    //ファイルを読み込む
                    while ((size = bufferedInputStream.read(baffer)) != -1) {
                        // ダウンロードを続けるかどうかを判定

                        if(!checkDLContinue(prd_id)) {
                            Log.e(TAG, "ERROR:DL is stopped:"+ prd_id);
                            flg_success = false;
                            break;
                        }

                        //ファイルに書き込み
                        bufferedOutputStream.write(baffer, 0, size);
                        // Running total sent with each contents progress broadcast.
                        saved_size_long = saved_size_long + size;

                        // The cover type sends no progress broadcasts.
                        if(get_type.equals("contents_jpg") || get_type.equals("contents_epub") || get_type.equals("contents_epubx")){
                            bloadProgressData(prd_id,contents_size_long,saved_size_long);
                        }
                    }



                    bufferedOutputStream.flush();
                    //ファイルを閉じる

                    bufferedOutputStream.close();
                    bufferedInputStream.close();


                    // The loop reaches the end of the stream (-1) only when the download was not stopped.
                    flg_success = (size == -1);

                }


            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // After a stop mid-stream the loop waits and tries again, and the stop check before
            // reading then ends it.
            if(flg_success) break;
            try{
                Thread.sleep(loop * 1000);
            }catch(InterruptedException e){
                Log.e(TAG, "retry sleep error");
                e.printStackTrace();
                break;
            }
        }

        // null tells callers the download failed; on success they get the saved file name.
        if(!flg_success){
            file_name = null;
        }
        return file_name;

    }

//-------------------------------------------------------------------------
    // 処理状況を配信する : 進捗状況
//-------------------------------------------------------------------------
    private void bloadProgress(String prd_id,String res_type , boolean result){

        // The action comes from the start intent, so receivers must register for that same action.
        Intent intent = new Intent(mAction);

        intent.putExtra(RESPONSE_PRDID,prd_id);
        // res_type is added only for the BIBLIO, COVER and INDEX stages; other values are sent
        // without it.
        if(res_type.equals(RESPONSE_TYPE_BIBLIO) || res_type.equals(RESPONSE_TYPE_COVER) || res_type.equals(RESPONSE_TYPE_INDEX)){
            intent.putExtra(RESPONSE_TYPE_KEY, res_type);
        }

        if(result){
            intent.putExtra(RESPONSE_RESULT_KEY, RESPONSE_RESULT_OK);
        }else{
            intent.putExtra(RESPONSE_RESULT_KEY, RESPONSE_RESULT_NG);
        }

        sendBroadcast(intent);
    }


//-------------------------------------------------------------------------
    // 処理状況を配信する : 進捗情報
//-------------------------------------------------------------------------
    private void bloadProgressData(String prd_id,long contents_size,long saved_size){

        Intent intent = new Intent(mAction);

        // Contents progress always reports OK along with the total and saved byte counts.
        intent.putExtra(RESPONSE_TYPE_KEY , RESPONSE_TYPE_CONTENTS);
        intent.putExtra(RESPONSE_PRDID , prd_id);
        intent.putExtra(RESPONSE_CON_SIZE , contents_size);
        intent.putExtra(RESPONSE_SAVED_SIZE , saved_size);

        intent.putExtra(RESPONSE_RESULT_KEY, RESPONSE_RESULT_OK);

        sendBroadcast(intent);
    }


//-------------------------------------------------------------------------
    // ダウンロードを続けるかどうかを判定
//-------------------------------------------------------------------------
    private boolean checkDLContinue(String _prd_id){
        //trueで続行、falseで停止
        PapyDataManager papy_data_manager = new PapyDataManager();
        // true means continue and false means stop. getBookContents asks this before reading and
        // again before each chunk.
        return papy_data_manager.checkDLContinue(getApplicationContext(),_prd_id);

    }

    /*************************************************************************
     ダウンロード失敗時の処理
     ***********************************************************************/
    private void DLerror(String _prd_id , int err_no){
        // The book is removed through PapyDataManager using a database adapter that is opened just
        // for this call and closed afterwards.
        PapyDataManager papy_data_manager = new PapyDataManager();
        PapyDBAdapter db_adapter = new PapyDBAdapter(getApplicationContext());
        db_adapter.open();
        papy_data_manager.deleteBook(getApplicationContext(), db_adapter, _prd_id);
        db_adapter.close();

        //UIに送信
        bloadDLError(_prd_id, err_no);
    }


//-------------------------------------------------------------------------
    // エラー配信
//-------------------------------------------------------------------------
    private void bloadDLError(String _prd_id,int err_no){
        //すでに送信済みの場合は、送信しない

        if (!flg_error_send) {

            Intent intent = new Intent(mAction);

            intent.putExtra(RESPONSE_TYPE_KEY, RESPONSE_TYPE_ERROR);
            intent.putExtra(RESPONSE_PRDID, _prd_id);
            Log.e(TAG, "err:type=" + err_no);
            intent.putExtra(RESPONSE_ERR_TYPE, err_no);
            intent.putExtra(RESPONSE_RESULT_KEY, RESPONSE_RESULT_OK);

            sendBroadcast(intent);
            flg_error_send = true;
        }
    }






//-------------------------------------------------------------------------
    // BodyDataを展開する
//-------------------------------------------------------------------------
    private HashMap<String,String> splitResponseData(String response){

        HashMap<String, String> infoHash = new HashMap<String, String>();
        // Example: "title\tA%20B,ext\tepubx" gives {title: "A B", ext: "epubx"}. Splitting on
        // commas happens before URL decoding, so commas encoded as %2C survive inside values.
        String[] arStrInfo = response.split(",");
        Log.d(TAG,"length="+arStrInfo.length);
        for (int i = 0; i < arStrInfo.length; i++) {
            String arTmpData[] = arStrInfo[i].split("\t");
            // Entries without a tab are dropped and only the first two tab fields are used; for a
            // repeated key the later entry wins.
            if(arTmpData.length > 1){
                String key = arTmpData[0];
                String val = arTmpData[1];
                try {
                    val = URLDecoder.decode(val, "UTF-8");
                    val = decodeEntities(val);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                infoHash.put(key, val);
            }
        }
        return infoHash;
    }


    /**
     * HTML変換
     */
    public String decodeEntities(String text){

        // "&amp;" is replaced first, so "&amp;lt;" becomes "&lt;" and then "<".
        return text.replaceAll("&amp;","&")
                .replaceAll("&apos;","\'")
                .replaceAll("&quot;","\"")
                .replaceAll("&lt;","<")
                .replaceAll("&gt;",">")
                .replaceAll("&#039;","\'");
    }



//-------------------------------------------------------------------------
    // BookDataをセットする
//-------------------------------------------------------------------------
    private BookData setBookData(HashMap<String,String> infoHash, String user_id){
        // Defaults used when the info record lacks a key: title "no data", ext "epubx" and open_lr
        // 0.
        String prd_id = "";
        String title = "no data";
        String ext = "epubx";
        int open_lr = 0;

        String str_rental_end = "";
        String rental_end = "9999-12-31 23:00:00";

        String description = "";
        prd_id = this.prd_id;

        if(infoHash.containsKey("title")) title = infoHash.get("title");
        if(infoHash.containsKey("ext")) ext= infoHash.get("ext");
        // openlr must be numeric text when present, since it is parsed as an int.
        if(infoHash.containsKey("openlr")) open_lr = Integer.parseInt(infoHash.get("openlr"));
        if(infoHash.containsKey("limit_dt")) str_rental_end = infoHash.get("limit_dt");

        String end_y,end_m,end_d,end_h,end_i,end_s;
        // limit_dt is read as fixed-width digits: year at 0-4, month at 4-6, day at 6-8, hour at
        // 8-10, minute at 10-12 and second at 12-14, joined into "Y-M-D h:i:s".
        if(null != str_rental_end && str_rental_end.length() >= 8){
            end_y = str_rental_end.substring(0,4);
            end_m = str_rental_end.substring(4,6);
            end_d = str_rental_end.substring(6,8);
            end_h = str_rental_end.substring(8,10);
            end_i = str_rental_end.substring(10,12);
            end_s = str_rental_end.substring(12,14);
        }else{
            // 取得できなかった場合には 9999年12月31日とする
            Log.w(TAG, "end time is not set");
            end_y = "9999";
            end_m = "12";
            end_d = "31";
            end_h = "23";
            end_i = "00";
            end_s = "00";
        }
        rental_end = new StringBuilder().append(end_y).append("-").append(end_m).append("-").append(end_d)
                .append(" ").append(end_h).append(":").append(end_i).append(":").append(end_s).toString();


        if(infoHash.containsKey("description")) description = infoHash.get("description");

        // The registration and update dates are both the current time, in the app's shared
        // database date format.
        SimpleDateFormat sdf = PapylessCommClass.getPapyDBDateFormat();
        Date nowTime = new Date();
        String regist_date = sdf.format(nowTime);
        String update_date = regist_date;

        // The rental flag is always true for books downloaded here.
        Boolean rental_flr = true;

        BookData book_data = new BookData(prd_id,title,ext,open_lr,0,description,regist_date,update_date,rental_flr,user_id, rental_end);

        // This page count is only provisional; getBookIndexData later replaces it with the index
        // line count.
        if(infoHash.containsKey("page_max")) {
            book_data.setPageMax(Integer.parseInt(infoHash.get("page_max")));
        }else{
            book_data.setPageMax(0);
        }

        return book_data;
    }

}
