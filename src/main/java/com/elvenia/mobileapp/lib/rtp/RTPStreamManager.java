/*
 * Aligns the playback timing of registered RTP stream receivers, usually one audio and one video,
 * using their RTCP sender reports. When a receiver passes sync info to onHandleSync, the report's
 * RTP timestamp is converted to pipeline running time in nanoseconds. The difference between the
 * report's NTP time and that running time is kept as the stream's rt_delta in its StreamInfo. Once
 * more than one stream is registered, each synced stream gets its delta minus the smallest delta
 * as an offset. That offset goes to the shared video or audio renderer, or, in master-audio mode,
 * back into the audio receiver's timestamps. A receiver must be registered before it sends sync
 * info, because the offset code reads its StreamInfo without checking for null.
 */
package com.elvenia.mobileapp.lib.rtp;

import com.elvenia.mobileapp.lib.clock.PipelineClock;
import com.elvenia.mobileapp.lib.renderer.IAudioRenderer;
import com.elvenia.mobileapp.lib.renderer.IVideoRenderer;
import com.elvenia.mobileapp.lib.renderer.mViewRenderer;

import java.util.ArrayList;
import java.util.HashMap;

public class RTPStreamManager implements IRTPReceiverObserver, IRTPStreamManager {

    private static final String LOG_TAG = RTPStreamManager.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * When true, non-video offsets are negated and applied to the receiver's own timestamps
     * instead of the audio renderer.
     */
    private boolean masterAudio;

    IVideoRenderer videoRenderer;
    IRTPInfoProvider rtpInfoProvider;

    /**
     * Seconds between forced resyncs; 5 becomes 5,000,000,000 ns in the checks.
     */
    private long rtcpSyncInterval;
    /**
     * NTP time, in nanoseconds, of the sender report that last triggered offsets.
     */
    private long lastNtpPipelineTime;

    /**
     * Each StreamInfo is created fresh on registration, and every sync pass iterates these keys.
     */
    private HashMap<IRTPStreamReceiver, StreamInfo> rtpStreamReceivers;
    /**
     * Latest sync info per receiver, replaced on each onHandleSync call.
     */
    private HashMap<IRTPStreamReceiver, RtpStreamSyncInfo> rtpStreamSyncInfos;



    /**
     * When true, calculateAndSetOffset maps report times onto the local NTP clock relative to the
     * first report.
     */
    private boolean ntpSync = false;

    /**
     * Decides in calculateAndSetOffset when offsets are skipped: INITIAL and RTP return once all
     * streams share a clock base, and ALWAYS never skips.
     */
    public enum RTCPSyncMode {
        RTCP_SYNC_ALWAYS,
        RTCP_SYNC_INITIAL,
        RTCP_SYNC_RTP,
    } ;

    public RTPStreamManager(IRTPInfoProvider rtpInfoProvider, boolean masterAudio) {
        this.masterAudio = false;
        this.rtpStreamReceivers = new HashMap<IRTPStreamReceiver, StreamInfo>();
        this.rtpStreamSyncInfos = new HashMap<IRTPStreamReceiver, RtpStreamSyncInfo>();

        this.rtpInfoProvider = rtpInfoProvider;
        this.rtcpSyncInterval = 5;
        this.masterAudio = masterAudio;
    }

    @Override
    public void registerRtpStreamReceiver(IRTPStreamReceiver streamReceiver) {
        // Registering the same receiver again replaces its state with a fresh StreamInfo and loses
        // its sync.
        rtpStreamReceivers.put(streamReceiver, new StreamInfo());
    }

    @Override
    public void unRegisterRtpStreamReceiver(IRTPStreamReceiver streamReceiver) {
        // Only the stream state is removed; the receiver's entry in rtpStreamSyncInfos remains.
        rtpStreamReceivers.remove(streamReceiver);
    }

    @Override
    public void initialize() {
    }

    @Override
    public void play() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void onRTCPSenderReportReceived(RTPReceiver aSender, RTCPPacket aRtcpPacket) {

    }

    @Override
    public void onHandleSync(IRTPStreamReceiver streamReceiver, RtpStreamSyncInfo rtpStreamSyncInfo) {
        // Stored first because calculateAndSetOffsetRtcp reads the sync info back from this map.
        rtpStreamSyncInfos.put(streamReceiver,rtpStreamSyncInfo);
        calculateAndSetOffsetRtcp(streamReceiver);
        analyzeStreams();
    }


