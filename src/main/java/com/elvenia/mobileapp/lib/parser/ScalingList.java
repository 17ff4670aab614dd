/*
 * Parses one scaling list as a run of signed Exp-Golomb deltas, each entry built from the one
 * before it, starting from 8.
 */
package com.elvenia.mobileapp.lib.parser;

import java.util.Arrays;

import com.elvenia.mobileapp.lib.codec.NALStream;

/**
 * One H.264 scaling_list() of an SPS or PPS (7.3.2.1.1.1).
 */
public class ScalingList {
	public int[] scalingList;
	public boolean useDefaultScalingMatrixFlag;

	public static ScalingList read(NALStream ns, int sizeOfScalingList) {
		ScalingList sl = new ScalingList();
		sl.scalingList = new int[sizeOfScalingList];
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < sizeOfScalingList; j++) {
			if (nextScale != 0) {
				int deltaScale = ns.se();
				// Deltas wrap modulo 256: with lastScale 8 and delta -8, nextScale becomes 0,
				// which at j 0 sets the default-matrix flag.
				nextScale = (lastScale + deltaScale + 256) % 256;
				sl.useDefaultScalingMatrixFlag = (j == 0 && nextScale == 0);
			}
			// Once nextScale reaches 0, no more deltas are read and the last value repeats to the
			// end of the list.
			sl.scalingList[j] = nextScale == 0 ? lastScale : nextScale;
			lastScale = sl.scalingList[j];
		}
		return sl;
	}

	@Override
	public String toString() {
		return "ScalingList{scalingList=" + Arrays.toString(scalingList) +
				", useDefaultScalingMatrixFlag=" + useDefaultScalingMatrixFlag + '}';
	}
}
