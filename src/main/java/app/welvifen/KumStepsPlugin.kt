/*
 * Gives the web layer read-only access to Health Connect step counts. Every entry point except
 * install first calls sdkState. status and request answer with that state string, and days
 * rejects, unless it is "available". Suspending Health Connect calls run in the shared main-thread
 * scope and settle the PluginCall from inside the coroutine. request opens the consent sheet, and
 * consentResult either answers "granted" or hands the same call back to status to re-check.
 */
package app.welvifen

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.time.TimeRangeFilter

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

import java.time.LocalDate
import java.time.Period
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Steps bridge: Android Health Connect, read only.
 */
@CapacitorPlugin(name = "KumSteps")
class KumStepsPlugin : Plugin() {
    // Health Connect calls are suspending; one scope per plugin.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Used as the package for both getSdkStatus and getOrCreate, so the availability check and the
     * client target the same provider app. Also forms both store URLs in install.
     */
    private val provider = "com.google.android.apps.healthdata"
    /**
     * This single permission string is checked in status, requested in request and looked for in
     * consentResult.
     */
    private val readSteps by lazy { HealthPermission.getReadPermission(StepsRecord::class) }

    /**
     * The same contract instance builds the intent in request and parses the result in
     * consentResult, so both sides agree on the intent format.
     */
    private val contract by lazy { PermissionController.createRequestPermissionResultContract() }

    /** "available" | "update" | "unavailable" for the Health Connect provider. */
    private fun sdkState(): String {
        // Below API 28 this returns "unavailable" without querying the SDK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "unavailable"
        // Any other status code, including SDK_UNAVAILABLE, falls to "unavailable".
        return when (HealthConnectClient.getSdkStatus(context, provider)) {
            HealthConnectClient.SDK_AVAILABLE -> "available"
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "update"
            else -> "unavailable"
        }
    }

    /**
     * Returns Unit, so callers can write `return answer(...)` as an early exit. Every state answer
     * has the shape {state: ...}.
     */
    private fun answer(call: PluginCall, state: String) {
        call.resolve(JSObject().put("state", state))
    }

    /**
     * This only logs the SDK state. A failing check is logged by exception class name and does not
     * stop loading.
     */
    override fun load() {
        try {
            Log.i("KumSteps", "health connect: ${sdkState()}")
        } catch (e: Exception) {
            Log.w("KumSteps", "health connect check failed: ${e.javaClass.simpleName}")
        }
    }

    /** "ask" | "granted" | "unavailable" | "update". Local SDK + permission state only. */
    @PluginMethod
    fun status(call: PluginCall) {
        val sdk = sdkState()
        // For "update" or "unavailable", the call is answered at once with no coroutine.
        if (sdk != "available") return answer(call, sdk)

        scope.launch {
            try {
                val client = HealthConnectClient.getOrCreate(context, provider)
                // The granted set is read fresh on each call, so grants changed in system settings
                // show up.
                val ok = readSteps in client.permissionController.getGrantedPermissions()
                answer(call, if (ok) "granted" else "ask")
            } catch (_: Exception) {
                call.reject("status failed", "failed")
            }
        }
    }

    /** Shows the Health Connect permission sheet for step reads. */
    @PluginMethod
    fun request(call: PluginCall) {
        val sdk = sdkState()
        // Same early answer as status, so the sheet is only shown when the provider is available.
        if (sdk != "available") return answer(call, sdk)

        val intent = contract.createIntent(context, setOf(readSteps))
        // "consentResult" must match the name of the @ActivityCallback method below.
        startActivityForResult(call, intent, "consentResult")
    }

    @ActivityCallback
    fun consentResult(call: PluginCall?, result: ActivityResult) {
        // Without a saved call there is nothing to answer.
        call ?: return
        val granted = try {
            // A parse failure counts as nothing granted, which routes to the status re-check.
            contract.parseResult(result.resultCode, result.data)
        } catch (_: Exception) {
            emptySet()
        }
        if (readSteps in granted) {
            answer(call, "granted")
        } else {
            // status reads the actual granted set, so the answer is "ask", "granted" or an SDK
            // state.
            status(call)
        }
    }

    /**
     * Daily step totals for the trailing `days` (1..30, default 7) local days,
     * as `{days:[{date,steps}]}`. Rejects with code "denied" when the read
     * permission is missing and "failed" on other errors.
     */
    @PluginMethod
    fun days(call: PluginCall) {
        // Unlike status, this rejects instead of resolving with a state.
        if (sdkState() != "available") {
            return call.reject("unavailable", "unavailable")
        }
        // A missing value gives 7, 0 gives 1 and 45 gives 30.
        val n = (call.getInt("days") ?: 7).coerceIn(1, 30)
        scope.launch {
            try {
                // The end is the start of tomorrow, so today is included. For example, n=7 on the
                // 10th gives 00:00 on the 4th up to 00:00 on the 11th, covering the 4th through
                // the 10th.
                val endLocal = LocalDate.now(ZoneId.systemDefault()).plusDays(1).atStartOfDay()
                val startLocal = endLocal.minusDays(n.toLong())
                val client = HealthConnectClient.getOrCreate(context, provider)
                // A local-time filter with a one-day Period slicer gives one bucket per local
                // calendar day.
                val buckets = client.aggregateGroupByPeriod(
                    AggregateGroupByPeriodRequest(
                        metrics = setOf(StepsRecord.COUNT_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(startLocal, endLocal),
                        timeRangeSlicer = Period.ofDays(1),
                    ),
                )
                val out = JSArray()
                for (b in buckets) {
                    // A bucket with no aggregated value reports 0.
                    val total = b.result[StepsRecord.COUNT_TOTAL] ?: 0L
                    out.put(
                        JSObject()
                            .put("date", b.startTime.toLocalDate().toString())
                            .put("steps", total),
                    )
                }
                call.resolve(JSObject().put("days", out))
            } catch (_: SecurityException) {
                call.reject("not granted", "denied")
            } catch (_: Exception) {
                call.reject("read failed", "failed")
            }
        }
    }

    /** Clears all Health Connect grants for this app and reports "ask". */
    @PluginMethod
    fun revoke(call: PluginCall) {
        // Both "update" and "unavailable" are reported as "unavailable" here, unlike status.
        if (sdkState() != "available") return answer(call, "unavailable")
        scope.launch {
            try {
                val client = HealthConnectClient.getOrCreate(context, provider)
                // This removes every permission granted to the app, not only step reads. The call
                // then answers "ask" without re-reading the grants.
                client.permissionController.revokeAllPermissions()
                answer(call, "ask")
            } catch (_: Exception) {
                call.reject("revoke failed", "failed")
            }
        }
    }

    /** Opens the Play listing for the provider (install or update happens there). */
    @PluginMethod
    fun install(call: PluginCall) {
        val market = Uri.parse(
            "market://details?id=$provider&url=healthconnect%3A%2F%2Fonboarding",
        )
        // setPackage limits resolution to the store app, so without it installed startActivity
        // throws and the https listing is opened instead.
        val marketIntent = Intent(Intent.ACTION_VIEW, market)
            .setPackage("com.android.vending")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(marketIntent)
        } catch (_: Exception) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$provider"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        // Resolves with no data as soon as an activity starts. Whether the install happened is
        // learned only from a later status call.
        call.resolve()
    }
}
