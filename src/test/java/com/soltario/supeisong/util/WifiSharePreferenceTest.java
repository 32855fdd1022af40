/*
 * Checks under Robolectric that a printer IP and port start empty, then that values set through
 * one WifiSharePreference are read back by another on the same context.
 */
package com.soltario.supeisong.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiSharePreferenceTest {

    @Test
    public void savedPrinterIsReadBackByANewInstance() {
        Context context = RuntimeEnvironment.getApplication();
        WifiSharePreference first = new WifiSharePreference(context);
        assertEquals("", first.getIP());
        assertEquals("", first.getPort());
        first.setIP("10.0.0.7");
        first.setPort("9100");

        // A second instance must see both values, so they cannot live only in the first object's
        // fields.
        WifiSharePreference second = new WifiSharePreference(context);
        assertEquals("10.0.0.7", second.getIP());
        assertEquals("9100", second.getPort());
    }
}
