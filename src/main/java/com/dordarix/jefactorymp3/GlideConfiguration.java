/*
 * A Glide module that makes Glide prefer full ARGB_8888 bitmaps when decoding and adds no
 * components of its own.
 */
package com.dordarix.jefactorymp3;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Apply options to the builder here.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps the loaders and decoders it registers by default.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
