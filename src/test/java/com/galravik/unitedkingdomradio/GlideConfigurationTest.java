/*
 * Checks that Glide, initialised from the application context, applies the app's configured decode
 * format of PREFER_ARGB_8888.
 */
package com.galravik.unitedkingdomradio;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndAppliesItsDecodeFormat() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Glide glide = Glide.get(context);
        // getDecodeFormat is read by reflection with access forced; the lookup throws
        // NoSuchMethodException if Glide declares no such method.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        // Glide 3 decodes as RGB_565 unless a module asks otherwise.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
