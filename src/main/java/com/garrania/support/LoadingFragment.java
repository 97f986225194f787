/*
 * Runs the startup update check that a host activity shows while the game loads. It checks network
 * access, resolves server settings, and compares the installed APK and resource versions with a
 * version list fetched over HTTP. attachTo adds the fragment and calls init, which resolves URLs
 * on a worker thread and then posts startGame to the UI thread; startGame resets local state when
 * the build changed, and handleUpdate fetches the server list on another thread. An outdated APK
 * leads to a prompt and, on consent, a download whose package name and signatures are compared
 * with the installed app before the system installer opens. Newer resources lead to a prompt and
 * then per-file downloads into temporary files that are MD5-checked, retried, and renamed into
 * place only when every file succeeds, with the result sent to UpdateCompleteListener from a
 * worker thread.
 */
package com.garrania.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrirel.utils.FileUtils;
import com.norrirel.utils.HttpUtil;
import com.norrirel.utils.Util;
import com.garrania.alarm.MyAlarm;
import com.garrania.fortest.ForTest;
import com.garrania.plugin.Bridge;
import com.garrania.qmtf.mi.R;
import com.garrania.support.ServerVersions.VersionItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoadingFragment extends Fragment {
    /**
     * Root view inflated in onCreateView; progress updates posted from worker threads look up
     * their widgets in it, so it must exist before a download reports progress.
     */
    private View thisView;
    public static final String TAG = "Main";
    private Activity activity;
    /**
     * Receives the final result; set by attachTo before init runs, and called from worker threads
     * rather than the UI thread.
     */
    private UpdateCompleteListener callback;

    /**
     * Server version list kept from handleUpdate so that the APK prompt's OK button can start the
     * download with it later.
     */
    private ServerVersions sv;

    /**
     * Base URL of this build's resource files, taken from the server item in checkAPKVersion;
     * downloadResVersions and downloadChangedRes append relative paths to it, so it stays empty if
     * no item matched.
     */
    private String urlResourceRoot = "";
    private SharedPreferences mAppPreferences;
    /**
     * Maps each resource's relative path to the MD5 of the copy on disk; a missing or different
     * value marks that file for download.
     */
    private SharedPreferences mResVersionPreferences;
    /**
     * Static editor over the resource MD5 preferences, created in init and used by checkFirstLoad,
     * dealWithFirstResVersions and renameTempFiles.
     */
    private static SharedPreferences.Editor mResVersionEditor;

    /**
     * Version code of the installed APK, read in checkFirstLoad and compared with the server
     * item's version in checkAPKVersion.
     */
    private int apkVersion = 0;
    /**
     * Bytes to download for changed resources, summed by checkChangedRes for the confirmation
     * prompt.
     */
    private long totalSize = 0;
    /**
     * Server resource list waiting for the user's answer in showLoadingAlert; its OK button passes
     * it to downloadChangedRes.
     */
    private ResVersions m_srvResVersions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thisView = inflater.inflate(R.layout.activity_main, container, false);
        return thisView;
    }

    /**
     * Uses activity, so it must run after attachTo has set it. Without a network it shows the
     * retry prompt and stops here; that prompt's retry button calls init again, which checks the
     * network once more.
     */
    private void init(){
        if (!checkNetworkState())
            return;

        mAppPreferences = activity.getSharedPreferences("app", Context.MODE_PRIVATE);
        mResVersionPreferences = activity.getSharedPreferences("resverions",
                Context.MODE_PRIVATE);
        mResVersionEditor = mResVersionPreferences.edit();

        Config.URL_ROOT=App.getMetaStr("SERVER_ROOT_URL");
        Log.d("Tiny","Config.URL_ROOT="+Config.URL_ROOT);
        Config.ALARM_LIST_URL = App.getMetaStr("ALARM_LIST_URL");
        // Downloaded data lives in a hidden update folder under the app's private files directory;
        // every later save path is built from this prefix, which ends with a separator.
        Config.APP_DATA_PATH = activity.getFilesDir().getAbsolutePath() +
            File.separator + ".update" + File.separator;

        // create .nomedia for filter processing by media scanner.
        File nomedia = new File(Config.APP_DATA_PATH + ".nomedia");
        if (!nomedia.exists()) {
            nomedia.getParentFile().mkdirs();
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The test config is fetched with a blocking HTTP call, so this runs off the UI thread;
        // startGame is posted back only after SERVER_VERSION_FILE_PATH is set, because
        // loadServerVersions builds its URL from it.
        new Thread(new Runnable(){
            @Override
            public void run(){
                if (ForTest.forTest==null){
                    ForTest.forTest=new ForTest();
                }
                // Defaults are restored first so each init starts from the same state before the
                // fetched config and device IMEI are applied.
                ForTest.forTest.setDefault();
                Config.TEST_CONFIG_PATH=Config.URL_ROOT+File.separator+
                    "sanguoUpgrade/cn/xml/"+Config.TEST_CONFIG_FILE;
                Log.d("Tiny","Config.TEST_CONFIG_PATH="+Config.TEST_CONFIG_PATH);
                ForTest.forTest.setConfig(HttpUtil.get(Config.TEST_CONFIG_PATH, ""),
                    Bridge.getIMEI());
                if (ForTest.forTest.isTestValid())
                    Log.d("Tiny","这个账号访问测试环境");
                else
                    Log.d("Tiny","这个账号访问正式环境");
                // A device accepted by the test config reads the version list from the test tag's
                // folder, any other from the UPDATE_TAG manifest value; a tag X gives
                // sanguoUpgrade/cn/xml/X/ followed by the version file name.
                Config.SERVER_VERSION_FILE_PATH = "sanguoUpgrade/cn/xml/"+
                    (ForTest.forTest.isTestValid()?ForTest.forTest.getTag():App.getMetaStr("UPDATE_TAG"))+
                    File.separator + Config.SERVER_VERSION_FILE_NAME;
                Log.d("Tiny","Config.SERVER_VERSION_FILE_PATH="+Config.SERVER_VERSION_FILE_PATH);
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        startGame();
                    }
                });
            }
        }).start();
    }

    /**
     * Returns true when Util reports a network. Otherwise it shows a prompt, returns false so init
     * stops, and leaves the next step to the buttons: retry calls init again, cancel ends the
     * process.
     */
    private boolean checkNetworkState() {
        if (!Util.getNetworkState(activity)) {
            final AlertDialog dlg = new AlertDialog.Builder(activity).create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
            final Window window = dlg.getWindow();
            window.setContentView(R.layout.mydialognetwork);
            // Any key press, including back, ends the process rather than only closing the prompt.
            dlg.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    dlg.cancel();
                    System.exit(0);
                    return true;
                }
            });
            Button btnok = (Button) window.findViewById(R.id.btn_ok);
            btnok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.cancel();
                    init();
                }
            });

            Button btncancel = (Button) window.findViewById(R.id.btn_cancel);
            btncancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.cancel();
                    System.exit(0);
                }
            });
            return false;
        } else {
            return true;
        }
    }

    /**
     * Order matters: checkFirstLoad reads apkVersion and may wipe stored versions before
     * handleUpdate compares them with the server. Both start on the UI thread; handleUpdate moves
     * the network work to its own thread.
     */
    private void startGame() {
        Log.i(TAG, " startGame ++++");
        checkFirstLoad();
        handleUpdate();
    }

    /**
     * The stored target, resolution, version code and tag describe the build whose data is on
     * disk; they are compared with the current Config values and the installed version code.
     */
    private void checkFirstLoad() {
        apkVersion = Util.getVersionCode(activity, activity.getPackageName());

        String target = mAppPreferences.getString("target", Config.TARGET_DEFAULT);
        String resolution = mAppPreferences.getString("resolution",
                Config.RESOLUTION_DEFAULT);
        int version = mAppPreferences.getInt("version", Config.APK_VERSION_DEFAULT);
        String tag = mAppPreferences.getString("tag", Config.VER_TAG_DEFAULT);

        File f = new File(Config.APP_DATA_PATH);
        // Any mismatch, for example stored version 5 against apkVersion 6, replaces the stored
        // settings, clears the resource MD5 map and empties the downloaded data folder.
        if (!(target.equals(Config.TARGET) && resolution.equals(Config.RESOLUTION)
                && version == apkVersion && tag.equals(Config.VER_TAG))) {
            // 应用初装或者升级
            SharedPreferences.Editor edit = mAppPreferences.edit();

            edit.putString("target", Config.TARGET);
            edit.putString("resolution", Config.RESOLUTION);
            edit.putInt("version", apkVersion);
            edit.putString("tag", Config.VER_TAG);
            edit.putBoolean("unMoveRes", true);
            // The emptied folder holds no update: the packaged versions are recorded again.
            edit.putInt("resversion", 0);
            edit.commit();
            // With the MD5 map cleared, every server resource counts as changed until
            // dealWithFirstResVersions records the packaged list again.
            mResVersionEditor.clear().commit();

            if (f.exists()) {
                // Deleting the folder also removes the .nomedia file created in init; mkdirs
                // recreates only the empty folder.
                FileUtils.deleteFile(f);
                f.mkdirs();
            }
        }

        // Ensures the folder exists even when no reset happened.
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * On a worker thread: fetch the version list, then either offer an APK update or sync resource
     * versions and compare them with the server. Any exception along the way reports false to the
     * callback.
     */
    private void handleUpdate() {
        Log.i(TAG, "handleUpdate  ++++ ");
        new Thread() {
            @Override
            public void run() {
                try {
                    sv = loadServerVersions();
                    // checkAPKVersion also stores urlResourceRoot and starts the alarm, so it must
                    // run before the resource steps, which build URLs from that root.
                    if (!checkAPKVersion(sv)) {
                        VersionItem item = sv.findItem(Config.TARGET, Config.RESOLUTION, Config.VER_TAG);
                        if (item != null) {
                            // The size is shown in megabytes with two decimals, e.g. 5242880 bytes
                            // gives 5.00, inserted into the format string from ForTest.
                            long size = Util.getOnlineFileSize(item.apkUrl);
                            DecimalFormat df = new DecimalFormat("0.00");
                            final String downloadAPKData = String.format(ForTest.forTest.getDownloadAPK(), 
                                df.format(1.0f * size / 1024 / 1024));
                            // Dialogs are built on the UI thread, hence the post; no callback is
                            // sent on this path, so the flow waits for the user's choice.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoadingApkAlert(downloadAPKData);
                                }
                            });
                        }
                    } else {
                        // dealWithFirstResVersions sets Bridge.version, which downloadResVersions
                        // compares with the server's resource version; checkResVersionAndDown
                        // treats a null list as nothing to update.
                        dealWithFirstResVersions();
                        ResVersions srvResVersions = downloadResVersions(sv);
                        checkResVersionAndDown(srvResVersions);
                    }
                } 
                catch (Exception e) {
                    e.printStackTrace();
                    callback.onUpdateComplete(LoadingFragment.this, false);
                }
            }
        }.start();
    }

    /**
     * Downloads the server version list into the same relative path under APP_DATA_PATH and parses
     * the saved file. A failed download or parse is only logged, and the returned object is used
     * by the caller either way.
     */
    private ServerVersions loadServerVersions() {
        Log.i(TAG, "loadServerVersions  ++++ ");
        Log.d("Tiny", "Config.SERVER_VERSION_FILE_PATH=" + Config.SERVER_VERSION_FILE_PATH);
        ServerVersions serverVersions = new ServerVersions();
        String urlSrvVersion = Config.URL_ROOT + File.separator + Config.SERVER_VERSION_FILE_PATH;
        String savePath = Config.APP_DATA_PATH + Config.SERVER_VERSION_FILE_PATH;
        Log.i(TAG, "loadServerVersions  ++++ urlSrvVersion value :  " + urlSrvVersion);
        // The current time as session value gives each fetch of the list a distinct URL.
        boolean isSuc = httpDownload(urlSrvVersion, savePath, "loading new server version", String.valueOf(System.currentTimeMillis()));
        if (!isSuc) {
            Log.d("[UPDATE]", String.format("Download %s fail!", Config.SERVER_VERSION_FILE_PATH));
        }
        if (!serverVersions.loadFromFile(savePath)) {
            Log.d("[UPDATE]", String.format("Load %s fail!", Config.SERVER_VERSION_FILE_PATH));
        }
        return serverVersions;
    }

    /**
     * Streams urlPath into saveFilePath and returns true when the stream ends; returns false when
     * the server reports no positive length or any exception occurs. The target is deleted before
     * the request, so a failed call leaves no earlier copy. tag names the file in progress text,
     * and the value loadapk also drives the on-screen progress bar.
     */
    private boolean httpDownload(String urlPath, String saveFilePath, String tag,
        String etag) {
        boolean isApk = "loadapk".equals(tag);
        RandomAccessFile saveFile = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            Log.i(TAG, "httpDownload  "
                                + "  ++++ ");
            FileUtils.deleteFile(saveFilePath);
            makeDir(saveFilePath);
            // etag becomes the session query value; callers pass a timestamp, a resource list
            // version, a file MD5 or an empty string, so the URL changes when the expected content
            // does.
            urlPath = urlPath + "?session=" + etag;

            URL url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            // getContentLength returns -1 when the length is unknown, which ends the call here as
            // a failure; the length is also the divisor of every percentage below.
            long fileLength = conn.getContentLength();

            if (fileLength <= 0) {
                return false;
            }

            // Mode rwd writes file content to storage synchronously on each write.
            saveFile = new RandomAccessFile(saveFilePath, "rwd");
            is = conn.getInputStream();
            String fileName = FileUtils.getFileName(saveFilePath);
            // An empty tag keeps the file name from the path in the progress text.
            if (!"".equals(tag)) {
                fileName = tag;
            }
            long progress = 0;

            // 自定义状态监听
            updateNotify(String.format(Locale.CHINESE, "%s - %d%%", fileName,
                progress * 100 / fileLength));

            byte[] buffer = new byte[102400];
            int length = 0;
            while ((length = is.read(buffer)) != -1) {
                saveFile.write(buffer, 0, length);
                progress += length;

                // Long arithmetic, e.g. 51200 of 204800 bytes gives 25.
                final long percent = progress * 100 / fileLength;

                String msg = String.format(Locale.CHINESE, "%s - %d%%", fileName,
                        progress * 100 / fileLength);
                // Only the APK download moves the visible bar here; resource downloads update it
                // once per file in downloadChangedRes.
                if (isApk) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView textView=(TextView) thisView.findViewById(R.id.updating_label);
                            TextView tipTextView = (TextView) thisView.findViewById(R.id.tipTex);
                            ProgressBar progressBar=(ProgressBar) thisView.findViewById(R.id.progressBar);
                            thisView.findViewById(R.id.processlayout)
                            .setVisibility(View.VISIBLE);
                            textView.setText("游戏更新中请勿关闭……"+(int) percent+"%");
                            progressBar.setProgress((int) percent);
                            tipTextView.setText(tip);
                        }
                    });
                }
                // 自定义状态监听
                updateNotify(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (saveFile != null) {
                    saveFile.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return true;
    }

    /**
     * Wraps msg in a pooled Message with code 4 and posts it to updateDownloadHandler.
     */
    private void updateNotify(String msg) {
        Message command = Message.obtain();
        command.what = 4;
        command.obj = msg;
        updateDownloadHandler.sendMessage(command);
    }

    /**
     * Creates the parent directories of filePath, taken as everything before the last separator; a
     * path with no separator creates nothing.
     */
    private static void makeDir(String filePath) {
        try {
            int index = filePath.lastIndexOf(File.separator);
            if (index != -1) {
                String dir = filePath.substring(0, index);
                File d = new File(dir);
                if (!d.exists()) {
                    d.mkdirs();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static handler bound to the looper of the thread that loads the class. For code 0 it stores
     * arg1, divided by 10000 when above 100000, e.g. 250000 gives 25; other codes do nothing.
     */
    private static Handler updateDownloadHandler = new Handler() {
        private int maxLength = 0;

        @Override
        public void handleMessage(Message msg) {
            Thread thread = Thread.currentThread();
            if (thread.isInterrupted()) {
                return;
            }
            switch (msg.what) {
            case 0:
                System.out.println("msg.what=0 msg.arg1=" + msg.arg1);
                if (msg.arg1 > 100000) {
                    maxLength = msg.arg1 / 10000;
                } else {
                    maxLength = msg.arg1;
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Returns false only when the server has an item for this build with a version above
     * apkVersion; with no item, or an equal or lower version, the APK counts as current. When an
     * item is found it also stores its resource URL and the alarm list URL and delay, then starts
     * the alarm.
     */
    private boolean checkAPKVersion(ServerVersions serverVersions) {
        Log.i(TAG, "checkAPKVersion   ++++ ");
        VersionItem item = serverVersions.findItem(Config.TARGET, Config.RESOLUTION,
                Config.VER_TAG);
        if (item != null) {
            urlResourceRoot = item.resUrl;
            SharedPreferences.Editor edit = mAppPreferences.edit();
            edit.putString(MyAlarm.ALARM_LIST_URL_NAME, Config.ALARM_LIST_URL);
            edit.putLong(MyAlarm.DELAYTIMENAME, MyAlarm.delayTimeSeed);
            edit.commit();
            MyAlarm.initAlarm(activity);
            if (item.version <= apkVersion) {
                Log.d("[UPDATE]", "APK version is newest");
                return true;
            } else {
                Log.d("[UPDATE]", "APK version is old, need to update");
                return false;
            }
        }
        return true;
    }
    /**
     * A hint picked at random in attachTo and shown under the progress bar during downloads.
     */
    private String tip;

    /**
     * Asks whether to download the new APK; information is the size text built in handleUpdate.
     */
    private void showLoadingApkAlert(String information) {
        final AlertDialog dlg = new AlertDialog.Builder(activity).create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        final Window window = dlg.getWindow();
        window.setContentView(R.layout.mydialogapk);
        // Returning true consumes every key, so back cannot dismiss the prompt; only the two
        // buttons close it.
        dlg.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        Button btnok = (Button) window.findViewById(R.id.btn_ok);
        btnok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.cancel();
                // The download blocks, so it runs on a new thread, using the sv stored by
                // handleUpdate.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateApkWithHttp(sv);
                    }
                }).start();
            }
        });
        Button btncancel = (Button) window.findViewById(R.id.btn_cancel);
        btncancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.cancel();
                System.exit(0);
            }
        });
        TextView tv = (TextView) window.findViewById(R.id.exitGameBackground);
        tv.setText(information);
    }

    /**
     * Downloads the APK into the public Downloads folder under a fixed name, checks it, and on a
     * match hands it to the package installer through ACTION_VIEW and reports false to the
     * callback. A failed download is only logged and sends no callback.
     */
    private void updateApkWithHttp(ServerVersions serverVersions) {
        Log.i(TAG, "httpDownAPK ++++");
        VersionItem item = serverVersions.findItem(Config.TARGET, Config.RESOLUTION,
                Config.VER_TAG);

        if (item == null) {
            return;
        }

        String urlSrvVersion = item.apkUrl;
        File desFile = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath() + "/SanguoQunFang.apk");
        if (desFile.exists()) {
            desFile.delete();
        }

        String savePath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath() + "/SanguoQunFang.apk";
        boolean isSuc = httpDownload(urlSrvVersion, savePath, "loadapk", "");

        if (!isSuc) {
            Log.i(TAG, "download failed !!");
        } else if (!isSignedLikeThisApp(savePath)) {
            Log.i(TAG, "downloaded apk does not match this app !!");
            FileUtils.deleteFile(savePath);
        } else {
            Log.i(TAG, "download success !!");
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(Uri.fromFile(new File(savePath)),
                    "application/vnd.android.package-archive");
            Log.i(TAG, "download over  http !!");
            startActivity(intent);
            callback.onUpdateComplete(this, false);
        }
    }

    /**
     * True only when the archive parses, declares this app's package name, and has a signature
     * array equal to the installed one element by element in the same order; missing data or a
     * failed lookup gives false.
     */
    private boolean isSignedLikeThisApp(String apkPath) {
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || !activity.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads the resource list packaged with the app and, if its version is above the stored
     * resversion, records its MD5 entries and version, so files shipped in the APK are not
     * downloaded again. Either way Bridge.version ends as the higher of the two, e.g. stored 0
     * after a reset and packaged 7 gives 7.
     */
    private void dealWithFirstResVersions() {
        int pversion = mAppPreferences.getInt("resversion", 0);
        ResVersions resVersions = loadResVersions();

        if (pversion < resVersions.getVersion()) {
            Bridge.version = resVersions.getVersion();
            resVersions.assignToSharedpreferences(mResVersionEditor);
            SharedPreferences.Editor edit = mAppPreferences.edit();
            edit.putInt("resversion", resVersions.getVersion());
            edit.commit();

        } else {
            Bridge.version = pversion;
        }

    }

    /**
     * Fetches and parses the server's zipped resource list only when the item's resVersion is
     * above Bridge.version, e.g. 12 against 10; otherwise returns null, which the caller reads as
     * up to date. A failed download or parse is only logged and the object is still returned.
     */
    private ResVersions downloadResVersions(ServerVersions serverVersions)
            throws IOException {

        VersionItem item = serverVersions.findItem(Config.TARGET, Config.RESOLUTION,
                Config.VER_TAG);
        // With no item for this build, there is no server resource list to fetch.
        if (item == null) {
            return null;
        }
        Log.d("[UPDATE]",
                String.format("Download %s ...", Config.RESOURCE_VERSION_LOAD_PATH));

        ResVersions srvResVersions = null;
        Log.d("Tiny", "[a,b]=" + item.resVersion + ", " + Bridge.version);
        if (item.resVersion > Bridge.version) {
            String urlSrvVersion = urlResourceRoot
                    + "resVersion.zip";
            Log.d("Tiny", "urlSrvVersion=" + urlSrvVersion);
            String savePath = Config.APP_DATA_PATH
                    + Config.RESOURCE_VERSION_LOAD_PATH;
            Log.d("Tiny", "savePath=" + savePath);
            Log.i(TAG, "downloadResVersions FUNC urlSrvVersion :  " + urlSrvVersion
                    + " savePath :  " + savePath);
            File filecheckRes = new File(savePath);
            if (filecheckRes.exists()) {
                filecheckRes.delete();
            }
            // The list version is the session value, so each new list version is fetched from its
            // own URL.
            boolean isSuc = httpDownload(urlSrvVersion, savePath, "", item.resVersion
                    + "");
            if (!isSuc) {
                Log.d(
                        "[UPDATE]",
                        String.format("Download %s fail!",
                                Config.RESOURCE_VERSION_LOAD_PATH));
            }
            srvResVersions = new ResVersions();
            if (!srvResVersions.loadFromZip(savePath)) {
                Log.d(
                        "[UPDATE]",
                        String.format("Load %s fail!",
                                Config.RESOURCE_VERSION_LOAD_PATH));
            }
        } else {
            srvResVersions = null;
        }
        return srvResVersions;
    }

    /**
     * Re-reads Bridge.version from the stored resversion, then shows the download prompt when the
     * server list is newer and otherwise reports success. The prompt path returns with no
     * callback; downloadChangedRes sends it later.
     */
    public void checkResVersionAndDown(ResVersions srvResVersions)
            throws IOException {
        Log.i(TAG, " checkResVersionAndDown +++   ");
        Bridge.version = mAppPreferences.getInt("resversion", 0);
        if (srvResVersions != null) {
            final long updateVersion = srvResVersions.getVersion();
            if (updateVersion > Bridge.version) {
                // Kept in a field because the prompt and its OK button run later on other threads.
                this.m_srvResVersions = srvResVersions;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingAlert();
                    }
                });
                return;
            }
        }
        callback.onUpdateComplete(this, true);
    }

    /**
     * checkChangedRes must run before the text is built, because it fills totalSize; back is
     * consumed as in the APK prompt.
     */
    private void showLoadingAlert() {
        final AlertDialog dlg = new AlertDialog.Builder(activity).create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        final Window window = dlg.getWindow();
        window.setContentView(R.layout.mydialog);
        dlg.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        Button btnok = (Button) window.findViewById(R.id.btn_ok);
        btnok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadChangedRes(m_srvResVersions);
                    }
                }).start();
            }
        });
        Button btncancel = (Button) window.findViewById(R.id.btn_cancel);
        btncancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
                System.exit(0);
            }
        });
        checkChangedRes(m_srvResVersions);
        TextView tv = (TextView) window.findViewById(R.id.exitGameBackground);
        DecimalFormat df = new DecimalFormat("0.00");
        // E.g. 3145728 bytes gives 3.00 in the prompt text.
        float total = 1.0f * totalSize / 1024 / 1024;
        tv.setText(String.format(ForTest.forTest.getDownloadRES(),df.format(total)));
    }

    /**
     * Sums the sizes of entries whose local MD5 is missing or different, skipping the resource
     * version file itself, with sizes read from the list's size map by the same key. It also
     * clears the shared tempMap.
     */
    private void checkChangedRes(ResVersions srvResVersions) {
        totalSize = 0;
        tempMap.clear();
        HashMap<String, Long> sizeMap = srvResVersions.getSizeMap();
        for (Map.Entry<String, String> entry : srvResVersions.getMap().entrySet()) {
            String url = entry.getKey();
            String localMD5 = mResVersionPreferences.getString(url, null);
            boolean isResVersionFile = url.contains(Config.RESOURCE_VERSION_FILE_NAME);
            String srvMD5 = entry.getValue();
            if (localMD5 == null || !localMD5.equals(srvMD5)) {
                if (!isResVersionFile) {
                    totalSize += sizeMap.get(url);
                }
            }
        }
    }

    /**
     * Parses the resource version list at RESOURCE_VERSION_SAVE_PATH; on failure it only logs and
     * returns the object as it stands.
     */
    private ResVersions loadResVersions() {
        ResVersions resVersions = new ResVersions();
        if (!resVersions.loadFromFile(Config.RESOURCE_VERSION_SAVE_PATH, true)) {
            Log.d("[UPDATE]", String.format("Load %s fail",
                    Config.RESOURCE_VERSION_SAVE_PATH));
        }
        return resVersions;
    }

    /**
     * Static map from relative path to MD5 of files verified in their temporary copies;
     * renameTempFiles moves exactly these into place.
     */
    private static Map<String, String> tempMap = new HashMap<String, String>();

    /**
     * Downloads each changed file of the server list, retrying a file every 5 seconds, and stops
     * at the first file that still fails. Only when every file succeeds are the temporary copies
     * renamed, the version stored and true reported; otherwise false is reported.
     */
    private void downloadChangedRes(ResVersions srvResVersions) {
        // The share is parsed back below, so it is formatted with a '.' in every locale.
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        int index = 0;
        // Starts true so a list with nothing to download counts as success.
        boolean isSuccess = true;
        int resCount = srvResVersions.getMap().size();
        tempMap.clear();
        for (Map.Entry<String, String> entry : srvResVersions.getMap().entrySet()) {
            try {
                String url = entry.getKey();
                String localMd5 = mResVersionPreferences.getString(url, null);
                // Regular files go to the path plus temp and are moved later; the resource version
                // file is written to its final path directly and its MD5 is not checked.
                String savePath = Config.APP_DATA_PATH + url;
                String savePathTmp = savePath + "temp";
                index++;
                boolean isResVersionFile = url.contains(Config.RESOURCE_VERSION_FILE_NAME);
                if (!isResVersionFile) {// 如果不是resVersions文件，使用临时文件
                    savePath = savePathTmp;
                }
                String srvMD5 = entry.getValue();
                int step = 0;
                // Files whose stored MD5 matches the server's are skipped but still counted in
                // index.
                if (localMd5 == null || !localMd5.equals(srvMD5)) {
                    Util.logI(this.getClass().getName(), savePath);
                    do {
                        isSuccess = httpDownload(urlResourceRoot + url, savePath, "",
                                srvMD5);

                        if (isSuccess && !isResVersionFile) {
                            String md5 = Util.getMD5FilePath(savePath);
                            if (md5 == null || !md5.equals(srvMD5)) {
                                FileUtils.deleteFile(savePath);
                                isSuccess = false;
                            } else {
                                // 成功后保存地址信息，最后覆盖原文件
                                tempMap.put(url, srvMD5);
                                // Fraction of list entries handled, rounded to two places; e.g. 1
                                // of 4 formats as .25, parses to 0.25 and shows 25%.
                                final double progress = Double
                                        .parseDouble(df.format(index * 1.0f
                                                / resCount * 1.0f));
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView textView=(TextView) thisView.findViewById(R.id.updating_label);
                                        TextView tipTextView = (TextView) thisView.findViewById(R.id.tipTex);
                                        ProgressBar progressBar=(ProgressBar) thisView.findViewById(R.id.progressBar);
                                        thisView.findViewById(R.id.processlayout)
                                        .setVisibility(View.VISIBLE);
                                        textView.setText("游戏更新中请勿关闭……"+(int) (progress*100)+"%");
                                        progressBar.setProgress((int) (progress*100));
                                        tipTextView.setText(tip);
                                    }
                                });
                            }
                        }
                        if (!isSuccess) {
                            step++;
                            // After 60 failed tries, with 59 waits of 5 seconds between them, the
                            // file is given up and the outer loop stops.
                            if (step >= 60) {
                                isSuccess = false;
                                break;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                     Toast.makeText(activity,
                                     "请检查网络状态", Toast.LENGTH_SHORT)
                                     .show();
                                }
                            });
                            Thread.sleep(5000);

                        }
                    } while (!isSuccess);
                    if (!isSuccess) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        // Renaming happens only after every file passed, so a partly failed run leaves the files
        // in use and the stored MD5s unchanged.
        if (isSuccess) {
            Bridge.version = srvResVersions.getVersion();
            renameTempFiles();
            SharedPreferences.Editor edit = mAppPreferences.edit();
            edit.putInt("resversion", srvResVersions.getVersion());
            edit.commit();
        }
        if (isSuccess) {
            callback.onUpdateComplete(this, true);
        } else {
            callback.onUpdateComplete(this, false);
        }
    }

    /**
     * allUpdated is true when resources are current and false after an error, a failed resource
     * download, or once the APK installer has been opened.
     */
    public interface UpdateCompleteListener {
        public void onUpdateComplete(LoadingFragment fragment, boolean allUpdated);
    }

    /**
     * Adds a new fragment over the activity's content view and starts the check at once; activity,
     * callback and tip must be set before init, which uses them.
     */
    public static void attachTo(Activity activity, UpdateCompleteListener c) {
        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        LoadingFragment fragment = new LoadingFragment();
        fragment.activity = activity;
        fragment.callback = c;
        transaction.add(android.R.id.content, fragment, "loadingFrag");
        // Allows the commit even after the activity saved its state; the view is created when the
        // transaction runs, not here.
        transaction.commitAllowingStateLoss();
        String[] tips=activity.getResources().getStringArray(R.array.tips);
        // Math.random() is below 1, so the index ranges from 0 to length minus 1.
        fragment.tip=tips[(int)(Math.random()*tips.length)];
        fragment.init();
    }

    /**
     * Removes the fragment that attachTo added, found by its tag; does nothing when none is
     * attached.
     */
    public static void detachFrom(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        Fragment frag = manager.findFragmentByTag("loadingFrag");
        if (frag != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(frag);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * For each verified file, deletes the old copy, moves the temp file into place and records its
     * MD5; the MD5s are committed together at the end.
     */
    private void renameTempFiles() {
        for (Map.Entry<String, String> entry : tempMap.entrySet()) {
            String url = entry.getKey();
            String localMd5 = entry.getValue();
            String path = Config.APP_DATA_PATH + url;
            String pathTmp = path + "temp";
            FileUtils.deleteFile(path);
            FileUtils.renameFile(pathTmp, path);
            mResVersionEditor.putString(url, localMd5);
            Util.logI(this.getClass().getName(), "success  " + path);
        }
        mResVersionEditor.commit();
    }
}
