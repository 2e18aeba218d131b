/*
 * One reader-gateway message, in either direction: the numeric header fields and the two text
 * fields (res from the agent, arg from the gateway). Fields are public and reused in place by the
 * handshakes and loops.
 */
package com.quavezo.intertool.core.protocol;

/** Mutable gateway message: status, cid, sequence, timestamp, message number, result and argument. */
public final class GatewayMessage {
    public int sta;
    public int cid;
    public int seq;
    public int ts;
    public int msg;
    public final StringBuilder res = new StringBuilder();
    public final StringBuilder arg = new StringBuilder();
}
