// Stand-in for Fabric's io.fabric.sdk.android.Fabric (the Fabric SDK is not available): starts the
// kits handed to it, once per process, with no reporting service behind it.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric singleton;

    private final List<Kit> kits = new ArrayList<>();

    private Fabric() {
    }

    /**
     * Starts each kit not started yet in this process; later calls reuse the same instance.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        for (Kit kit : kits) {
            if (!singleton.hasKit(kit.getClass())) {
                singleton.kits.add(kit);
                kit.onStart(appContext);
                Log.i(TAG, "Started " + kit.getClass().getSimpleName());
            }
        }
        return singleton;
    }

    private boolean hasKit(Class<? extends Kit> kitClass) {
        for (Kit kit : kits) {
            if (kit.getClass() == kitClass) {
                return true;
            }
        }
        return false;
    }
}
