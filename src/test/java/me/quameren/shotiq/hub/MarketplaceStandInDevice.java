package me.quameren.shotiq.hub;

import android.app.Application;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import standin.FakeAndroidKeyStore;
import standin.StartApp;

/** A device as a test starts: online, WorkManager running for this test's application, and enrolled at the stand-in. */
final class MarketplaceStandInDevice {
    private MarketplaceStandInDevice() {}

    /** Signs a fresh candidate account up and enrols this device's key, as the account screen does; returns the account id. */
    static String enrol(Application app) throws Exception {
        start(app);
        String name = "candidate-" + UUID.randomUUID().toString().substring(0, 8);
        new MarketplaceAccountClient().connect(app, name, "password-123", true, false);
        return MarketplaceAnchorConfig.registration(app).getString("account_id");
    }

    /** An empty keystore, a validated Wi-Fi network and WorkManager for this test's application. */
    static void start(Application app) {
        FakeAndroidKeyStore.install();
        StartApp.online(app);
        startWorkManager(app);
        forgetFileProviderPaths();
    }

    /** FileProvider keeps each authority's paths in a static cache, which would still name an earlier test's directories. */
    private static void forgetFileProviderPaths() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** WorkManager starts with the process on a device; Robolectric keeps an earlier test's instance, so each test gets its own. */
    private static void startWorkManager(Application app) {
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }
}
