/*
 * Starts push handling and installs foreground notices when the application process is created.
 */
package me.quameren.shotiq.hub;

import android.app.Application;

public final class MarketplaceApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        MarketplacePush.start(this);
        MarketplaceForegroundNotices.install(this);
    }
}
