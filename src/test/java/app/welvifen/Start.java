/*
 * Launches MainActivity under Robolectric and prints the URL the WebView loaded, the decor
 * background and the ids of the three plugins. It asserts nothing and is run like a test only to
 * start the app.
 */
package app.welvifen;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app in Robolectric and prints what it shows: a start, not a test. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        System.out.println("loads: " + shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
        // The mask drops alpha and %06X pads to six digits, so a background of 0x0B0C0F prints
        // "#0B0C0F".
        System.out.printf("background: #%06X%n",
                0xFFFFFF & ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
        System.out.println("plugins: " + a.getBridge().getPlugin("KumGoogle").getId() + " "
                + a.getBridge().getPlugin("KumBars").getId() + " " + a.getBridge().getPlugin("KumSteps").getId());
    }
}
