/*
 * Glide module that asks Glide to prefer decoding images as ARGB_8888, keeping full colour and
 * alpha at the cost of memory, and registers no extra components.
 */
package com.qualevan.liriklaguostikatancinta.donate;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

/**
 * Configuration for {@link com.bumptech.glide.Glide}
 *
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    /** {@inheritDoc} */
    @Override

    public final void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /** No components to register. */
    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
