package app.welvifen;

import android.graphics.Color;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * The startup paint passes no WebView parent, so only the window and bars are coloured, with
     * light icons.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the native plugins before the bridge is created.
        registerPlugin(KumGooglePlugin.class);
        registerPlugin(KumBarsPlugin.class);
        registerPlugin(KumStepsPlugin.class);
        super.onCreate(savedInstanceState);
        // Start with dark bars until a page asks for another colour.
        KumBarsPlugin.paint(this, null, Color.parseColor("#0B0C0F"), false);
    }
}
