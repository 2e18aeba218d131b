package com.quavezo.intertool.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.quavezo.intertool.core.util.Hex;

import org.junit.jupiter.api.Test;

/** The SAM lock flag follows INS 14 and INS 20 answers only. */
class SamLockTrackerTest {
    @Test
    void selectDiversifierLocksOrUnlocksAndVerifyOnlyUnlocks() {
        AgentRuntimeContext ctx = new AgentRuntimeContext(null, null, 34);
        SamLockTracker.updateFromSamApdu(Hex.parseStrict("801400000800"), Hex.parseStrict("6985"), ctx);
        assertTrue(ctx.samLocked);
        SamLockTracker.updateFromSamApdu(Hex.parseStrict("8020000004"), Hex.parseStrict("63C2"), ctx);
        assertTrue(ctx.samLocked);
        SamLockTracker.updateFromSamApdu(Hex.parseStrict("8084000004"), Hex.parseStrict("9000"), ctx);
        assertTrue(ctx.samLocked);
        SamLockTracker.updateFromSamApdu(Hex.parseStrict("8020000004"), Hex.parseStrict("9000"), ctx);
        assertFalse(ctx.samLocked);
        SamLockTracker.updateFromSamApdu(Hex.parseStrict("8014"), Hex.parseStrict("69"), ctx);
        assertFalse(ctx.samLocked);
        SamLockTracker.updateFromSamApdu(Hex.parseStrict("801400000800"), Hex.parseStrict("6985"), ctx);
        SamLockTracker.updateFromSamApdu(Hex.parseStrict("801400000800"), Hex.parseStrict("9000"), ctx);
        assertFalse(ctx.samLocked);
    }
}
