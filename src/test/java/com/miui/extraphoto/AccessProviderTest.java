/*
 * Calls the app's content provider through ContentResolver.call and checks the support bundle it
 * returns, varying the device, the calling package and the method. Each call also forces the live
 * photo system property to true.
 */
package com.miui.extraphoto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class AccessProviderTest {
    private static final String AUTHORITY = "com.miui.extraphoto.AccessProvider";

    private Bundle call(String device, String caller, String method) {
        // Set before every call; once the tables have been read in a process, a changed device no
        // longer takes effect.
        ShadowBuild.setDevice(device);
        ShadowSystemProperties.override("ro.camera.livephoto.support", "true");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentProviderClient client = resolver.acquireContentProviderClient(AUTHORITY);
        // The shadow of the locally running provider reports the calling package, so it is set
        // through the client before the call.
        shadowOf(client.getLocalContentProvider()).setCallingPackage(caller);
        return resolver.call(AUTHORITY, method, null, null);
    }

    @Test
    public void listedDeviceIsSupportedForEveryFeature() {
        for (String method : new String[] {"autocrop_support", "docphoto_support", "motionphoto_support", "refocus_support"}) {
            assertTrue(method, call("rothko", "com.miui.gallery", method).getBoolean("support"));
        }
    }

    @Test
    public void unknownMethodFromOwnPackageGetsSupportFalse() {
        Bundle result = call("rothko", "com.miui.extraphoto", "unknown_support");
        assertFalse(result.getBoolean("support"));
        // containsKey tells a stored false from a missing key, which getBoolean alone would also
        // read as false.
        assertTrue(result.containsKey("support"));
    }

    @Test
    public void otherCallerGetsNull() {
        // A caller outside the accepted packages gets no bundle at all.
        assertNull(call("rothko", "com.example.other", "refocus_support"));
    }

    /** The support tables are read once per process, so this runs in a sandbox of its own. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void unlistedDeviceIsNotSupported() {
        // Its graphics mode differs from the other tests', which gives it a separate Robolectric
        // sandbox, so the tables are read afresh for the unlisted device.
        for (String method : new String[] {"autocrop_support", "docphoto_support", "refocus_support"}) {
            assertFalse(method, call("generic", "com.android.camera", method).getBoolean("support"));
        }
    }
}
