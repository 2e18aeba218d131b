/*
 * The agent's settings from server.txt plus the cid and AID restriction the gateway assigns.
 * Immutable; changes go through the with* copies into the shared reference.
 */
package com.quavezo.intertool.spi.model;

/** Gateway, upload, TLS, proxy and identity settings. */
public record AppConfig(
        String server,
        String rootDir,
        int uriGetLenMax,
        boolean dumpDataCompress,
        boolean enableSslVerify,
        String caCertPath,
        boolean proxyEnable,
        String proxyAddrPort,
        String proxyUsernamePasswd,
        int cid,
        String aidRestrict) {

    /** Values used where server.txt gives none. */
    public static AppConfig defaults() {
        return new AppConfig("", "", 2000, false, false, "", false, "", "", 0, "");
    }

    public AppConfig withCid(int newCid) {
        return new AppConfig(server, rootDir, uriGetLenMax, dumpDataCompress, enableSslVerify, caCertPath,
                proxyEnable, proxyAddrPort, proxyUsernamePasswd, newCid, aidRestrict);
    }

    public AppConfig withAidRestrict(String newAidRestrict) {
        return new AppConfig(server, rootDir, uriGetLenMax, dumpDataCompress, enableSslVerify, caCertPath,
                proxyEnable, proxyAddrPort, proxyUsernamePasswd, cid, newAidRestrict);
    }
}
