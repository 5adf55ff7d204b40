package app.welvifen.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's service-worker controller, which Robolectric can't create: it
 * takes the client Capacitor's bridge hands it and runs no service workers.
 */
@Implements(ServiceWorkerController.class)
public class StubServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Returns null, unlike Android, which gives the service workers' settings. The
                // client passed to setServiceWorkerClient is ignored.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
