/*
 * Signs in through the KumGoogle plugin against the credential stub. A Google-type account added
 * to the shadow AccountManager becomes the token's email. The tests read the claims from the
 * token's payload, or the error codes for no account, a cancel and a bad client id.
 */
package app.welvifen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import app.welvifen.stubs.StubGoogleSignIn;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

public class KumGooglePluginTest extends BridgeTest {
    static final String CLIENT = "{\"clientId\":\"1234-abc.apps.googleusercontent.com\"}";

    void addAccount() {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("ada@example.com", "com.google"));
    }

    JSONObject error(String options) throws Exception {
        return call("KumGoogle", "signIn", options).getJSONObject("error");
    }

    @Test
    public void signInGivesTokenForClientAndAccount() throws Exception {
        addAccount();
        String token = call("KumGoogle", "signIn", CLIENT).getJSONObject("data").getString("idToken");
        // The token is header.payload.signature. Part 1 is the unpadded base64url payload, which
        // Java's URL decoder accepts.
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1])));
        assertEquals("1234-abc.apps.googleusercontent.com", claims.getString("aud"));
        assertEquals("ada@example.com", claims.getString("email"));
    }

    @Test
    public void signInErrorCodes() throws Exception {
        // Before addAccount the stub finds no "com.google" account, and the plugin reports this as
        // "no-account".
        assertEquals("no-account", error(CLIENT).getString("code"));
        addAccount();
        // Marks this run's application, so every later sign-in in this test is canceled.
        StubGoogleSignIn.userCancels();
        assertEquals("canceled", error(CLIENT).getString("code"));
        // A client id that is not a Google OAuth one is refused before any request (which would be canceled).
        for (String bad : new String[] {"{}", "{\"clientId\":\"1234-abc\"}"}) {
            JSONObject refused = error(bad);
            assertEquals("missing client id", refused.getString("message"));
            assertEquals("failed", refused.getString("code"));
        }
    }
}
