/*
 * Keeps the shared SAM lock flag in step with SAM commands by reading each command's INS byte and
 * the response's status word.
 */
package com.quavezo.intertool.runtime;

/** Updates {@link AgentRuntimeContext#samLocked} from SAM APDUs. */
public final class SamLockTracker {

    private SamLockTracker() {}

    public static void updateFromSamApdu(byte[] apduIn, byte[] response, AgentRuntimeContext ctx) {
        // Null inputs, or inputs shorter than 2 bytes, leave the flag unchanged.
        if (apduIn == null || apduIn.length < 2 || response == null || response.length < 2) {
            return;
        }
        byte ins = apduIn[1];
        byte sw1 = response[response.length - 2];
        byte sw2 = response[response.length - 1];
        /* INS 0x14 locks unless the status is 9000; INS 0x20 with 9000 unlocks. */
        if (ins == 0x14) {
            if (sw1 == (byte) 0x90 && sw2 == 0x00) {
                ctx.samLocked = false;
            } else {
                ctx.samLocked = true;
            }
            return;
        }
        // INS 0x20 with a status other than 9000 leaves the flag as it was. Every other INS is
        // ignored.
        if (ins == 0x20) {
            if (sw1 == (byte) 0x90 && sw2 == 0x00) {
                ctx.samLocked = false;
            }
        }
    }
}
