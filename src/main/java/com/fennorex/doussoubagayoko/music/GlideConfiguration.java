package com.fennorex.doussoubagayoko.music;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefers 4 bytes per pixel, so a 100x100 bitmap takes 40,000 bytes.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
