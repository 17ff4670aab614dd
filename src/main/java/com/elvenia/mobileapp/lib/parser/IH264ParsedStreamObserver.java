/*
 * Receives parsed H.264 output: SPS/PPS codec configuration, then access units as media buffers.
 */
package com.elvenia.mobileapp.lib.parser;

import com.elvenia.mobileapp.lib.data.IMediaBuffer;

public interface IH264ParsedStreamObserver {
    void onCodecConfigDataAvailable(byte[] aSPSData, byte[] aPPSData);
    void onAccessUnitAvailable(IMediaBuffer mediaBuffer);
}
