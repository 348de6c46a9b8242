// Stand-in for Fabric's io.fabric.sdk.android.Kit (the Fabric SDK is not available): the base of
// a component that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    /**
     * Called once by {@link Fabric#with} with the application context.
     */
    protected abstract void onStart(Context context);
}
