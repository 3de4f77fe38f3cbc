package me.quameren.shotiq.hub;

import android.app.Application;

public final class MarketplaceApplicationR047 extends Application {
    @Override public void onCreate() {
        // Runs once per process, before any activity, service or receiver is created.
        super.onCreate();
        MarketplacePushR077.start(this);
        MarketplaceForegroundNoticesR071.install(this);
    }
}
