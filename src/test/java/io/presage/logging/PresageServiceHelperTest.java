/*
 * Tests the helper that coordinates several apps on one device that each bundle the library, using
 * Robolectric shadows of the package manager, activity manager and context to fake those apps.
 * Each test installs hosts with installHost and then reads from or writes to every host's content
 * provider through the shared ContentResolver. The tests cover picking the best host, stopping a
 * duplicate running service, gathering keys and versions, pushing and clearing per-host settings,
 * and handling IP tracker bundles.
 */
package io.presage.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import io.presage.PresageSdk;
import io.presage.PresageService;
import io.presage.config.model.AppConfig;
import io.presage.finder.model.IpTracker;
import io.presage.provider.PresageProvider;
import io.presage.provider.PresageProvider.UriType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PresageServiceHelperTest {

    /**
     * SELF is this app's own package, and SELF_AUTHORITY follows the same "<package>.provider"
     * pattern that installHost gives the fake hosts.
     */
    private static final String SELF = "io.presage";
    private static final String SELF_AUTHORITY = "io.presage.provider";

    /**
     * Every helper call and provider query goes through this context, so the helper sees the hosts
     * installed on its package manager.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** A host whose library is older: it answers another build and version. */
    public static class OldHostProvider extends PresageProvider {
        /**
         * Only the SDK_BUILD and SDK_VERSION lookups are replaced; every other URI type falls
         * through to the real provider, so opt-in writes and stored values still behave as in a
         * current host.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            // The override relies on the last path segment being the UriType name, which is how it
            // tells the two version lookups apart.
            String type = uri.getLastPathSegment();
            if (!type.equals("SDK_BUILD") && !type.equals("SDK_VERSION")) {
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
            }
            // The column names must match the ones the helper reads: "sdkbuild" for the build and
            // "sdkversion" for the version.
            MatrixCursor cursor = new MatrixCursor(
                    new String[] {type.equals("SDK_BUILD") ? "sdkbuild" : "sdkversion"});
            // Build 30 ranks below the other hosts, so com.a.old loses the build comparison in
            // selectsTheBestHostAndStopsTheOthers until it is opted in; "1.9.0" is the version it
            // contributes to getSdkVersions.
            cursor.addRow(new Object[] {type.equals("SDK_BUILD") ? 30 : "1.9.0"});
            return cursor;
        }
    }

    /** Installs another app that hosts the library, as the device would hold it. */
    private void installHost(String packageName, Class<? extends PresageProvider> providerClass) {
        // A null providerClass models a host that declares no provider. info.providers stays null
        // and no provider instance is created, but the service and its intent filter are still
        // registered.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        // The "key-<package>" value lets the getPresageKeys assertions tell which host each key
        // came from.
        info.applicationInfo.metaData.putString("presage_key", "key-" + packageName);
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = packageName;
        // The declared class name is always the base PresageProvider, even when a subclass is
        // passed; the instance that answers queries is the one built from providerClass below.
        provider.name = PresageProvider.class.getName();
        provider.authority = packageName + ".provider";
        provider.applicationInfo = info.applicationInfo;
        info.providers = providerClass == null ? null : new ProviderInfo[] {provider};
        ServiceInfo service = new ServiceInfo();
        service.packageName = packageName;
        service.name = PresageService.class.getName();
        service.applicationInfo = info.applicationInfo;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).addOrUpdateService(service);
        // The service is registered with the PIVOT action, so an intent query for that action also
        // resolves to this host.
        shadowOf(context.getPackageManager()).addIntentFilterForService(
                new ComponentName(packageName, PresageService.class.getName()),
                new IntentFilter("io.presage.PresageService.PIVOT"));
        if (providerClass != null) {
            // Creating the provider with this ProviderInfo registers it under
            // "<package>.provider", which is the authority that read and optIn address.
            Robolectric.buildContentProvider(providerClass).create(provider);
        }
    }

    /**
     * Reads the named column from the first row for one URI type at one authority. A stored null
     * comes back as null, and the tests use that to check values that were cleared or never
     * written.
     */
    private String read(String authority, UriType type, String column) {
        Cursor cursor = context.getContentResolver().query(
                PresageProvider.buildUri(type, authority), null, null, null, null);
        cursor.moveToFirst();
        String value = cursor.getString(cursor.getColumnIndex(column));
        cursor.close();
        return value;
    }

    /**
     * Stores data_optin = true through the DATA_OPTION URI, which is the opt-in flag that
     * selectBestService ranks hosts by.
     */
    private void optIn(String authority) {
        ContentValues values = new ContentValues();
        values.put("k", "data_optin");
        values.put("v", true);
        context.getContentResolver().update(
                PresageProvider.buildUri(UriType.DATA_OPTION, authority), values, null, null);
    }

    /**
     * Only the component is filled in, because findRunningService is expected to identify entries
     * by package and PresageService class.
     */
    private ActivityManager.RunningServiceInfo running(String packageName) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(packageName, PresageService.class.getName());
        return info;
    }

    @Test
    public void selectsTheBestHostAndStopsTheOthers() {
        // With no opt-ins, com.z.host and io.presage share the current build while com.a.old
        // reports 30. The package-name tie-break then picks "com.z.host", since "com" sorts before
        // "io".
        installHost("com.z.host", PresageProvider.class);
        installHost("com.a.old", OldHostProvider.class);
        // None opted in: the highest build, then the lowest package.
        assertEquals("com.z.host", PresageServiceHelper.selectBestService(context).packageName);
        // An opted-in host wins over a higher build.
        optIn("com.a.old.provider");
        assertEquals("com.a.old", PresageServiceHelper.selectBestService(context).packageName);
        optIn(SELF_AUTHORITY);
        // Once both are opted in, this app's current build beats com.a.old's 30, even though
        // "com.a.old" would win on name.
        assertEquals(SELF, PresageServiceHelper.selectBestService(context).packageName);

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // No running services are registered yet, so nothing is found.
        assertNull(PresageServiceHelper.findRunningService(context));
        ActivityManager.RunningServiceInfo self = running(SELF);
        ActivityManager.RunningServiceInfo other = running("com.z.host");
        // When only another host's service runs, that entry is returned and no stop request is
        // issued.
        shadowOf(activityManager).setServices(Collections.singletonList(other));
        assertSame(other, PresageServiceHelper.findRunningService(context));
        assertNull(shadowOf(context).getNextStoppedService());

        // With this app, now the best host, also running, its own entry is returned and the other
        // host's service gets exactly one stop request.
        shadowOf(activityManager).setServices(Arrays.asList(other, self));
        assertSame(self, PresageServiceHelper.findRunningService(context));
        assertEquals(other.service, shadowOf(context).getNextStoppedService().getComponent());
        assertNull(shadowOf(context).getNextStoppedService());
    }

    @Test
    public void readsEveryHostsKeyAndVersionWithThisAppFirst() {
        installHost("com.a.old", OldHostProvider.class);
        installHost("com.z.host", PresageProvider.class);

        // Slot 0 always holds this app's own key. The order of the other hosts' keys is not fixed,
        // so they are sorted before comparison.
        String[] keys = PresageServiceHelper.getPresageKeys(context);
        assertEquals("host-app-key", keys[0]);
        assertEquals(Arrays.asList("key-com.a.old", "key-com.z.host"),
                Arrays.asList(keys).subList(1, 3).stream().sorted().toList());

        // This app and com.z.host both report "2.0.1" and the old host reports "1.9.0"; again only
        // slot 0 has a fixed position.
        String[] versions = PresageServiceHelper.getSdkVersions(context);
        assertEquals("2.0.1", versions[0]);
        assertEquals(Arrays.asList("1.9.0", "2.0.1"),
                Arrays.asList(versions).subList(1, 3).stream().sorted().toList());

        assertEquals("host-app-key", PresageServiceHelper.getMetaData(context, SELF).getString("presage_key"));
        // For a package that is not installed, the helper returns an empty Bundle rather than
        // null.
        assertTrue(PresageServiceHelper.getMetaData(context, "com.not.installed").isEmpty());
    }

    @Test
    public void pushesConfigAndAaidToEveryHostAndClearsIt() {
        installHost("com.z.host", PresageProvider.class);
        installHost("com.y.host", PresageProvider.class);
        // The preferences are seeded so the clear step can be shown to empty them.
        context.getSharedPreferences("presage", 0).edit().putString("profig", "{}").commit();
        // Configs are matched to hosts by key: "host-app-key" goes to this app and
        // "key-com.z.host" to com.z.host, and com.y.host has none. The boolean lands in
        // DATA_OPTION, and the names in the list switch on the matching ADS or LAUNCH opt-in while
        // the other is set off.
        List<AppConfig> configs = Arrays.asList(
                new AppConfig("host-app-key", true, new AppConfig.AdsTimeout(2.5f), Arrays.asList("ads")),
                new AppConfig("key-com.z.host", false, null, Arrays.asList("launch")));

        PresageServiceHelper.pushConfig(context, configs, "{\"raw\":1}");
        PresageServiceHelper.updateAaid(context, "aaid-1");

        // Booleans read back as "1" or "0", and the 2.5f timeout reads back as "2.5".
        assertEquals("1", read(SELF_AUTHORITY, UriType.DATA_OPTION, "v"));
        assertEquals("2.5", read(SELF_AUTHORITY, UriType.ADS_TIMEOUT, "v"));
        assertEquals("{\"raw\":1}", read(SELF_AUTHORITY, UriType.PROFIG_JSON, "v"));
        assertEquals("1", read(SELF_AUTHORITY, UriType.ADS_OPTIN, "v"));
        assertEquals("0", read(SELF_AUTHORITY, UriType.LAUNCH_OPTIN, "v"));
        assertEquals("0", read("com.z.host.provider", UriType.DATA_OPTION, "v"));
        // A null timeout leaves nothing stored for that host.
        assertNull(read("com.z.host.provider", UriType.ADS_TIMEOUT, "v"));
        assertEquals("1", read("com.z.host.provider", UriType.LAUNCH_OPTIN, "v"));
        // A host with no config of its own gets none.
        assertNull(read("com.y.host.provider", UriType.PROFIG_JSON, "v"));
        // The AAID reaches every host, including one that has no config.
        assertEquals("aaid-1", read("com.y.host.provider", UriType.AAID, "v"));

        // Clearing resets the data opt-in to "0" and removes the profig and launch opt-in on every
        // host. It keeps the AAID and empties the "presage" preferences.
        PresageServiceHelper.clearPresageData(context);
        assertEquals("0", read(SELF_AUTHORITY, UriType.DATA_OPTION, "v"));
        assertNull(read(SELF_AUTHORITY, UriType.PROFIG_JSON, "v"));
        assertNull(read("com.z.host.provider", UriType.LAUNCH_OPTIN, "v"));
        assertEquals("aaid-1", read(SELF_AUTHORITY, UriType.AAID, "v"));
        assertTrue(context.getSharedPreferences("presage", 0).getAll().isEmpty());
    }

    @Test
    public void skipsAHostThatDeclaresNoProvider() {
        // The host without a provider is installed first, so every call below must skip it instead
        // of failing on it.
        installHost("com.b.broken", null);
        installHost("com.z.host", PresageProvider.class);

        assertEquals("com.z.host", PresageServiceHelper.selectBestService(context).packageName);
        assertEquals("2.0.1", PresageServiceHelper.getSdkVersions(context)[0]);
        PresageServiceHelper.updateAaid(context, "aaid-2");
        assertEquals("aaid-2", read("com.z.host.provider", UriType.AAID, "v"));
        optIn("com.z.host.provider");
        PresageServiceHelper.clearPresageData(context);
        // A clear still reaches the valid host after the broken one has been skipped.
        assertEquals("0", read("com.z.host.provider", UriType.DATA_OPTION, "v"));
    }

    @Test
    public void handsTheIpTrackerForThisPackageToTheSdk() {
        // A one-element array lets the anonymous subclass record what it was handed.
        final IpTracker[] handed = new IpTracker[1];
        PresageSdk sdk = new PresageSdk() {
            @Override
            public void setIpTracker(IpTracker ipTracker) {
                handed[0] = ipTracker;
            }
        };
        Bundle bundle = new Bundle();
        // The upper-case name still matches this package, so the comparison ignores case.
        bundle.putString("package", "IO.PRESAGE");
        bundle.putParcelable("ipTracker", new IpTracker("WIFI"));
        assertTrue(PresageServiceHelper.handleIpTracker(context, sdk, bundle));
        assertEquals("WIFI", handed[0].getConnectionType());

        // A "No_Connection" tracker makes the call return false, but the tracker is still handed
        // to the SDK.
        bundle.putParcelable("ipTracker", new IpTracker("No_Connection"));
        assertFalse(PresageServiceHelper.handleIpTracker(context, sdk, bundle));
        assertEquals("No_Connection", handed[0].getConnectionType());

        handed[0] = null;
        // A different package, or a null bundle, returns false and never reaches the SDK.
        bundle.putString("package", "com.z.host");
        assertFalse(PresageServiceHelper.handleIpTracker(context, sdk, bundle));
        assertFalse(PresageServiceHelper.handleIpTracker(context, sdk, null));
        assertNull(handed[0]);
    }
}
