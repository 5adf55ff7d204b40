package app.welvifen;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Paints the status bar, navigation bar and the WebView's parent background in one
// colour so the app's content and the bars read as one continuous surface.
@CapacitorPlugin(name = "KumBars")
public class KumBarsPlugin extends Plugin {

    /**
     * Static so MainActivity can apply a colour before any page call. webParent may be null, in
     * which case only the window backdrop and bars are painted.
     */
    static void paint(Activity a, View webParent, int c, boolean light) {
        Window w = a.getWindow();
        // Window backdrop: paints behind the WebView so no other window background
        // shows through around the system bars.
        w.getDecorView().setBackgroundColor(c);
        if (webParent != null) webParent.setBackgroundColor(c);
        // Bar colours are only set directly below Android 15.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            w.setStatusBarColor(c);
            w.setNavigationBarColor(c);
        }
        // light = dark icons for a light bar; otherwise light icons on a dark bar.
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(w, w.getDecorView());
        ic.setAppearanceLightStatusBars(light);
        ic.setAppearanceLightNavigationBars(light);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String color = call.getString("color", "");
        // Color.parseColor also accepts eight-digit and named colours; the pattern allows only
        // opaque "#RRGGBB", so parseColor below cannot throw. A missing colour defaults to "" and
        // is rejected.
        if (color == null || !color.matches("#[0-9a-fA-F]{6}")) {
            call.reject("bad color", "failed");
            return;
        }
        final int c = Color.parseColor(color);
        // getBoolean can yield null; comparing against TRUE turns null into false.
        final boolean light = Boolean.TRUE.equals(call.getBoolean("light", false));
        getActivity().runOnUiThread(() -> {
            // The parent is null when the bridge or WebView isn't ready, or when the parent isn't
            // a View.
            View parent = (getBridge() != null && getBridge().getWebView() != null
                && getBridge().getWebView().getParent() instanceof View)
                ? (View) getBridge().getWebView().getParent() : null;
            paint(getActivity(), parent, c, light);
            // Resolved only after painting, so a caller awaiting set() sees the new colour
            // applied.
            call.resolve();
        });
    }
}
