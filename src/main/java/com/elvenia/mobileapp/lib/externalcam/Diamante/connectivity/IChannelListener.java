package com.elvenia.mobileapp.lib.externalcam.Diamante.connectivity;

import com.elvenia.mobileapp.lib.externalcam.Diamante.DiamanteConstants;

/**
 * Receives what a channel reports: replies, notifications, logs, errors and file transfer
 * progress. It is called on the channel's own threads, not on the UI thread.
 */
public interface IChannelListener {
    public void onChannelEvent(DiamanteConstants.AmbaEvent event, Object... values);
}
