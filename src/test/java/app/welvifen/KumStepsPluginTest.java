/*
 * Drives the KumSteps plugin through the bridge against the Health Connect stub. Grants are set
 * through the package manager, where the stub reads them as package-info flags, and step records
 * are put straight into the stub. The tests cover the permission state, the permission sheet,
 * daily step totals, revoking, the store listing for Health Connect and the rationale screen.
 */
package app.welvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.health.connect.HealthPermissions;
import android.net.Uri;
import android.os.Process;

import app.welvifen.stubs.StubHealthConnect;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class KumStepsPluginTest extends BridgeTest {
    void grant() {
        activity.getPackageManager().grantRuntimePermission(activity.getPackageName(), HealthPermissions.READ_STEPS,
                Process.myUserHandle());
    }

    String state(String method) throws Exception {
        return call("KumSteps", method, "{}").getJSONObject("data").getString("state");
    }

    JSONArray days(String options) throws Exception {
        return call("KumSteps", "days", options).getJSONObject("data").getJSONArray("days");
    }

    /**
     * Each record starts on the hour in the device's zone and lasts ten minutes. The stub buckets
     * by start, so the record counts wholly on that day.
     */
    void steps(LocalDate day, int hour, long count) {
        var start = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant();
        StubHealthConnect.putSteps(start, start.plusSeconds(600), count);
    }

    @Test
    public void statusFollowsTheGrant() throws Exception {
        assertEquals("ask", state("status"));
        grant();
        assertEquals("granted", state("status"));
    }

    String answerSheet(int result) throws Exception {
        // Sent without waiting, since the reply comes only after the sheet is answered. await then
        // polls until the activity has made a permission request.
        String id = send("KumSteps", "request", "{}");
        PermissionsRequest sheet = await(() -> shadowOf(activity).getLastRequestedPermission());
        assertEquals(HealthPermissions.READ_STEPS, sheet.requestedPermissions[0]);
        // Stands in for the user's answer, with a single result for READ_STEPS.
        activity.onRequestPermissionsResult(sheet.requestCode, sheet.requestedPermissions, new int[] {result});
        return reply(id).getJSONObject("data").getString("state");
    }

    @Test
    public void requestAllowed() throws Exception {
        assertEquals("granted", answerSheet(PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void requestDeniedIsRechecked() throws Exception {
        // A refusal leaves the state at "ask", not "denied".
        assertEquals("ask", answerSheet(PackageManager.PERMISSION_DENIED));
    }

    @Test
    public void daysSumsEachLocalDay() throws Exception {
        grant();
        LocalDate today = LocalDate.now();
        // Today gets 100 at 08:00 and 50 at 18:00, so 150. Two days ago gets 30, and yesterday
        // gets nothing, so 0. Entries run oldest first: index i is today minus (2 - i) days.
        steps(today, 8, 100);
        steps(today, 18, 50);
        steps(today.minusDays(2), 12, 30);
        JSONArray days = days("{\"days\":3}");
        assertEquals(3, days.length());
        long[] want = {30, 0, 150};
        for (int i = 0; i < 3; i++) {
            assertEquals(today.minusDays(2 - i).toString(), days.getJSONObject(i).getString("date"));
            assertEquals(want[i], days.getJSONObject(i).getLong("steps"));
        }
    }

    @Test
    public void daysDefaultsAndClamps() throws Exception {
        grant();
        // With no days option there are 7 entries; 0 is raised to 1 and 90 is capped at 30.
        assertEquals(7, days("{}").length());
        assertEquals(1, days("{\"days\":0}").length());
        assertEquals(30, days("{\"days\":90}").length());
    }

    @Test
    public void daysDeniedWithoutGrant() throws Exception {
        // Without the grant the stub answers a security error, which reaches the web layer as code
        // "denied".
        assertEquals("denied", call("KumSteps", "days", "{}").getJSONObject("error").getString("code"));
    }

    @Test
    public void revokeClearsTheGrant() throws Exception {
        grant();
        // Revoking answers "ask" at once. The stub applies the revocation immediately, so status
        // agrees.
        assertEquals("ask", state("revoke"));
        assertEquals("ask", state("status"));
    }

    @Test
    public void installOpensTheListing() throws Exception {
        // Robolectric records started activities without resolving them by default. So the first
        // try, a market link aimed at the Play Store package, is what gets recorded.
        call("KumSteps", "install", "{}");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", market.getPackage());
        assertTrue(market.getDataString().startsWith("market://details?id=com.google.android.apps.healthdata"));

        String https = "https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata";
        // Only a browser (here the app) takes the https link.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(https)),
                activity.getPackageManager().resolveActivity(new Intent(activity, MainActivity.class), 0));
        // Now an intent that no activity resolves throws ActivityNotFoundException. The market
        // intent fails, so the next recorded start is the https link.
        shadowOf(activity.getApplication()).checkActivities(true);
        call("KumSteps", "install", "{}");
        assertEquals(https, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rationaleOpensPrivacyPage() {
        // The two intents the system sends to show why an app wants health data: the androidx
        // rationale action, and the permission-usage view with the health category.
        for (Intent shown : new Intent[] {new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"),
                new Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS")}) {
            ResolveInfo info = activity.getPackageManager().resolveActivity(shown.setPackage(activity.getPackageName()), 0);
            // An activity-alias resolves with targetActivity set to the real class. A plain
            // activity has it null and carries its own name.
            assertEquals(KumHealthRationaleActivity.class.getName(), info.activityInfo.targetActivity != null
                    ? info.activityInfo.targetActivity : info.activityInfo.name);
        }
        // Started on its own, the rationale activity opens the privacy page and then finishes.
        KumHealthRationaleActivity rationale = Robolectric.setupActivity(KumHealthRationaleActivity.class);
        assertEquals("https://fitness-app.example/privacy", shadowOf(rationale).getNextStartedActivity().getDataString());
        assertTrue(rationale.isFinishing());
    }
}
