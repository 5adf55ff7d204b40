package app.welvifen.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.health.connect.AggregateRecordsGroupedByPeriodResponse;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.HealthPermissions;
import android.health.connect.LocalTimeRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;
import android.os.Process;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's Health Connect service, which Robolectric lacks. It holds the step records that
 * a run puts in, as other apps would have written them, sums them into the requested local-day buckets,
 * answers a security error while the app lacks the read grant and lets the app's grants be revoked (the
 * grants are its package-info flags).
 */
@Implements(HealthConnectManager.class)
public class StubHealthConnect {
    record Steps(Instant start, Instant end, long count) {
    }

    /** Each run's records, kept with its application so that none leak into the next. */
    private static final Map<Context, List<Steps>> records = new WeakHashMap<>();

    static List<Steps> records() {
        return records.computeIfAbsent(RuntimeEnvironment.getApplication(), app -> new ArrayList<>());
    }

    public static void putSteps(Instant start, Instant end, long count) {
        records().add(new Steps(start, end, count));
    }

    static boolean granted(String permission) throws PackageManager.NameNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        int i = Arrays.asList(info.requestedPermissions).indexOf(permission);
        return i >= 0 && (info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
    }

    /** A record counts in the bucket where it starts, in the device's time zone; a bucket with none has no total. */
    @Implementation
    protected <T> void aggregateGroupByPeriod(AggregateRecordsRequest<T> request, Period period, Executor executor,
            OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException> receiver)
            throws PackageManager.NameNotFoundException {
        if (!granted(HealthPermissions.READ_STEPS)) {
            executor.execute(() -> receiver.onError(
                    new HealthConnectException(HealthConnectException.ERROR_SECURITY, "steps not granted")));
            return;
        }
        // Only local time ranges are handled here: any other filter fails this cast, while the
        // real service also takes instant ranges.
        LocalTimeRangeFilter range = (LocalTimeRangeFilter) request.getTimeRangeFilter();
        List<AggregateRecordsGroupedByPeriodResponse<T>> buckets = new ArrayList<>();
        for (LocalDateTime from = range.getStartTime(); from.isBefore(range.getEndTime()); from = from.plus(period)) {
            LocalDateTime start = from, end = from.plus(period);
            Map<Integer, AggregateResult<?>> totals = new HashMap<>();
            // Only the steps total is filled in, whatever aggregations the request names, unlike
            // the real service, which returns the ones requested.
            records().stream().filter(s -> {
                LocalDateTime at = LocalDateTime.ofInstant(s.start(), ZoneId.systemDefault());
                return !at.isBefore(start) && at.isBefore(end);
            }).map(Steps::count).reduce(Long::sum).ifPresent(sum -> totals.put(
                    StepsRecord.STEPS_COUNT_TOTAL.getAggregationTypeIdentifier(), new AggregateResult<>(sum)));
            buckets.add(new AggregateRecordsGroupedByPeriodResponse<>(start, end, totals));
        }
        executor.execute(() -> receiver.onResult(buckets));
    }

    /** Hands the service out under its system-service name and revokes the app's grants. */
    @Implements(className = "android.app.ContextImpl")
    public static class Device extends ShadowContextImpl {
        @Implementation
        @Override
        protected Object getSystemService(String name) {
            // The manager is built with a null service binder, so calls not shadowed here have no
            // service behind them.
            return !Context.HEALTHCONNECT_SERVICE.equals(name) ? super.getSystemService(name)
                    : ReflectionHelpers.callConstructor(HealthConnectManager.class,
                            from(Context.class, RuntimeEnvironment.getApplication()),
                            from(IHealthConnectService.class, null));
        }

        @Implementation
        protected void revokeSelfPermissionsOnKill(Collection<String> permissions) {
            Context app = RuntimeEnvironment.getApplication();
            for (String permission : permissions) {
                // Revocation happens at once here, while Android applies
                // revokeSelfPermissionsOnKill only when the app's processes are killed.
                app.getPackageManager().revokeRuntimePermission(app.getPackageName(), permission, Process.myUserHandle());
            }
        }
    }
}
