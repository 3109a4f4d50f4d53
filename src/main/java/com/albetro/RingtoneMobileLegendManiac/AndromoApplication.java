/*
 * Installs MultiDex, keeps the application context and resources in static fields for code without
 * a Context, and creates the singletons at startup. getAppContext returns null until onCreate
 * runs, and configureTracking needs that context when it turns tracking off.
 */
package com.albetro.RingtoneMobileLegendManiac;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {
    private Bus bus;
    private static Resources resources;
    private static Context appContext;

    public static Context getAppContext() {
        return AndromoApplication.appContext;
    }

    static void configureTracking(boolean analyticsEnabled) {
        if (analyticsEnabled) {
            AnalyticsHelper.enableTracking();
        } else {
            AnalyticsHelper.disableTracking(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs right after the base context attaches and before onCreate, so classes from
        // secondary dex files can load from then on.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // lookup/initialize components
        bus = new Bus();
        resources = getResources();
        appContext = getApplicationContext();

        // obtain singleton instances
        Preferences preferences1 = Preferences.Holder.INSTANCE;
        Preferences preferences2 = Preferences.Holder.INSTANCE;
        Preferences preferences3 = Preferences.Holder.INSTANCE;
        Preferences preferences4 = Preferences.Holder.INSTANCE;

        AdHelper.getInstance();

        AppConfig appConfig1 = AppConfig.Holder.INSTANCE;
        AppConfig appConfig2 = AppConfig.Holder.INSTANCE;
    }
}
