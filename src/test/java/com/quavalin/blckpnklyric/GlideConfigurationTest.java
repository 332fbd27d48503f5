/*
 * Checks that the Glide instance built from the application context uses PREFER_ARGB_8888 as its
 * decode format, which it can only read through reflection.
 */
package com.quavalin.blckpnklyric;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideAppliesTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide keeps its decode format package-private
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
