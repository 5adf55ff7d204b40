package app.welvifen.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Base64;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's credential service for Sign in with Google (Robolectric's never answers). It
 * answers with a Google ID token credential, an unsigned token naming the request's client id and nonce and
 * the device's Google account; no-credential without such an account; a cancellation when the user cancels.
 */
@Implements(CredentialManager.class)
public class StubGoogleSignIn {
    private static final Set<Context> cancelling = Collections.newSetFromMap(new WeakHashMap<>());

    /** The user cancels the sign-in sheet in this run. */
    public static void userCancels() {
        cancelling.add(RuntimeEnvironment.getApplication());
    }

    static String encode(JSONObject part) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(part.toString().getBytes());
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver)
            throws JSONException {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        // The real CredentialManager shows a sheet and lets the user choose. This stub answers at
        // once from the first Google account and ignores the cancellation signal.
        if (cancelling.contains(RuntimeEnvironment.getApplication()) || accounts.length == 0) {
            GetCredentialException e = new GetCredentialException(accounts.length == 0
                    ? GetCredentialException.TYPE_NO_CREDENTIAL : GetCredentialException.TYPE_USER_CANCELED);
            executor.execute(() -> receiver.onError(e));
            return;
        }
        GetSignInWithGoogleOption option = GetSignInWithGoogleOption.Companion.createFrom(
                request.getCredentialOptions().get(0).getCredentialRetrievalData());
        JSONObject claims = new JSONObject().put("aud", option.getServerClientId())
                .put("email", accounts[0].name).putOpt("nonce", option.getNonce());
        // The token is unsigned, with alg none and an empty signature, while real Google ID tokens
        // are signed.
        GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder().setId(accounts[0].name)
                .setIdToken(encode(new JSONObject().put("alg", "none")) + "." + encode(claims) + ".").build();
        executor.execute(() -> receiver.onResult(new GetCredentialResponse(new Credential(google.getType(), google.getData()))));
    }
}
