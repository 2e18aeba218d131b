/*
 * Part of a stand-in for the reader gateway server, for running and testing the agent without the
 * real server; not part of the product. Holds what the stand-in knows about one connected agent:
 * its cid, its v2 session (if any), the commands waiting for it and whether a v1 long poll from
 * it is being held right now.
 */
package standin.gateway;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One agent linked to the stand-in, over v1 long polls ({@code sessionId == null}) or over a v2
 * session. Commands queued by the operator side wait in {@link #queue} until a poll or the event
 * stream takes them.
 */
final class AgentLink {
    /** A command for the agent; {@code delivered} completes once it has been handed to the agent. */
    record Command(int seq, int msg, String arg, CompletableFuture<Void> delivered) {
    }

    final int cid;
    final String sessionId;
    final LinkedBlockingDeque<Command> queue = new LinkedBlockingDeque<>();
    /** v1 long polls from this cid being held right now; more than 0 means the agent is live. */
    final AtomicInteger heldPolls = new AtomicInteger();
    /** Bumped by each new v2 event stream, so an older stream of the same session stops. */
    final AtomicInteger streamGen = new AtomicInteger();
    /** Last v1 status report, so only changes are logged. */
    volatile String lastStatus;
    volatile boolean closed;

    AgentLink(int cid, String sessionId) {
        this.cid = cid;
        this.sessionId = sessionId;
    }

    String transport() {
        return sessionId == null ? "v1" : "v2";
    }
}
