package com.fensavio.transceiver;

import static org.junit.Assert.*;

import android.app.Application;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** init and initByXid on a fresh singleton (this JVM never runs TestServer.sdk()). */
@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {
    private static boolean debugLogged(String msg) {
        return ShadowLog.getLogsForTag(ConfigConsts.LOG_TAG).stream().anyMatch(i -> i.msg.equals(msg));
    }

    // Fails if init/initByXid stop refusing bad params or a repeat, mangle the base URL, skip the
    // identity, the AutoInitTask, ReportBase.init or the debug-log mode, or start() runs before init.
    @Test
    public void initByXidThenInitSetIdentityOnceAndRefuseBadParams() throws Exception {
        TransceiverManager m = TransceiverManager.getInstance();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(-1, m.start());
        m.registerCallback(null); // logged through LogUtil.d: hidden at the default level
        assertFalse(debugLogged("failed,callback is null"));

        m.init("", "https://h/", app);
        m.init("o", null, app);
        m.init("o", "https://h/", null);
        m.initByXid("", "https://h/", app);
        m.initByXid("x", "ab", app);
        m.initByXid("x", "https://h/", null);
        assertNull(m.getAppContext());
        assertEquals("", m.BASE_URL);
        assertEquals(0, m.getTaskListSize());

        File log = new File(app.getExternalFilesDir(null), "ENQSDK/" + ConfigConsts.DEBUG_LOG_FILE);
        assertTrue(log.getParentFile().mkdirs() || log.getParentFile().isDirectory());
        assertTrue(log.createNewFile() || log.isFile());

        m.initByXid("xid1", "https://127.0.0.1:9/base/", app);
        assertEquals("127.0.0.1:9/base", m.BASE_URL);
        assertEquals("xid1", m.xid);
        assertEquals(app.getPackageName(), m.appid);
        assertEquals("start", m.scene);
        assertEquals(1, m.getTaskListSize());
        assertTrue(ShadowLog.getLogsForTag("TDataMaster").stream().anyMatch(i -> i.msg.startsWith("initialize")));
        m.registerCallback(null);
        assertTrue("debug log file turns LogUtil verbose", debugLogged("failed,callback is null"));

        m.initByXid("xid2", "https://other/", app); // refused: _context is set
        assertEquals("xid1", m.xid);
        assertEquals(1, m.getTaskListSize());

        m.init("oid", "other:1", app); // runs: its guard checks openid only, which initByXid leaves ""
        assertEquals("oid", m.openid);
        assertEquals("main_ui", m.scene);
        assertEquals("127.0.0.1:9/base", m.BASE_URL);
        assertEquals(2, m.getTaskListSize());

        m.init("oid2", "other:1", app); // refused: openid is set
        assertEquals("oid", m.openid);
        assertEquals(2, m.getTaskListSize());
    }
}
