/*
 * Robolectric tests for MainActivity that build the activity once per test after faking an
 * installed WebView package and pre-granting two permissions. They then inspect the Capacitor
 * bridge's WebView through its shadow, covering window styling, the "NativeBars" JavaScript
 * interface, the download listener's hand-off to DownloadManager, and the runtime permission
 * request.
 */
package cn.valrotor.app;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.util.Pair;
import android.view.Window;
import android.webkit.DownloadListener;
import androidx.core.view.WindowCompat;
import com.getcapacitor.CapacitorWebView;
import java.util.Arrays;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Shadow of the bridge's WebView, used to read its registered JavaScript interfaces and
     * download listener.
     */
    private ShadowWebView webView;

    @Before
    public void launch() {
        // the host's part: a device has a WebView package installed
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        // The WebView package is set before the activity is built because the bridge creates its
        // WebView during setup.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // These two permissions are granted before launch so that asksOnlyForPermissionsNotGranted
        // can check that they are left out of the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, POST_NOTIFICATIONS); // granted beforehand
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // every test sees a fully resumed activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    @Test
    public void startsWithCapacitorBridge() {
        assertTrue(activity.getBridge().getWebView() instanceof CapacitorWebView);
        assertNotNull(webView.getJavascriptInterface("NativeBars"));
        assertNotNull(webView.getDownloadListener());
        // A permission request must already have been made during launch.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void windowIsEdgeToEdgeOnPaper() {
        Window window = activity.getWindow();
        assertEquals(0, window.getStatusBarColor());
        assertEquals(0, window.getNavigationBarColor());
        // The alpha byte FF means the decor background is an opaque solid colour, while both
        // system bars stay fully transparent.
        assertEquals(0xFFF6F4EF, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        // The decor-fits flag is read by reflection because the window offers no public getter for
        // it.
        assertFalse(ReflectionHelpers.<Boolean>getField(window, "mDecorFitsSystemWindows"));
        assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
        assertFalse(window.isNavigationBarContrastEnforced());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void nativeBarsGiveBarHeightsInDpAgainOnResume() {
        // The interface is removed first, so finding it again after pause and resume proves that
        // resume registers it anew.
        activity.getBridge().getWebView().removeJavascriptInterface("NativeBars");
        controller.pause().resume();
        Object bars = webView.getJavascriptInterface("NativeBars");
        assertEquals(24, (int) ReflectionHelpers.callInstanceMethod(bars, "getTop"));
        assertEquals(48, (int) ReflectionHelpers.callInstanceMethod(bars, "getBottom"));
    }

    @Test
    public void pageDownloadBecomesUpdateRequest() {
        DownloadListener listener = webView.getDownloadListener();
        // The file name for the destination comes from the URL's last segment, here app-2.1.apk.
        listener.onDownloadStart("https://example.com/dl/app-2.1.apk", "UA/1", null, "application/x-apk", 10);
        // This URL has no apk name and an HTML MIME type, yet it still yields a request; request 1
        // expects the fixed fallback name valrotor-update.apk.
        listener.onDownloadStart("https://example.com/latest", "UA/1", null, "text/html", 10);
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest apk = shadowOf(downloads.getRequest(0));
        assertEquals("https://example.com/dl/app-2.1.apk", apk.getUri().toString());
        assertEquals("application/x-apk", apk.getMimeType());
        // The page's user agent is passed on as the only request header.
        assertEquals(Arrays.asList(Pair.create("User-Agent", "UA/1")), apk.getRequestHeaders());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, apk.getNotificationVisibility());
        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        assertEquals(folder + "app-2.1.apk", apk.getDestination().getPath());
        assertEquals(folder + "valrotor-update.apk", shadowOf(downloads.getRequest(1)).getDestination().getPath());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已开始下载更新包"));
    }

    @Test
    public void refusedDownloadShowsFailure() {
        // DownloadManager.Request accepts only http and https URIs, so an ftp link should create
        // no request and show the failure toast instead.
        webView.getDownloadListener().onDownloadStart("ftp://example.com/app.apk", "UA/1", null, null, 10);
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals("下载失败，请到官网手动下载安装", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksOnlyForPermissionsNotGranted() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request holds only the permissions not granted in launch, so CAMERA and
        // POST_NOTIFICATIONS are absent.
        assertEquals(1001, request.requestCode);
        assertEquals(Arrays.asList(RECORD_AUDIO, MODIFY_AUDIO_SETTINGS, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO,
            READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // After everything is granted, a freshly built activity has nothing left to ask for, so no
        // request is recorded.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
