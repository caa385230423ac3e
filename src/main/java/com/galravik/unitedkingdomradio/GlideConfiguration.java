package com.galravik.unitedkingdomradio;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 builder)
    {
        // Requests ARGB_8888 as the preferred decode format for images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
