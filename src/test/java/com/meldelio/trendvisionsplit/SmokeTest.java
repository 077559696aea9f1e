package com.meldelio.trendvisionsplit;

import static org.junit.Assert.*;

import com.eltavo.StkCamSDK.IOCTLAPIs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        IOCTLAPIs.m_ip = "127.0.0.1";
        IOCTLAPIs.m_tcpport = "5599";
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(c.get().findViewById(R.id.btnShot));
        c.pause().stop().destroy();
    }
}
