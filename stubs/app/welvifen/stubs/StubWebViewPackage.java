package app.welvifen.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView provider package, which Robolectric lacks: Capacitor's bridge reads
 * its version before it loads the app.
 */
@Implements(WebView.class)
public class StubWebViewPackage extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        // A fixed name and version, unlike Android, which reports the installed provider.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.0.0";
        return info;
    }
}
