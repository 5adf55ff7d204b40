/*
 * Base for tests that drive MainActivity's plugins through the Capacitor bridge under Robolectric.
 * start launches the activity before each test, send posts a message to the "androidBridge"
 * interface as the web layer would, and reply polls the WebView's evaluated JavaScript for the
 * answer to that callback id.
 */
package app.welvifen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and calls its plugins the way the web layer does, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    MainActivity activity;
    ShadowWebView web;
    int calls;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        web = shadowOf(activity.getBridge().getWebView());
    }

    String send(String plugin, String method, String options) {
        // Ids are unique within a test, so the first send is "c1" and the next "c2". The options
        // text is spliced in raw, so it must already be a JSON object.
        String id = "c" + ++calls;
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + id
                + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Runs the main looper while the plugin thread works, until what is looked for is there. */
    <T> T await(Callable<T> look) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Idling runs the tasks queued on the main looper, where replies are delivered. 500
            // polls with 10 ms sleeps allow about five seconds.
            shadowOf(Looper.getMainLooper()).idle();
            T found = look.call();
            if (found != null) {
                return found;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The message that window.Capacitor.fromNative gets for that call. */
    JSONObject reply(String id) throws Exception {
        String js = await(() -> {
            // Only the latest evaluated script is checked, so a later evaluation would hide this
            // reply.
            String last = web.getLastEvaluatedJavascript();
            return last != null && last.contains("\"callbackId\":\"" + id + "\"") ? last : null;
        });
        // Keeps what lies between the first "(" and the last ")", which is the JSON argument of
        // the fromNative call.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    JSONObject call(String plugin, String method, String options) throws Exception {
        return reply(send(plugin, method, options));
    }
}
