/*
 * Application base class that publishes itself as a static instance, sets up the shared profile
 * manager with its VPN profile types, and keeps a registry of widget provider classes mapped to
 * their configuration activities. File and notification work runs on one background thread:
 * migrating stored configs, reloading profiles, pruning notification channel groups and notifying
 * listeners. The companion gives static access to the application context, main-thread execution,
 * widget refreshes and the version code, all of which read the static instance set in onCreate.
 */
package unnamed;

import android.app.Application;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import it.valrevan.openconnect.OpenConnectSandBoxService;
import it.valrevan.openvpn.EditActivity;
import it.valrevan.openvpn.OpenVpnSandBoxService;
import it.valrevan.sstpvpn.SstpSandBoxService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class VpnApplication
    extends Application
{
    public static final VpnAppCompanion COMPANION = new VpnAppCompanion((byte) 0);
    private static VpnApplication instance;
    /**
     * Filled by subclasses through registerWidgetProvider; updateWidgets reads it to find each
     * provider's configuration activity.
     */
    private final HashMap<Class<? extends VpnWidgetProvider>, Class<? extends WidgetConfigActivity>>
            widgetProviders = new HashMap<>();
    /**
     * One worker thread, so submitted tasks run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ProfileManager vpnManager;
    private Handler mainHandler;

    public static final VpnApplication getInstance()
    {
        return instance;
    }

    public static final ProfileManager getVpnManager(VpnApplication $this)
    {
        return $this.vpnManager;
    }

    public static final Handler getMainHandler(VpnApplication $this)
    {
        return $this.mainHandler;
    }

    public static final HashMap getWidgetProviders(VpnApplication $this)
    {
        return $this.widgetProviders;
    }

    protected final void registerWidgetProvider(Class<? extends VpnWidgetProvider> providerClass,
            Class<? extends WidgetConfigActivity> configActivityClass)
    {
        // Registering the same provider class again replaces its configuration activity.
        this.widgetProviders.put(providerClass, configActivityClass);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        Context context = (Context) this;
        // Creates the manager only if none has been marked initialized; otherwise the existing
        // instance is reused.
        if (!ProfileManager.isInitialized())
        {
            ProfileManager.setInstance(new ProfileManager(context));
            ProfileManager.markInitialized();
        }
        vpnManager = ProfileManager.getInstance();
        // Each key maps a profile type to its settings class, edit activity and service; "opnc"
        // and "openconnect" both point to the same three classes.
        vpnManager.registerProfile("ovpn", ChoiceResources.class, EditActivity.class, OpenVpnSandBoxService.class);
        vpnManager.registerProfile("sstp", CertificateSettings.class, it.valrevan.sstpvpn.EditActivity.class,
                SstpSandBoxService.class);
        vpnManager.registerProfile("opnc", CertSettings.class, it.valrevan.openconnect.EditActivity.class,
                OpenConnectSandBoxService.class);
        vpnManager.registerProfile("openconnect", CertSettings.class, it.valrevan.openconnect.EditActivity.class,
                OpenConnectSandBoxService.class);

        Runnable runnable = new Runnable()
        {
            @Override
            public final void run()
            {
                ProfileManager localProfileManager = VpnApplication.getVpnManager(VpnApplication.this);
                File configDir = VpnSettings.getConfigsDir(localProfileManager.context);
                // Move configs and logs out of the old locations on first start
                if (!configDir.exists())
                {
                    File logDir = VpnSettings.getLogsDir(localProfileManager.context);
                    // A missing configs directory is the only migration trigger, so once it exists
                    // later starts skip this block.
                    configDir.mkdir();
                    logDir.mkdir();
                    for (File file : localProfileManager.context.getFilesDir()
                            .listFiles())
                    {
                        // Only files ending in .cfg are moved; for each, the log with the same
                        // base name is moved from the cache directory, so home.cfg brings
                        // home.log.
                        if (file.getName()
                                .endsWith(".cfg"))
                        {
                            VpnSettings.moveFile(file, configDir);
                            String logName = StringsKt.replace(file.getName(), ".cfg", ".log", false);
                            VpnSettings.moveFile(new File(localProfileManager.context.getCacheDir(), logName), logDir);
                        }
                    }
                }
                Object systemService = localProfileManager.context.getSystemService("notification");
                // A missing or differently typed service becomes null and then a null-pointer
                // exception, which ends this background task before profiles are reloaded.
                NotificationManager notificationManager = (NotificationManager) (!(systemService instanceof NotificationManager) ?
                        null : systemService);
                if (notificationManager == null)
                {
                    Intrinsics.throwNpe();
                }
                // The cache is dropped and the list rebuilt while holding the list's lock, so
                // other code synchronizing on it does not see it partly filled.
                synchronized (localProfileManager.profiles)
                {
                    localProfileManager.profileCache = null;
                    localProfileManager.profiles.clear();
                    File[] configFiles = VpnSettings.getConfigsDir(localProfileManager.context).listFiles();
                    int i = configFiles.length;
                    for (int j = 0; j < i; j++)
                    {
                        File configFile = configFiles[j];
                        // The profile id is the file name with .cfg removed, so home.cfg loads as
                        // home; a file that fails to load is deleted.
                        VpnProfile2 profile = localProfileManager.loadProfile(StringsKt.replace(configFile.getName(), ".cfg", "", false));
                        if (profile != null)
                        {
                            localProfileManager.profiles.add(profile);
                        }
                        else
                        {
                            configFile.delete();
                        }
                    }
                }
                // Channel groups exist only from API 26, hence the version check; a group is kept
                // only when a profile with the same id is found.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Remove notification channel groups that no longer belong to a profile
                    for (NotificationChannelGroup notificationChannelGroup : notificationManager.getNotificationChannelGroups())
                    {
                        if (ProfileManager.getProfile(notificationChannelGroup.getId()) == null)
                        {
                            notificationManager.deleteNotificationChannelGroup(notificationChannelGroup.getId());
                        }
                    }
                }
                // Listeners hear once, with no specific profile and reason RESORTED, after
                // reloading and cleanup are done.
                localProfileManager.notifyListeners(null, ProfileManager.Reason.RESORTED);
            }
        };
        // Submitting returns at once; onCreate does not wait for the migration or reload.
        instance.executor.submit(runnable);
    }

    public static final class VpnAppCompanion
    {
        private VpnAppCompanion() {}

        public VpnAppCompanion(byte paramByte)
        {
            this();
        }

        public static Context getContext()
        {
            return VpnApplication.getInstance().getApplicationContext();
        }

        public static void updateAllWidgets(Context paramContext, int paramInt)
        {
            // Bit 1 of the flags discards the given context; flags 1 falls back to the application
            // context, flags 0 keeps paramContext.
            updateWidgets((paramInt & 0x1) != 0 ? null : paramContext, null, null, null);
        }

        /**
         * Null arguments are filled in: context from the application, the manager from that
         * context, ids per provider, and no class means every registered provider.
         */
        public static void updateWidgets(Context paramContext, AppWidgetManager paramAppWidgetManager, int[] paramArrayOfInt, Class<? extends VpnWidgetProvider> paramClass)
        {
            if (paramContext == null) {
                paramContext = getContext();
            }
            if (paramAppWidgetManager == null) {
                paramAppWidgetManager = AppWidgetManager.getInstance(paramContext);
            }
            // Any exception, including one from reflection, stops the remaining updates and is
            // swallowed.
            try
            {
                for (Map.Entry localEntry : (Set<Map.Entry>) VpnApplication.getWidgetProviders(VpnApplication.getInstance()).entrySet())
                {
                    Class localClass1 = (Class)localEntry.getKey();
                    Class localClass2 = (Class)localEntry.getValue();
                    // With a class given, entries for every other provider class are skipped.
                    if ((paramClass != null) && (!Intrinsics.areEqual(localClass1, paramClass))) {
                        continue;
                    }
                    ComponentName localComponentName = new ComponentName(paramContext, localClass1);
                    int[] appWidgetIds;
                    // Explicit ids are used as given for each provider that passes the filter;
                    // otherwise all ids bound to that provider are looked up.
                    if (paramArrayOfInt == null) {
                        appWidgetIds = paramAppWidgetManager.getAppWidgetIds(localComponentName);
                    } else {
                        appWidgetIds = paramArrayOfInt;
                    }
                    int j = appWidgetIds.length;
                    int i = 0;
                    while (i < j)
                    {
                        int k = appWidgetIds[i];
                        WidgetConfigActivity.WidgetConfig localWidgetConfig = WidgetConfigActivity.Companion.loadConfig(paramContext, k, localClass2);
                        // A new provider is built through its public no-argument constructor for
                        // each widget, and its views are built from that widget's stored config.
                        paramAppWidgetManager.updateAppWidget(k, ((VpnWidgetProvider)localClass1.getConstructor().newInstance()).buildRemoteViews(paramContext, localWidgetConfig));
                        i += 1;
                    }
                }
            }
            catch (Exception localException) {}
        }

        public static void runOnMainThread(Runnable paramRunnable)
        {
            Handler localHandler = VpnApplication.getMainHandler(VpnApplication.getInstance());
            // On the main looper's thread the runnable runs at once, synchronously; from any other
            // thread it is queued and runs later.
            if (localHandler.getLooper().getThread() == Thread.currentThread())
            {
                paramRunnable.run();
                return;
            }
            localHandler.post(paramRunnable);
        }

        public static int getVersionCode()
        {
            try
            {
                PackageManager localPackageManager = VpnApplication.getInstance().getPackageManager();
                return localPackageManager.getPackageInfo(VpnApplication.getInstance().getPackageName(), 0).versionCode;
            }
            catch (Throwable localThrowable)
            {
                // sneakyThrow never returns; its RuntimeException return type only lets this line
                // be written as a throw, so the method needs no return after the catch.
                throw sneakyThrow(localThrowable);
            }
        }

        // Rethrows the throwable as is, without wrapping it in an unchecked exception
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
        {
            throw (T) throwable;
        }
    }
}
