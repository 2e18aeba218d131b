/*
 * Checks that the first number is multiplied by ten and rounded: "v3.45" gives 34.5, rounded to
 * 35, while "v" or null give 34.
 */
package com.quavezo.intertool.desktop;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The protocol version packed for init_comm and 255:00. */
class PackedAgentVersionTest {
    @Test
    void firstNumberTimesTenRounded() {
        assertEquals(35, DesktopMain.packedAgentVersion("v3.45"));
        assertEquals(34, DesktopMain.packedAgentVersion("v"));
        assertEquals(34, DesktopMain.packedAgentVersion(null));
    }
}
