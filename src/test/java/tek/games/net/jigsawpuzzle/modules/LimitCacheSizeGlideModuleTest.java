/*
 * Checks that the manifest declares exactly one Glide module, LimitCacheSizeGlideModule, and that
 * its applyOptions picks an InternalCacheDiskCacheFactory as the disk cache.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LimitCacheSizeGlideModuleTest {

    @Test
    public void manifestModuleSetsInternalDiskCache() {
        Context context = RuntimeEnvironment.getApplication();
        // ManifestParser reads module class names from the manifest's meta-data, so adding,
        // removing or renaming an entry breaks the count below.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof LimitCacheSizeGlideModule);

        final DiskCache.Factory[] chosen = new DiskCache.Factory[1];
        // The anonymous builder only captures the factory passed to setDiskCache. It writes into a
        // one-element array because the inner class can change an element of a final local but
        // cannot reassign the local itself.
        modules.get(0).applyOptions(context, new GlideBuilder(context) {
            @Override
            public GlideBuilder setDiskCache(DiskCache.Factory factory) {
                chosen[0] = factory;
                return this;
            }
        });
        assertTrue(chosen[0] instanceof InternalCacheDiskCacheFactory);
    }
}
