/*
 * Tests the game's loading screen under Robolectric against a local HTTP server that serves files
 * from a fresh temporary folder. Each test writes the files the app will fetch: the version list,
 * an optional testConfig.json, a resource zip with its files, or an APK. It then launches
 * GameActivity with a chosen device IMEI and pumps the main looper through waitFor until the
 * "loadingFrag" fragment is removed or the expected dialog shows. setUp must start the server
 * before any launch. tearDown stops the server and restores the static Config.VER_TAG and the
 * default locale, which some tests change.
 */
package com.garrania.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrania.plugin.Bridge;
import com.garrania.qmtf.mi.R;
import com.norrirel.utils.Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

/**
 * Robolectric gives each test an emulated application; the launches, dialogs, toasts and shared
 * preferences below all live in it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingFragmentTest {
    // The packaged list (assets/resVersion.txt) is version 1 with these two files.
    static final String MAIN_V2 = "print(\"main v2\")\n";
    /**
     * This is listed beside res/config.json in the version 2 list so the app sees that file as
     * unchanged; the resource test checks it is never downloaded.
     */
    static final String CONFIG_MD5 = "f3f6a62a725147bd0a5e4d105143fd5e";

    /**
     * A new folder for each test, removed afterwards; it holds the server root and the scratch
     * files md5 writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context app;
    private HttpServer server;
    private File root;
    /**
     * The base URL from the manifest meta-data; serverVersions writes it into apkUrl and resUrl so
     * every download also reaches the local server.
     */
    private String url;
    /**
     * Saved so tearDown can undo Locale.setDefault(Locale.GERMANY) in the resource-update test.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        url = App.getMetaStr("SERVER_ROOT_URL");
        root = folder.newFolder("server");
        // The port comes from the app's own URL, so the app's requests reach this server without
        // any change to the app.
        server = UpdateServer.start(Uri.parse(url).getPort(), root);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once, so the next test's setUp can bind the same port again.
        server.stop(0);
        // The tag-change test sets this static field to "other"; without the reset, later tests
        // would read the wrong tag.
        Config.VER_TAG = "release";
        Locale.setDefault(locale);
    }

    /**
     * Paths are relative to the server root, and UpdateServer maps a request path onto the same
     * root, so write("apk/game.apk", ...) is served at url + "/apk/game.apk".
     */
    private File write(String path, byte[] data) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Writes a one-item version list under the given tag. The packaged app is version 1 with
     * resources version 1, so (2, 1) leads to an APK prompt, (1, 2) to a resource prompt, and (1,
     * 1) to no prompt.
     */
    private void serverVersions(String tag, int version, int resVersion) throws Exception {
        write("sanguoUpgrade/cn/xml/" + tag + "/serverVersions.xml", ("<versions><item target=\"android\""
                + " resolution=\"default\" tag=\"release\" versin=\"" + version + "\" resVersion=\""
                + resVersion + "\" apkUrl=\"" + url + "/apk/game.apk\" resUrl=\"" + url + "/res/\"/></versions>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Version 2 of the resources: main.lua changed, config.json as packaged. */
    private void resourcesV2(String mainLua) throws Exception {
        // The served main.lua may differ from the listed md5 (the resource test passes
        // "corrupted\n"), so its download fails the check until the test rewrites it.
        File lua = write("res/src/main.lua", mainLua.getBytes(StandardCharsets.UTF_8));
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "res/resVersion.zip")));
        zip.putNextEntry(new ZipEntry(Config.RESOURCE_VERSION_FILE_NAME));
        // The first line is the version; each later line is "path md5 size". The listed size, not
        // the real file length, drives the prompt: 1048576 / 1048576 gives "1.00 M".
        zip.write(("2\nsrc/main.lua " + md5(MAIN_V2) + " 1048576\nres/config.json " + CONFIG_MD5 + " 17\n")
                .getBytes(StandardCharsets.UTF_8));
        // Closing writes the zip's central directory; without it the archive could not be read.
        zip.close();
    }

    /**
     * Hashes through the app's own Util, so the expected values have the same format as the ones
     * the app stores in its preferences.
     */
    private String md5(String text) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Util.getMD5FilePath(f.getPath());
    }

    /**
     * The IMEI must be set before the activity is built, because the test-account check compares
     * it with nameList. setup() drives the activity through create, start and resume.
     */
    private Activity launch(String imei) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Checks the condition before each round and returns as soon as it holds. Otherwise it fails
     * once 20 s have passed, and meanwhile runs the tasks that the download threads post to the
     * main looper every 20 ms.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The removal of this fragment marks the end of the update flow.
     */
    private static boolean loadingGone(Activity activity) {
        return activity.getFragmentManager().findFragmentByTag("loadingFrag") == null;
    }

    /**
     * Returns null for an older or already dismissed dialog, so only the dialog now on screen with
     * that view counts.
     */
    private static Dialog dialogOf(int layoutViewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(layoutViewId) != null ? dialog : null;
    }

    /**
     * The message is read from the TextView with id exitGameBackground inside the dialog found by
     * dialogOf.
     */
    private static String dialogText() throws InterruptedException {
        waitFor(() -> dialogOf(R.id.exitGameBackground) != null);
        return ((TextView) dialogOf(R.id.exitGameBackground).findViewById(R.id.exitGameBackground)).getText().toString();
    }

    /**
     * The folder under the app's files directory where downloaded resources end up.
     */
    private File updateDir() {
        return new File(app.getFilesDir(), ".update");
    }

    @Test
    public void withoutNetworkTheDialogShowsAndItsOkRunsTheUpdateOnceTheNetworkIsBack() throws Exception {
        serverVersions("mi", 1, 1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the dialog is already showing when launch returns, so no wait is
        // needed before the assertion.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity activity = launch("860000000000009");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Versions 1 and 1 need no update, so once the retry runs, the loading screen leaves and
        // the dialog closes.
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> loadingGone(activity));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aTestAccountReadsTheConfiguredTagAndTextsAndAnotherDeviceTheManifestTag() throws Exception {
        // Only the device with IMEI 860000000000001 is in nameList, so only it reads the "beta"
        // list; its resource text "TEST %s" is filled with the size, giving "TEST 1.00".
        write("sanguoUpgrade/cn/xml/testConfig.json", ("{\"isTest\":true,\"nameList\":\"860000000000001\","
                + "\"testURL\":\"x\",\"tag\":\"beta\",\"downloadRESDes\":\"TEST %s\"}").getBytes(StandardCharsets.UTF_8));
        serverVersions("beta", 1, 2);
        resourcesV2(MAIN_V2);
        launch("860000000000001");
        assertEquals("TEST 1.00", dialogText());

        // testConfig.json stays in place, so the second device differs only by its IMEI and must
        // read the list under the "mi" tag.
        serverVersions("mi", 1, 1);
        Activity other = launch("860000000000002");
        waitFor(() -> loadingGone(other));
        assertEquals("sanguoUpgrade/cn/xml/mi/serverVersions.xml", Config.SERVER_VERSION_FILE_PATH);
    }

    @Test
    public void anApkThatIsNotThisAppsIsDownloadedWithProgressThenDeletedWithNoInstaller() throws Exception {
        serverVersions("mi", 2, 1);
        // 3 * 1024 * 1024 / 2 = 1572864 bytes, which the prompt shows as "1.50 M".
        write("apk/game.apk", new byte[3 * 1024 * 1024 / 2]);
        Activity activity = launch("860000000000009");
        assertEquals("游戏有重要功能需要更新整包，大小为 1.50 M", dialogText());

        dialogOf(R.id.exitGameBackground).findViewById(R.id.btn_ok).performClick();
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "SanguoQunFang.apk");
        ProgressBar progress = activity.findViewById(R.id.progressBar);
        // The served bytes are all zeros, so the saved file in Downloads is deleted after the
        // download reaches 100%. The assertions that follow check that no installer activity was
        // started and that the loading screen stays.
        waitFor(() -> progress.getProgress() == 100 && !apk.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.processlayout).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(loadingGone(activity));
    }

    @Test
    public void aResourceUpdateFetchesOnlyChangedFilesRetriesABadOneAndMovesThemIntoPlace() throws Exception {
        serverVersions("mi", 1, 2);
        resourcesV2("corrupted\n");
        Activity activity = launch("860000000000009");
        // This prompt is formatted before the locale changes below, so it shows "1.00" with a
        // decimal point.
        assertEquals("        游戏有更新，更新大小为 1.00 M。是否立即更新？取消将退出游戏。", dialogText());
        ProgressBar progress = activity.findViewById(R.id.progressBar);

        // A locale with a decimal comma must not stop the download thread.
        Locale.setDefault(Locale.GERMANY);
        dialogOf(R.id.exitGameBackground).findViewById(R.id.btn_ok).performClick();
        // The first download of main.lua fails its md5 check and the app shows this toast. Writing
        // the correct content afterwards lets the app's retry succeed.
        waitFor(() -> "请检查网络状态".equals(ShadowToast.getTextOfLatestToast()));
        write("res/src/main.lua", MAIN_V2.getBytes(StandardCharsets.UTF_8));
        waitFor(() -> loadingGone(activity));

        assertEquals(MAIN_V2, new String(Files.readAllBytes(new File(updateDir(), "src/main.lua").toPath()),
                StandardCharsets.UTF_8));
        // The app downloads into "main.luatemp" first; none may be left once the update ends.
        assertFalse(new File(updateDir(), "src/main.luatemp").exists());
        assertFalse(new File(updateDir(), "res/config.json").exists());
        // The md5 of each downloaded file is stored under its path in the "resverions"
        // preferences, and the new resource version is stored in "app".
        assertEquals(md5(MAIN_V2), app.getSharedPreferences("resverions", 0).getString("src/main.lua", null));
        assertEquals(2, app.getSharedPreferences("app", 0).getInt("resversion", 0));
        assertEquals(2, Bridge.version);
        assertTrue(progress.getProgress() > 0);
    }

    @Test
    public void withNoVersionItemTheLoadingScreenLeavesAndAFailingCheckStillEndsTheUpdate() throws Exception {
        // No version list is written yet, so the server answers 404 and the loading screen must
        // still leave.
        Activity game = launch("860000000000009");
        waitFor(() -> loadingGone(game));

        write("sanguoUpgrade/cn/xml/testConfig.json", ("{\"isTest\":false,\"nameList\":\"\",\"testURL\":\"\","
                + "\"tag\":\"t\",\"downloadAPKDes\":\"%d M\"}").getBytes(StandardCharsets.UTF_8));
        serverVersions("mi", 2, 1);
        List<Boolean> ends = new CopyOnWriteArrayList<Boolean>();
        // This fragment is attached to a plain Activity, and its callback records the second
        // argument of each call. The test passes only when exactly one call, with false, has been
        // made.
        LoadingFragment.attachTo(Robolectric.buildActivity(Activity.class).setup().get(), (f, all) -> ends.add(all));
        waitFor(() -> ends.equals(List.of(false)));
    }

    @Test
    public void upToDateVersionsShowNoDialogAndTheLoadingScreenLeaves() throws Exception {
        serverVersions("mi", 1, 1);
        Activity activity = launch("860000000000009");
        waitFor(() -> loadingGone(activity));
        // This also proves no no-network or update dialog was shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aChangedTagEmptiesTheUpdateFolderAndRecordsThePackagedVersionsAndNoChangeKeepsThem()
            throws Exception {
        serverVersions("mi", 1, 1);
        Activity first = launch("860000000000009");
        waitFor(() -> loadingGone(first));
        SharedPreferences md5s = app.getSharedPreferences("resverions", 0);
        // These lines fake an earlier download: a stored md5, resource version 5, and an empty
        // file in the update folder.
        md5s.edit().putString("src/main.lua", "downloaded").commit();
        app.getSharedPreferences("app", 0).edit().putInt("resversion", 5).commit();
        File downloaded = new File(updateDir(), "src/main.lua");
        downloaded.getParentFile().mkdirs();
        downloaded.createNewFile();

        // The same tag keeps the faked state; the next launch, under a new tag, must clear it.
        Activity same = launch("860000000000009");
        waitFor(() -> loadingGone(same));
        assertTrue(downloaded.exists());
        assertEquals("downloaded", md5s.getString("src/main.lua", null));

        Config.VER_TAG = "other";
        launch("860000000000009");
        // The drop from 5 to the packaged version 1 is the sign that the tag change was handled.
        waitFor(() -> app.getSharedPreferences("app", 0).getInt("resversion", 0) == 1);
        assertFalse(downloaded.exists());
        // After the reset, the stored md5 is that of the packaged main.lua.
        assertEquals(md5("-- version 1 of the game's entry script\nprint(\"main v1\")\n"),
                md5s.getString("src/main.lua", null));
    }
}
