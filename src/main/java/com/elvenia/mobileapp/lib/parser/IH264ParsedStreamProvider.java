/*
 * Registers and removes a parsed-stream observer and accepts raw H.264 stream bytes for parsing.
 */
package com.elvenia.mobileapp.lib.parser;

public interface IH264ParsedStreamProvider {
    void registerH264ParsedStreamObserver(IH264ParsedStreamObserver aObserver);
    void unRegisterH264ParsedStreamObserver(IH264ParsedStreamObserver aObserver);
    void enqueueStreamData(byte[] buffer, int offset, int size);
}
