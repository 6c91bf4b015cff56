package com.qualevan.liriklaguostikatancinta.donate;

import com.bumptech.glide.GlideBuilder;

/**
 * Configuration for {@link com.bumptech.glide.Glide}
 *
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /** {@inheritDoc} */
    @Override

    public final void a(final GlideBuilder builder) {
        // Decodes images as 32-bit ARGB rather than the default, for colour quality at higher
        // memory cost.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
