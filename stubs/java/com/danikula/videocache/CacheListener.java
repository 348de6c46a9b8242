// Stand-in for the videocache library (com.danikula.videocache): the cache progress callback.
package com.danikula.videocache;

import java.io.File;

public interface CacheListener {

    /**
     * Called from the proxy's download thread as the cache file of {@code url} grows; percent is
     * 100 once the file is complete under its final name.
     */
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
