/*
 * Configures the Capacitor-hosted window to draw edge to edge behind transparent system bars over
 * a paper-colored background, then wires up the WebView. onCreate sets up the window and then
 * calls the bar bridge, the download listener and the permission request, in that order. onResume
 * repeats the two WebView hooks, and each returns silently until the bridge and its WebView exist.
 * Page-started downloads go to the system DownloadManager and are always saved under an .apk file
 * name.
 */
package cn.valrotor.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * ValroTor Android 主壳。
 * - 沉浸式状态栏/导航栏（纸色界面）
 * - 运行时权限申请（麦克、相机、读取媒体、通知）
 * - WebView 下载监听（APK 升级下载到系统下载目录）
 * - JS 桥：window.NativeBars.getTop()/getBottom() 返回系统栏 dp 高度
 */
public class MainActivity extends BridgeActivity {

    /**
     * Request code sent with the permission batch, so the result callback can be matched to this
     * request.
     */
    private static final int REQ_PERMISSIONS = 1001;
    // 纸色 #f6f4ef
    private static final int PAPER = 0xFFF6F4EF;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content now lays out under the status and navigation bars with no system padding, so the
        // page has to pad itself using the NativeBars heights.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Android 10+：显式关闭系统对导航栏的强制对比
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Because both bars are transparent, this background shows through them and the bar areas
        // look paper-colored.
        getWindow().setBackgroundDrawable(new ColorDrawable(PAPER));
        // Dark status-bar icons, so they stay readable on the light paper color.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
            .setAppearanceLightStatusBars(true);
        attachBarBridge();
        setupDownloadListener();
        requestRuntimePermissions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-running both hooks covers a WebView that was not ready during onCreate; re-adding the
        // interface under the same name replaces the earlier object.
        setupDownloadListener();
        attachBarBridge();
    }

    private void attachBarBridge() {
        if (bridge == null || bridge.getWebView() == null) return;
        // Heights come from platform dimen resources; a missing resource yields 0 rather than an
        // error.
        int top = pxToDp(getResourceDimenPx("status_bar_height"));
        int bot = pxToDp(getResourceDimenPx("navigation_bar_height"));
        bridge.getWebView().addJavascriptInterface(new BarBridge(top, bot), "NativeBars");
    }

    private int getResourceDimenPx(String name) {
        // getIdentifier returns 0 when no such resource exists, which becomes 0 px and then 0 dp.
        int resId = getResources().getIdentifier(name, "dimen", "android");
        if (resId == 0) return 0;
        return getResources().getDimensionPixelSize(resId);
    }

    private int pxToDp(int px) {
        if (px <= 0) return 0;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: 63 px at density 2.625 gives 63 / 2.625 = 24 dp; the float division is rounded
        // to the nearest int.
        return Math.round(px / dm.density);
    }

    /** 提供给 JS 的同步接口：返回 dp 数值（整数） */
    private static class BarBridge {
        /**
         * Values are fixed when the bridge is attached and only change when attachBarBridge runs
         * again.
         */
        private final int topDp;
        private final int bottomDp;
        BarBridge(int topDp, int bottomDp) {
            this.topDp = topDp;
            this.bottomDp = bottomDp;
        }
        /**
         * Only methods carrying this annotation are callable from JavaScript, and each returns a
         * plain int synchronously.
         */
        @JavascriptInterface
        public int getTop() { return topDp; }
        @JavascriptInterface
        public int getBottom() { return bottomDp; }
    }

    private void setupDownloadListener() {
        if (bridge == null || bridge.getWebView() == null) return;
        bridge.getWebView().setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                try {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    // Forwards the WebView's user agent, so the server sees the same client as the
                    // page.
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setAllowedOverMetered(true);
                    request.setAllowedOverRoaming(true);
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    // Example: a guessed name "update.bin" becomes "valrotor-update.apk", while
                    // "App.APK" is kept because the check is case-insensitive.
                    if (!fileName.toLowerCase().endsWith(".apk")) fileName = "valrotor-update.apk";
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(MainActivity.this, "已开始下载更新包，完成后在通知栏点击安装（需允许「未知来源」）", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "下载失败，请到官网手动下载安装", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void requestRuntimePermissions() {
        List<String> need = new ArrayList<>();
        String[] candidates = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.POST_NOTIFICATIONS,
        };
        for (String p : candidates) {
            // Only permissions not yet granted are collected, so an empty list means no dialog is
            // shown.
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                need.add(p);
            }
        }
        if (!need.isEmpty()) {
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), REQ_PERMISSIONS);
        }
    }
}
