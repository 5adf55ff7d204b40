package app.welvifen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the app's public privacy page in an external browser, then closes itself.
 */
public class KumHealthRationaleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fitness-app.example/privacy")));
        } catch (Exception ignored) {
            // No app can open the link; just dismiss.
        }
        // Runs whether or not the browser opened, so this activity never stays on screen.
        finish();
    }
}
