/*
 * Checks MainActivity's start and the KumBars plugin. The three plugins are registered and the
 * window starts dark with light status-bar icons. A set call recolours both the decor view and the
 * WebView's parent, while a bad colour keeps the default.
 */
package app.welvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.view.WindowCompat;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTest {
    int background(View v) {
        // Drops the alpha byte, so 0xFF0B0C0F compares as 0x0B0C0F.
        return 0xFFFFFF & ((ColorDrawable) v.getBackground()).getColor();
    }

    boolean lightIcons() {
        // True when the status bar is not in light appearance, that is, light icons over a dark
        // bar.
        return !WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars();
    }

    @Test
    public void startsWithPluginsAndDarkBars() {
        for (String id : new String[] {"KumGoogle", "KumBars", "KumSteps"}) {
            assertNotNull(id, activity.getBridge().getPlugin(id));
        }
        assertEquals(0x0B0C0F, background(activity.getWindow().getDecorView()));
        assertTrue(lightIcons());
    }

    @Test
    public void barsPaintWindowAndWebParent() throws Exception {
        assertTrue(call("KumBars", "set", "{\"color\":\"#112233\",\"light\":true}").getBoolean("success"));
        assertEquals(0x112233, background(activity.getWindow().getDecorView()));
        assertEquals(0x112233, background((View) activity.getBridge().getWebView().getParent()));
        // "light":true asks for a light bar, so the icons turn dark.
        assertFalse(lightIcons());
    }

    @Test
    public void barsRejectBadColour() throws Exception {
        // Eight hex digits, a colour with alpha, is refused, and the default background stays.
        JSONObject error = call("KumBars", "set", "{\"color\":\"#11223344\"}").getJSONObject("error");
        assertEquals("bad color", error.getString("message"));
        assertEquals("failed", error.getString("code"));
        assertEquals(0x0B0C0F, background(activity.getWindow().getDecorView()));
    }
}
