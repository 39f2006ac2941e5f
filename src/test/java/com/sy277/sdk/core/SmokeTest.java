package com.sy277.sdk.core;

import static org.junit.Assert.assertTrue;

import com.sy277.sdk.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void initAndLogin() throws Exception {
        SdkTestSupport s = new SdkTestSupport().start().init();
        s.login("u1", "t1");
        assertTrue(s.callback.calls.toString(), s.callback.has("onLogin(true, u1, t1"));
        s.stop();
    }

    @Test
    public void channel() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        SdkTestSupport.writeV1Apk(app, "{\"tgid\":\"t9\",\"pf\":\"p\",\"cloud\":\"zpc\"}");
        com.sy277.sdk.utils.SdkUtils.readApkComment(app);
        org.junit.Assert.assertEquals("t9", com.sy277.sdk.model.SDKModel.getInstance().channel);
        org.junit.Assert.assertEquals(2, com.sy277.sdk.model.SDKModel.getInstance().cloudType);
    }
}
