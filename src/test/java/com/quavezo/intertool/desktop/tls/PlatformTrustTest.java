package com.quavezo.intertool.desktop.tls;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.Test;

/** Windows trust roots merged into the default TLS context, and nothing done elsewhere. */
class PlatformTrustTest {
    @Test
    void installsAMergedDefaultContextOnlyOnWindows() throws Exception {
        String os = System.getProperty("os.name");
        assumeFalse(os.toLowerCase().startsWith("windows"));
        SSLContext before = SSLContext.getDefault();
        assertEquals("", PlatformTrust.install());
        assertSame(before, SSLContext.getDefault());
        System.setProperty("os.name", "Windows 11");
        try {
            // No Windows store here: the JVM's CAs alone are merged, and the context is replaced.
            assertTrue(PlatformTrust.install().matches(
                    "TLS trust: JVM CAs [1-9]\\d*, Windows current-user roots 0, Windows local-machine roots 0\\."));
            assertNotSame(before, SSLContext.getDefault());
        } finally {
            System.setProperty("os.name", os);
            SSLContext.setDefault(before);
        }
    }
}
