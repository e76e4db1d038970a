/*
 * Coordinates the SDK across every installed app that exposes a service for the
 * "io.presage.PresageService.PIVOT" action. Most helpers start from that service query and find
 * the host package's provider whose class is PresageProvider. They then read or write values
 * through content URIs built from that provider's authority. selectBestService ranks the hosts by
 * data opt-in and sdk build, and findRunningService uses that ranking to keep one running
 * PresageService and stop the others. The other helpers collect keys and sdk versions, push config
 * and the aaid to each host, clear stored config, and apply an ip tracker bundle to the sdk.
 */
package io.presage.logging;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.os.Bundle;

import io.presage.PresageSdk;
import io.presage.PresageService;
import io.presage.config.model.AppConfig;
import io.presage.finder.model.IpTracker;
import io.presage.provider.PresageProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresageServiceHelper {

    public static final String TAG = PresageServiceHelper.class.getSimpleName();

    /**
     * A host counts as opted in when the last row of its DATA_OPTION table has v equal to 1. Hosts
     * are grouped by the sdkbuild value from the last row of their SDK_BUILD table. Opted-in hosts
     * beat all others. Within the chosen pool the highest build wins, and ties go to the package
     * name that sorts first. Example: com.a (opt-in 0, build 30), com.c (opt-in 1, build 12) and
     * com.b (opt-in 1, build 12) give the opted-in pool {12: [com.c, com.b]}, and com.b's service
     * is returned.
     */
    public static ServiceInfo selectBestService(
            Context context) {

        // 1 get all the installed services with the action PresageService.PIVOT
        List<ResolveInfo> resolveInfos = queryIntentServices(context,
                "io.presage.PresageService.PIVOT");

        // dataOptinServices holds only opted-in hosts, while allServices holds every host whose
        // provider was found. Both are keyed by sdk build.
        Map<Integer, List<ServiceInfo>> dataOptinServices = new HashMap<Integer, List<ServiceInfo>>();
        Map<Integer, List<ServiceInfo>> allServices = new HashMap<Integer, List<ServiceInfo>>();

        // 4 if more than one => select the one with the highest sdkBuild, it's
        // the one hosted by the app with the latest sdk build
        for (ResolveInfo resolveInfo : resolveInfos) {
            try {
                ProviderInfo providerInfo;
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm
                        .getPackageInfo(resolveInfo.serviceInfo.packageName,
                                PackageManager.GET_PROVIDERS);

                providerInfo = PresageServiceHelper.getPresageProvider(info);
                // A host without the provider can't be read, so it can't be chosen.
                if (providerInfo == null) {
                    continue;
                }

                // 2 we select the one with the data optin
                int dataOptin = 0;

                // 2.1 we create the data optin cursor for every app
                Cursor dataOptinCursor = context
                        .getContentResolver()
                        .query(PresageProvider.buildUri(
                                        PresageProvider.UriType.DATA_OPTION,
                                        providerInfo.authority), null, null,
                                null, null);

                // A null cursor gets one more identical query. If that also returns null, opt-in
                // stays 0 and the host can only be chosen from allServices.
                if (dataOptinCursor == null) {
                    dataOptinCursor = context
                            .getContentResolver()
                            .query(PresageProvider.buildUri(
                                            PresageProvider.UriType.DATA_OPTION,
                                            providerInfo.authority), null, null,
                                    null, null);
                }

                if (dataOptinCursor != null) {
                    // Only the last row is read. An empty cursor leaves the default value in
                    // place.
                    if (dataOptinCursor.moveToLast()) {
                        dataOptin = dataOptinCursor.getInt(dataOptinCursor
                                .getColumnIndex("v"));
                    }
                    dataOptinCursor.close();
                }

                // 3 get the sdk build
                int sdkBuild = -1;
                Cursor sdkBuildCursor = context.getContentResolver().query(
                        PresageProvider.buildUri(
                                        PresageProvider.UriType.SDK_BUILD,
                                        providerInfo.authority), null, null, null,
                        null);

                if (sdkBuildCursor == null) {
                    sdkBuildCursor = context
                            .getContentResolver()
                            .query(PresageProvider.buildUri(
                                            PresageProvider.UriType.SDK_BUILD,
                                            providerInfo.authority), null, null, null,
                                    null);
                }

                if (sdkBuildCursor != null) {
                    if (sdkBuildCursor.moveToLast()) {
                        sdkBuild = sdkBuildCursor.getInt(sdkBuildCursor
                                .getColumnIndex("sdkbuild"));
                    }
                    sdkBuildCursor.close();
                }

                if (dataOptin == 1) {
                    if (!dataOptinServices.containsKey(sdkBuild)) {
                        dataOptinServices.put(sdkBuild,
                                new ArrayList<ServiceInfo>());
                    }

                    dataOptinServices.get(sdkBuild).add(resolveInfo.serviceInfo);
                }

                if (!allServices.containsKey(sdkBuild)) {
                    allServices.put(sdkBuild, new ArrayList<ServiceInfo>());
                }

                allServices.get(sdkBuild).add(resolveInfo.serviceInfo);
            } catch (PackageManager.NameNotFoundException e) {
                PresageLog.error(TAG,
                        "the package name ("
                                + resolveInfo.serviceInfo.packageName
                                + ") is not found");
                e.printStackTrace();
            }
        }

        ServiceInfo selectedService = null;

        // Falls back to the whole pool only when no host is opted in.
        if (dataOptinServices.isEmpty()) {
            PresageLog.debug(TAG, "none data optin");

            selectedService = sortAndPickFirst(allServices
                    .get(Collections.max(allServices.keySet())));
        } else {
            selectedService = sortAndPickFirst(dataOptinServices
                    .get(Collections.max(dataOptinServices.keySet())));
        }

        return selectedService;
    }

    /**
     * Sorts the given list in place by package name using String.compareTo, which is
     * case-sensitive: "Z.app" sorts before "a.app". It then returns the first entry. A null list
     * gives null.
     */
    public static ServiceInfo sortAndPickFirst(List<ServiceInfo> services) {
        if (services == null)
            return null;

        Collections.sort(services, new Comparator<ServiceInfo>() {
            @Override
            public int compare(ServiceInfo lhs, ServiceInfo rhs) {
                return compareByPackage(lhs, rhs);
            }

            public int compareByPackage(ServiceInfo lhs, ServiceInfo rhs) {
                return lhs.packageName.compareTo(rhs.packageName);
            }
        });
        return services.get(0);
    }

    /**
     * Flags 0 return every matching service in every installed package, including this app's own.
     */
    public static List<ResolveInfo> queryIntentServices(Context context,
                                                        String action) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfos = pm.queryIntentServices(intent, 0);
        return resolveInfos;
    }

    /**
     * Never returns null. A package without meta-data, or any failed lookup, gives an empty
     * Bundle.
     */
    public static Bundle getMetaData(Context context,
                                     String packageName) {
        try {
            PackageManager pm = context.getPackageManager();

            ApplicationInfo ai = pm.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            Bundle metadata = ai.metaData;

            if (metadata == null) {
                metadata = new Bundle();
            }
            return metadata;
        } catch (Exception e) {
            return new Bundle();
        }
    }

    /**
     * Collects running services whose class name equals PresageService's name, whatever package
     * hosts them. None gives null, and exactly one is returned as it is. With several,
     * selectBestService picks an installed host, and every running copy whose component differs
     * from it is stopped. The copy that matches is returned, or null if none of the running copies
     * matches.
     */
    public static ActivityManager.RunningServiceInfo findRunningService(
            Context context) {
        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for the running services without a count limit.
        final List<ActivityManager.RunningServiceInfo> services = activityManager
                .getRunningServices(Integer.MAX_VALUE);

        ActivityManager.RunningServiceInfo presageRunningService = null;
        List<ActivityManager.RunningServiceInfo> presageRunningServices = new ArrayList<ActivityManager.RunningServiceInfo>();

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            // check if the running service is Presage
            // we check with the name of the class
            String className = PresageService.class.getName();
            if (className.equals(runningServiceInfo.service.getClassName())) {
                presageRunningServices.add(runningServiceInfo);
            }
        }

        if (presageRunningServices.size() == 0) {
            presageRunningService = null;
        } else if (presageRunningServices.size() == 1) {
            presageRunningService = presageRunningServices.get(0);
        } else {
            PresageLog.debug(TAG,
                    "there are more than one running service -> not good");

            ServiceInfo selectedService = selectBestService(context);

            // A component is the package plus the service class name. ComponentName.equals
            // compares both, so a service of the same class in another package counts as
            // different.
            ComponentName selectedComponent = new ComponentName(
                    selectedService.packageName, selectedService.name);

            for (ActivityManager.RunningServiceInfo runningServiceInfo : presageRunningServices) {
                if (!runningServiceInfo.service.equals(selectedComponent)) {
                    // stop every service but the selected one
                    Intent stopIntent = new Intent();
                    stopIntent.setComponent(runningServiceInfo.service);
                    context.stopService(stopIntent);
                } else {
                    presageRunningService = runningServiceInfo;
                }
            }
        }

        return presageRunningService;
    }

    /**
     * One slot per PIVOT service. Slot 0 is always this app's own "presage_key" meta-data, and
     * other hosts fill slots from 1 in query order, with this package skipped. Example: a query
     * order of [com.x, self, com.y] gives [selfKey, xKey, yKey]. Each value is read as an Object
     * and turned into text with toString.
     */
    public static String[] getPresageKeys(Context context) {
        List<ResolveInfo> resolveInfos = queryIntentServices(context,
                "io.presage.PresageService.PIVOT");

        String[] result = new String[resolveInfos.size()];

        result[0] = getMetaData(context, context.getPackageName()).get(
                "presage_key").toString();
        int i = 1;
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (!resolveInfo.serviceInfo.packageName.equals(context
                    .getPackageName())) {
                result[i] = getMetaData(context,
                        resolveInfo.serviceInfo.packageName).get(
                        "presage_key").toString();

                i++;
            }
        }

        return result;
    }

    /**
     * One slot per PIVOT service, in query order. Each slot holds the sdkversion string from the
     * last row of that host's SDK_VERSION table, or null when it could not be read. This app's own
     * version is moved to slot 0.
     */
    public static String[] getSdkVersions(Context context) {
        List<ResolveInfo> resolveInfos = queryIntentServices(context,
                "io.presage.PresageService.PIVOT");

        String[] result = new String[resolveInfos.size()];

        int i = 0;
        for (ResolveInfo resolveInfo : resolveInfos) {

            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm
                        .getPackageInfo(resolveInfo.serviceInfo.packageName,
                                PackageManager.GET_PROVIDERS);
                ProviderInfo providerInfo = PresageServiceHelper
                        .getPresageProvider(info);
                // A host without the provider leaves its slot null, as one that fails to resolve.
                if (providerInfo == null) {
                    // The continue below skips the increment at the end of the loop, so
                    // incrementing here keeps i aligned with the query order and leaves this slot
                    // null.
                    i++;
                    continue;
                }

                String sdkVersion = null;

                // read the sdk version of every app
                Cursor sdkVersionCursor = context
                        .getContentResolver()
                        .query(PresageProvider.buildUri(
                                        PresageProvider.UriType.SDK_VERSION,
                                        providerInfo.authority), null, null,
                                null, null);

                if (sdkVersionCursor == null) {
                    sdkVersionCursor = context.getContentResolver().query(
                            PresageProvider.buildUri(
                                    PresageProvider.UriType.SDK_VERSION,
                                    providerInfo.authority), null, null, null,
                            null);
                }

                if (sdkVersionCursor != null) {
                    if (sdkVersionCursor.moveToLast()) {
                        sdkVersion = sdkVersionCursor
                                .getString(sdkVersionCursor
                                        .getColumnIndex("sdkversion"));
                    }
                    sdkVersionCursor.close();
                }

                // Swap example: a query order of [com.a, self, com.b] with versions va, vs, vb. At
                // i=1, vs goes to slot 0 and va moves to slot 1, giving [vs, va, vb]. When this
                // app comes first (i == 0) no swap is needed.
                if (info.packageName.equals(context.getPackageName()) && i != 0) {
                    String previous = result[0];
                    result[0] = sdkVersion;
                    result[i] = previous;
                } else {
                    result[i] = sdkVersion;
                }
            } catch (PackageManager.NameNotFoundException e) {
                PresageLog.error(TAG,
                        "the package name ("
                                + resolveInfo.serviceInfo.packageName
                                + ") is not found");
                e.printStackTrace();
            }

            // Also reached after a failed lookup, so that slot stays null and the later hosts keep
            // their positions.
            i++;
        }

        return result;
    }

    /**
     * Matches on the provider's class name, not its authority, and returns the first match or
     * null. Providers are filled in only when the PackageInfo was fetched with GET_PROVIDERS.
     * Otherwise the field is null and the result is null.
     */
    public static ProviderInfo getPresageProvider(PackageInfo info) {
        ProviderInfo providerInfo = null;
        if (info.providers != null) {
            for (ProviderInfo pi : info.providers) {
                if (pi.name.equals(PresageProvider.class.getCanonicalName())) {
                    providerInfo = pi;
                    break;
                }
            }
        }
        return providerInfo;
    }

    /**
     * Writes one row, k="aaid" and v set to the given value, to the AAID URI of every host whose
     * provider is found. Hosts without the provider, or whose lookup fails, are skipped.
     */
    public static void updateAaid(Context context, String aaid) {
        List<ResolveInfo> resolveInfos = queryIntentServices(context,
                "io.presage.PresageService.PIVOT");

        for (ResolveInfo resolveInfo : resolveInfos) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm
                        .getPackageInfo(resolveInfo.serviceInfo.packageName,
                                PackageManager.GET_META_DATA
                                        | PackageManager.GET_PROVIDERS);

                ProviderInfo providerInfo = PresageServiceHelper
                        .getPresageProvider(info);
                if (providerInfo == null) {
                    continue;
                }

                ContentValues cv = new ContentValues();
                cv.put("k", "aaid");
                cv.put("v", aaid);

                context.getContentResolver().update(
                        PresageProvider.buildUri(
                                PresageProvider.UriType.AAID,
                                providerInfo.authority), cv, null, null);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For each host, finds the first AppConfig whose presage key equals the host's "presage_key"
     * meta-data. It writes separate rows to that host's provider: data_optin, ads_timeout (only
     * when set), raw_string, ads_optin and launch_optin. A host with no matching config gets
     * nothing. Any exception while handling one host is printed and the loop moves on to the next
     * host. The writes are separate updates, so an exception partway through leaves the earlier
     * rows in place.
     */
    public static void pushConfig(Context context,
                                  List<AppConfig> memories, String rawString) {
        List<ResolveInfo> resolveInfos = queryIntentServices(context,
                "io.presage.PresageService.PIVOT");

        for (ResolveInfo resolveInfo : resolveInfos) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(
                        resolveInfo.serviceInfo.packageName,
                        PackageManager.GET_META_DATA
                                | PackageManager.GET_PROVIDERS);

                String key = info.applicationInfo.metaData.get("presage_key")
                        .toString();
                ProviderInfo providerInfo = PresageServiceHelper
                        .getPresageProvider(info);

                for (AppConfig dataOptinMemory : memories) {
                    if (dataOptinMemory.getPresageKey().equals(key)) {
                        ContentValues cvDataOptin = new ContentValues();
                        cvDataOptin.put("k", "data_optin");
                        cvDataOptin.put("v", dataOptinMemory.isDataOptin());
                        context.getContentResolver().update(
                                PresageProvider.buildUri(
                                        PresageProvider.UriType.DATA_OPTION,
                                        providerInfo.authority), cvDataOptin,
                                null, null);

                        if (dataOptinMemory.getAdsTimeout() != null) {
                            ContentValues cvAdsTimeout = new ContentValues();
                            cvAdsTimeout.put("k", "ads_timeout");
                            cvAdsTimeout.put("v", dataOptinMemory.getAdsTimeout().getValue());
                            context.getContentResolver()
                                    .update(
                                            PresageProvider.buildUri(
                                                    PresageProvider.UriType.ADS_TIMEOUT,
                                                    providerInfo.authority),
                                            cvAdsTimeout, null, null);
                        }

                        ContentValues cvJson = new ContentValues();
                        cvJson.put("k", "raw_string");
                        cvJson.put("v", rawString);
                        context.getContentResolver().update(
                                PresageProvider.buildUri(
                                        PresageProvider.UriType.PROFIG_JSON,
                                        providerInfo.authority), cvJson, null,
                                null);

                        // These flags are true only when the config's opt-in list contains exactly
                        // "ads" or "launch".
                        boolean adOptin = dataOptinMemory.getOptins().contains("ads");

                        ContentValues cvads = new ContentValues();
                        cvads.put("k", "ads_optin");
                        cvads.put("v", adOptin);
                        context.getContentResolver()
                                .update(
                                        PresageProvider.buildUri(
                                                PresageProvider.UriType.ADS_OPTIN,
                                                providerInfo.authority), cvads,
                                        null, null);

                        boolean launchOptin = dataOptinMemory.getOptins().contains(
                                "launch");

                        ContentValues cvlaunch = new ContentValues();
                        cvlaunch.put("k", "launch_optin");
                        cvlaunch.put("v", launchOptin);
                        context.getContentResolver()
                                .update(
                                        PresageProvider.buildUri(
                                                PresageProvider.UriType.LAUNCH_OPTIN,
                                                providerInfo.authority),
                                        cvlaunch, null, null);

                        // Stops after the first matching config, so duplicate keys in memories
                        // after the first are never written.
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the stored config in every host's provider, then clears this app's "presage"
     * preferences.
     */
    public static void clearPresageData(Context context) {
        List<ResolveInfo> resolveInfos = queryIntentServices(context,
                "io.presage.PresageService.PIVOT");

        for (ResolveInfo resolveInfo : resolveInfos) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm
                        .getPackageInfo(resolveInfo.serviceInfo.packageName,
                                PackageManager.GET_META_DATA
                                        | PackageManager.GET_PROVIDERS);

                ProviderInfo providerInfo = PresageServiceHelper
                        .getPresageProvider(info);
                if (providerInfo == null) {
                    continue;
                }
                context.getContentResolver()
                        .delete(PresageProvider.buildUri(
                                PresageProvider.UriType.PROFIG,
                                providerInfo.authority), null, null);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Runs after the loop whatever the outcome for each host, and commits the cleared
        // preferences synchronously.
        context.getSharedPreferences("presage", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Applies the bundle's "ipTracker" parcel to the sdk only when the bundle's "package" equals
     * this app's package name, ignoring case. Returns true when the tracker's connection type is
     * anything other than "No_Connection". Null arguments, a missing package or another package
     * give false and leave the sdk unchanged.
     */
    public static boolean handleIpTracker(Context context, PresageSdk sdk,
                                          Bundle bundle) {
        if (context != null && sdk != null && bundle != null) {
            String p = context.getPackageName();
            String packageName = bundle.getString("package");
            if (packageName != null && packageName.equalsIgnoreCase(p)) {
                IpTracker ipTracker = bundle.getParcelable("ipTracker");
                sdk.setIpTracker(ipTracker);
                return !ipTracker.getConnectionType().equals("No_Connection");
            }
        }
        return false;
    }
}
