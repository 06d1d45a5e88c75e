package tek.games.net.jigsawpuzzle.modules;

import android.content.Context;

import f2.f_2;

import t2.a_2;

import w1.g_2;
import w1.h_2;

public class LimitCacheSizeGlideModule implements a_2 {

    /**
     * The cache size argument works out to 52,428,800 bytes (50 × 1024 × 1024).
     */
    @Override
    public void a(Context context, h_2 builder) {
        // limit cache internal storage to 50MB
        builder.b(new f_2(context, 50 * 1024 * 1024));
    }

    @Override
    public void b(Context context, g_2 glide) {
    }
}
