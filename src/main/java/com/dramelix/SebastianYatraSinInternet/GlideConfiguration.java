package com.dramelix.SebastianYatraSinInternet;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Decode all Glide images as ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
