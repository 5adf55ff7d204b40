/*
 * Signs the user in with Google through Android's Credential Manager and returns the resulting ID
 * token to JavaScript. signIn checks the client id, builds a request holding a single Sign in with
 * Google option, and starts an asynchronous credential fetch. Its callback resolves the call with
 * the token, or rejects it with a message and one of the codes "canceled", "no-account" or
 * "failed".
 */
package app.welvifen;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

@CapacitorPlugin(name = "KumGoogle")
public class KumGooglePlugin extends Plugin {

    @PluginMethod
    public void signIn(PluginCall call) {
        // An absent or empty value fails the suffix check below, so the call is rejected before
        // any credential request is made.
        String clientId = call.getString("clientId", "");
        // Only accept a value shaped like a Google OAuth client id.
        if (clientId == null || !clientId.endsWith(".apps.googleusercontent.com")) {
            call.reject("missing client id", "failed");
            return;
        }
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();

        // The null argument means no cancellation signal is passed, and the main executor makes
        // both callbacks run on the UI thread; the activity gives the account picker a window to
        // show in.
        CredentialManager.create(getContext()).getCredentialAsync(
                getActivity(),
                request,
                null,
                ContextCompat.getMainExecutor(getContext()),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        Credential cred = result.getCredential();
                        // Only a custom credential whose type string equals the Google ID token
                        // type is parsed; any other credential falls through to the rejection
                        // below.
                        if (cred instanceof CustomCredential
                                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(cred.getType())) {
                            try {
                                GoogleIdTokenCredential g =
                                        GoogleIdTokenCredential.createFrom(cred.getData());
                                JSObject out = new JSObject();
                                out.put("idToken", g.getIdToken());
                                call.resolve(out);
                            } catch (Exception e) {
                                // Any exception thrown while building the Google credential from
                                // the data bundle ends the call as failed, so the call is always
                                // settled.
                                call.reject("unreadable credential", "failed");
                            }
                        } else {
                            call.reject("not a Google credential", "failed");
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        if (e instanceof GetCredentialCancellationException) {
                            call.reject("canceled", "canceled");
                        } else if (e instanceof NoCredentialException) {
                            call.reject("no Google account", "no-account");
                        } else {
                            // Any other failure reports only the exception's simple class name as
                            // the message.
                            call.reject(e.getClass().getSimpleName(), "failed");
                        }
                    }
                });
    }
}
