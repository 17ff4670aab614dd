/*
 * Holds the 4x4 and 8x8 scaling lists as public arrays for printing.
 */
package com.elvenia.mobileapp.lib.parser;

import java.util.Arrays;

public class ScalingMatrix {
    public ScalingList[] ScalingList4x4;
    public ScalingList[] ScalingList8x8;

    @Override
    public String toString() {
        // Null arrays print as null; others go through Arrays.asList, so each ScalingList's
        // toString shapes the output.
        return "ScalingMatrix{" +
                "ScalingList4x4=" + (ScalingList4x4 == null ? null : Arrays.asList(ScalingList4x4)) + '\n' +
                ", ScalingList8x8=" + (ScalingList8x8 == null ? null : Arrays.asList(ScalingList8x8)) + '\n' +
                '}';
    }
}
