/*
 * Makes Glide keep its disk cache in the app's internal cache directory, capped in size, and
 * registers no extra components.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

public class LimitCacheSizeGlideModule implements GlideModule {

    /**
     * The cap is 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // limit cache internal storage to 50MB
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 50 * 1024 * 1024));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