    private void analyzeStreams() {

        for(IRTPStreamReceiver receiver : rtpStreamReceivers.keySet()) {
            rtpStreamReceivers.get(receiver);
        }
        if(ntpSync && new ArrayList<StreamInfo>(rtpStreamReceivers.values()).size() < 2) {


        }

    }

    private long getCurrentRunningTime() {
        // Running time comes from the shared PipelineClock singleton.
        return PipelineClock.getClockInstance().getRunningTime();
    }

    private NtpTime getCurrentNtpTime() {
        return new NtpTime();
    }

    /**
     * Computes this stream's rt_delta from its latest sender report, then, if more than one stream
     * is registered, sets offsets for all synced streams. That happens when some stream lacks
     * sync, when the clock base changed, or when rtcpSyncInterval has passed.
     */
    private void calculateAndSetOffsetRtcp(IRTPStreamReceiver rtpStreamReceiver) {
        RtpStreamSyncInfo syncInfo = rtpStreamSyncInfos.get(rtpStreamReceiver);
        StreamInfo streamInfo=rtpStreamReceivers.get(rtpStreamReceiver);
        long rtp_clock_base = -1;

        // Audio streams take rtptime from RTP info index 1 and every other stream from index 0;
        // without a provider the clock base stays -1.
        if (rtpInfoProvider != null ) {
            if(rtpStreamReceiver.getName().contains("Audio")) {
                rtp_clock_base = rtpInfoProvider.getRtpInfo(1).getRtptime();
            }
            else {
                rtp_clock_base = rtpInfoProvider.getRtpInfo(0).getRtptime();
            }
        }
        if (syncInfo != null) {
            RTCPSenderReport sr = syncInfo.getSenderReport();
            // RTP ticks since the stream's extended base, converted to nanoseconds and added to
            // the base time; e.g. 900000 ticks at 90000 Hz add 10,000,000,000 ns.
            long ts_run = RtpUtils.convertToPipelineTime(sr.ExtendedRtpTime() - syncInfo.getExtBaseRtpTime(),
                    1000000000L, syncInfo.getClockRate()) + syncInfo.getBaseTime();
            streamInfo.haveSync = true;

            long ntpPipelineTime = sr.getNtpTimeInPipelineUnits();
            RTCPSyncMode rtcp_sync = RTCPSyncMode.RTCP_SYNC_ALWAYS;
            // streamInfo.rt_delta - is the difference between the SR ntp time
            // and the runningTime of the associated RTP timestamp.
            streamInfo.rt_delta = ntpPipelineTime - ts_run;
            // Smallest rt_delta among synced streams, the reference that gets offset 0.
            long min = Long.MAX_VALUE;
            long clock_base = rtp_clock_base;
            boolean all_sync;
            all_sync = true;
            for (IRTPStreamReceiver receiver : rtpStreamReceivers.keySet()) {
                StreamInfo stream = rtpStreamReceivers.get(receiver);

                // A stream without sync still leaves all_sync false, which forces offsets to be
                // recomputed.
                if (!stream.haveSync) {
                    all_sync = false;
                    continue;
                }
                // if another stream has a different clock-base (i.e. it has rolled over), we resync
                if (streamInfo != stream && streamInfo.clock_base >= 0 && streamInfo.clock_base != clock_base) {
                    // Puts the other stream back to the sentinel base, the same value a fresh
                    // StreamInfo has.
                    stream.clock_base = -100000000000L;
                    stream.rtp_delta = 0;
                }
                if (stream.rt_delta < min) {
                    min = stream.rt_delta;
                }
            }

            // sync once if all streams have same clock-base (i.e. have not rolled over), otherwise sync earlier
            if (all_sync && streamInfo.clock_base == clock_base) {
                all_sync = true;
            } else {
                all_sync = false;
            }
            // Stored after the comparison, so the first report (sentinel versus real base) always
            // counts as not all synced.
            streamInfo.clock_base = clock_base;

            // E.g. with an interval of 5, a report less than 5,000,000,000 ns after the last
            // applied one, with all streams synced, changes nothing.
            if (rtpStreamReceivers.size() > 1
                    && (!all_sync || (ntpPipelineTime - lastNtpPipelineTime >= rtcpSyncInterval * 1000000000))) {
                long ts_offset;
                lastNtpPipelineTime = ntpPipelineTime;
                for (IRTPStreamReceiver receiver : rtpStreamReceivers.keySet()) {
                    StreamInfo stream = rtpStreamReceivers.get(receiver);

                    if (stream.haveSync) {
                        // Never negative: with deltas of 300 ms and 120 ms the offsets become 180
                        // ms and 0.
                        ts_offset = stream.rt_delta - min;

                        if (!masterAudio) {
                            if (receiver.getName().equals("Video")) {

                                // The local variable shadows the field; missing renderers are
                                // skipped.
                                IVideoRenderer videoRenderer = mViewRenderer.getInstance()
                                        .getVideoRenderer();
                                if (videoRenderer != null) {
                                    videoRenderer.setConfigVideoOffset(ts_offset);

                                }
                            }
                            else
                            {
                                IAudioRenderer audioRenderer
                                            = mViewRenderer.getInstance().getAudioRenderer();
                                if (audioRenderer != null) {
                                    audioRenderer.setConfigAudioOffset(ts_offset);
                                }
                            }
                        } else {
                            if (receiver.getName().equals("Video")) {
                                // Unlike the other branch, this assigns the field.
                                videoRenderer = mViewRenderer.getInstance().getVideoRenderer();
                                if (videoRenderer != null) {
                                    videoRenderer.setConfigVideoOffset(ts_offset);
                                }
                            } else {
                                // The offset is negated and flagged true when applied to the
                                // receiver.
                                receiver.setStreamTimeStampOffset(-1 * ts_offset, true);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Variant of calculateAndSetOffsetRtcp that records the first sender report per stream. It
     * either derives rt_delta from local NTP and running time, or aligns streams by their RTP
     * clock bases under the RTCP_SYNC_RTP rules.
     */
    private void calculateAndSetOffset(IRTPStreamReceiver rtpStreamReceiver) {
        RtpStreamSyncInfo syncInfo = rtpStreamSyncInfos.get(rtpStreamReceiver);
        StreamInfo streamInfo=rtpStreamReceivers.get(rtpStreamReceiver);
        // The first report sets the NTP baseline used by calculateRelativeNtpTime; with ntpSync it
        // only does that and returns.
        if (streamInfo.getFirstSr() == null) {
            streamInfo.setFirstSr(syncInfo.getSenderReport());
            if (ntpSync) {
                return;
            }
        }
        long rtp_clock_base = -1;

        if (rtpInfoProvider != null ) {
            if(rtpStreamReceiver.getName().contains("Audio")) {
                rtp_clock_base = rtpInfoProvider.getRtpInfo(1).getRtptime();
            }
            else {
                rtp_clock_base = rtpInfoProvider.getRtpInfo(0).getRtptime();
            }
        }
        if (syncInfo != null) {
            RTCPSenderReport sr = syncInfo.getSenderReport();
            long ts_run = RtpUtils.convertToPipelineTime(sr.ExtendedRtpTime() - syncInfo.getExtBaseRtpTime(),
                    1000000000L, syncInfo.getClockRate()) + syncInfo.getBaseTime();
            streamInfo.haveSync = true;

            long ntpPipelineTime = 0;

            if (ntpSync) {
                // SR ntp time mapped onto the local ntp clock, relative to the first SR
                ntpPipelineTime = streamInfo.calculateRelativeNtpTime(sr.getNtpTimeInPipelineUnits());
                long localNtpPipelineTime = NtpTime.getNtpTimeInPipelineUnits();
                long localRunningTime = getCurrentRunningTime();
                // rt_delta is the running-time lead minus the NTP lead: running time 2 s past
                // ts_run with NTP 1.5 s past the report gives 0.5 s.
                long ntpDiff = localNtpPipelineTime - ntpPipelineTime;
                long rtDiff = localRunningTime - ts_run;
                streamInfo.rt_delta = rtDiff - ntpDiff;
                // Unlike the other paths, this sets the offset without negation and with flag
                // false.
                rtpStreamReceiver.setStreamTimeStampOffset(streamInfo.rt_delta, false);

            } else {
                // Fixed to RTCP_SYNC_RTP here, so the switch below always takes that case.
                RTCPSyncMode rtcp_sync = RTCPSyncMode.RTCP_SYNC_RTP;

                ntpPipelineTime = sr.getNtpTimeInPipelineUnits();
                // streamInfo.rt_delta - is the difference between the SR ntp time
                // and the runningTime of the associated RTP timestamp.
                streamInfo.rt_delta = ntpPipelineTime - ts_run;
                boolean use_rtp = false;
                long rtp_min = 0x7FFFFFFFFFFFFFFFL;
                long clock_base;
                long min = rtp_min;
                if (rtcp_sync == RTCPSyncMode.RTCP_SYNC_RTP) {
                    use_rtp = true;
                    clock_base = syncInfo.getExtBaseRtpTime();
                    // Brings the RTP-Info rtptime into the extended range of the stream's base
                    // timestamp before comparing.
                    rtp_clock_base = RTPJitterBuffer.deriveExtendedRtpTimestamp(syncInfo.getExtBaseRtpTime(), rtp_clock_base);
                    if(rtp_clock_base < clock_base) {
                        // Accepts a gap under 20 s of ticks (1,800,000 at 90000 Hz) and turns it
                        // into pipeline time around the clock's base time, e.g. 45000 ticks at
                        // 90000 Hz means 500,000,000 ns.
                        if((clock_base - rtp_clock_base) < 20 * syncInfo.getClockRate()) {
                            rtp_clock_base = PipelineClock.getClockInstance().getBaseTime() - RtpUtils.convertToPipelineTime(clock_base - rtp_clock_base, 1000000000L, syncInfo.getClockRate());
                        } else {
                            use_rtp = false;
                        }
                    } else {
                        if ((rtp_clock_base - clock_base) < 20 * syncInfo.getClockRate()) {
                            rtp_clock_base = PipelineClock.getClockInstance().getBaseTime() + RtpUtils.convertToPipelineTime(rtp_clock_base - clock_base, 1000000000L, syncInfo.getClockRate());
                        } else {
                            use_rtp = false;
                        }
                    }

                    // RTP rollover during sync: drop this SR
                    if (!use_rtp) {
                        return;
                    }
                    clock_base = rtp_clock_base;
                    // A later clock base gives a smaller rtp_delta, so the stream with the latest
                    // base gets offset 0 below.
                    streamInfo.rtp_delta = 268435456000000000L - rtp_clock_base;
                } else
                {
                    clock_base = rtp_clock_base;
                }
                boolean all_sync;
                all_sync = true;
                for (IRTPStreamReceiver receiver : rtpStreamReceivers.keySet()) {
                    StreamInfo stream = rtpStreamReceivers.get(receiver);

                    if (!stream.haveSync) {
                        all_sync = false;
                        continue;
                    }
                    // if another stream has a different clock-base (i.e. it has rolled over), we resync
                    if (streamInfo != stream && streamInfo.clock_base >= 0 && streamInfo.clock_base != clock_base) {
                        stream.clock_base = -100000000000L;
                        stream.rtp_delta = 0;
                    }
                    if (stream.rt_delta < min) {
                        min = stream.rt_delta;
                    }
                    // Smallest rtp_delta among synced streams, the reference when RTP bases are
                    // used.
                    if (stream.rtp_delta < rtp_min) {
                        rtp_min = stream.rtp_delta;
                    }
                }

                // sync once if all streams have same clock-base (i.e. have not rolled over), otherwise sync earlier
                if (all_sync && streamInfo.clock_base == clock_base) {
                    all_sync = true;
                } else {
                    all_sync = false;
                }
                streamInfo.clock_base = clock_base;

                if (rtpStreamReceivers.size() > 1) {
                    // use_rtp is always true by this point, so the switch returns when all streams
                    // share a clock base.
                    switch (rtcp_sync) {
                        case RTCP_SYNC_ALWAYS:
                            break;
                        case RTCP_SYNC_INITIAL:
                            if (all_sync) {
                                return;
                            }
                            break;
                        case RTCP_SYNC_RTP:
                            if (!use_rtp) break;
                            if (all_sync) return;
                    }
                    if (!all_sync
                            || (ntpPipelineTime - lastNtpPipelineTime >= rtcpSyncInterval * 1000000000)) {
                        long ts_offset;
                        lastNtpPipelineTime = ntpPipelineTime;
                        for (IRTPStreamReceiver receiver : rtpStreamReceivers.keySet()) {
                            StreamInfo stream = rtpStreamReceivers.get(receiver);

                            if (stream.haveSync) {
                                if (use_rtp) {
                                    // The RTP-base offset is used whenever the clock-base check
                                    // succeeded.
                                    ts_offset = stream.rtp_delta - rtp_min;
                                } else {
                                    ts_offset = stream.rt_delta - min;
                                }

                                if (!masterAudio) {
                                    if (receiver.getName().equals("Video")) {
                                        mViewRenderer.getInstance().getVideoRenderer()
                                                .setConfigVideoOffset(ts_offset);
                                    }
                                    else
                                    {
                                        mViewRenderer.getInstance().getAudioRenderer()
                                                .setConfigAudioOffset(ts_offset);
                                    }
                                } else {
                                    if (receiver.getName().equals("Video")) {
                                        videoRenderer = mViewRenderer.getInstance().getVideoRenderer();
                                        videoRenderer.setConfigVideoOffset(ts_offset);
                                    } else if (ts_offset > 1000000000L) {
                                        // offsets above one second restart the stream
                                        receiver.resetStream();
                                    } else {
                                        receiver.setStreamTimeStampOffset(-1 * ts_offset, true);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    private static class RtpUtils {
        /**
         * Multiplies before dividing to keep precision, e.g. 45000 ticks at 90000 Hz with
         * 1,000,000,000 gives 500,000,000 ns; the product must fit in a long.
         */
        public static long convertToPipelineTime(long rtpTime, long mViewSec, long clockRate) {
            return mViewSec * rtpTime / clockRate;
        }
    }

    private static class NtpTime {

        /**
         * Seconds from the NTP epoch (1900) to the Unix epoch (1970).
         */
        private static final long NTP_SECONDS_WHERE_ZERO_IS = 2208988800L;

        private long NTPTimeSec;        // seconds part of UTC time
        private long NTPTimeFracSec;      // fractional part of UTC time (ntp)

        public static long getNtpTimeInPipelineUnits() {
            long currTime = System.currentTimeMillis();
            // Milliseconds times 1,000,000 give nanoseconds, plus the epoch gap in nanoseconds,
            // giving NTP-epoch time in pipeline units.
            return (currTime * 1000000) + (NTP_SECONDS_WHERE_ZERO_IS * 1000000000L);
        }

        public long getInPipelineUnits() {
            // Converts a 2^32-scaled fraction to nanoseconds: 2^31 gives 500,000,000.
            return (NTPTimeSec * 1000000000)  + ((NTPTimeFracSec * 1000000000)/(4294967296L));
        }

        NtpTime() {
            long currTime = System.currentTimeMillis();
            NTPTimeSec = currTime / 1000;
            // Scales leftover milliseconds to a 2^32 fraction: 250 ms gives 1073741824.
            NTPTimeFracSec = ((currTime % 1000) * 4294967296L) / 1000;
        }
    }

    // Per-stream synchronization state
    public class StreamInfo
    {
        /**
         * Local NTP time in nanoseconds when the first sender report was recorded.
         */
        private long baseSrNtpTime   = 0;

        public long rt_delta;    /* SR ntp time minus the running time of its RTP timestamp */
        public long rtp_delta  = 0;  /* offset derived from the RTP clock base */
        /**
         * Sentinel that differs from any real base, so the first report counts as a base change.
         */
        public long clock_base = -100000000000L;    /* latest observed RTP clock base */
        public boolean haveSync = false;            /* true once a sync has been made */
        private RTCPSenderReport firstSr = null;

        public StreamInfo() {
            this.rtp_delta = 0;
            this.clock_base = -100000000000L;
            this.haveSync = false;
            this.firstSr = null;
        }

        /**
         * Clears all sync state except rt_delta, which is recomputed on the next report.
         */
        public void resetStreamInfo() {
            this.rtp_delta = 0;
            this.rtp_delta = 0;
            this.clock_base = -100000000000L;
            this.haveSync = false;
            this.firstSr = null;
            this.baseSrNtpTime = 0;
        }

        public void setFirstSr (RTCPSenderReport firstSr) {
            this.firstSr = firstSr;
            // The local NTP time is taken here so later reports can be measured against it.
            this.baseSrNtpTime = NtpTime.getNtpTimeInPipelineUnits();

        }

        /**
         * Shifts by how far the report's NTP time moved since the first report: first at 100 s,
         * this one at 103 s, baseline 500 s gives 503 s.
         */
        public long calculateRelativeNtpTime(long ntpTimeInSr) {
            long ntpTimeChange = ntpTimeInSr - firstSr.getNtpTimeInPipelineUnits();
            return baseSrNtpTime + ntpTimeChange;
        }

        public RTCPSenderReport getFirstSr() {
            return firstSr;
        }

    }


}
