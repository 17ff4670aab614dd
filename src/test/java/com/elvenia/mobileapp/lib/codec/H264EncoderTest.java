package com.elvenia.mobileapp.lib.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvenia.mobileapp.lib.StringUtils;
import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtp.RTPSender;
import com.elvenia.mobileapp.lib.rtsp.RTSPClient;
import com.elvenia.mobileapp.lib.rtsp.RTSPClientObserver;
import com.elvenia.mobileapp.lib.utilities.Size;

/** Camera frames go out as the SDP's parameter sets, an IDR slice, then a P slice. */
@RunWith(RobolectricTestRunner.class)
public class H264EncoderTest {
	/** A 640x480 NV21 preview frame: light left half, dark right half, no colour. */
	static byte[] picture() {
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		for (int i = 0; i < 640 * 480; i++) nv21[i] = (byte) (i % 640 < 320 ? 200 : 50);
		Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
		return nv21;
	}

	/** The broadcaster's encoder set up as AndroidBroadcaster and RawBroadcaster do, with one viewer. */
	static RTPSender startEncoder(H264Encoder encoder) {
		RTSPClient rtsp = new RTSPClient((RTSPClientObserver) Proxy.newProxyInstance(H264EncoderTest.class.getClassLoader(),
				new Class<?>[] { RTSPClientObserver.class }, (o, m, a) -> null)) {
			@Override
			public void RTPPacketsReady() {
			}
		};
		RTPSender sender = new RTPSender(rtsp, 0, 1, 90000, "", System.currentTimeMillis());
		encoder.initBuffer(640, 480);
		assertEquals(1, encoder.initializeVideoEncoder(640, 480, 320, 240, 192000, 8, 0));
		encoder.addRTPSender(sender, System.currentTimeMillis());
		encoder.startEncoding();
		encoder.hasViewer(true);
		return sender;
	}

	/** Encodes one frame and returns its RTP packets, up to the one with the marker. */
	static List<RTPPacket> encodeFrame(H264Encoder encoder, RTPSender sender, byte[] frame) throws InterruptedException {
		encoder.encode(frame);
		List<RTPPacket> packets = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			byte[] b = sender.pop();
			if (b == null) {
				Thread.sleep(5);
			} else if (b[1] == 0) { // RTP, not RTCP
				RTPPacket p = RTPPacket.createRTPPacket(0, b, 4, b.length - 4);
				packets.add(p);
				if (p.Marker()) break;
			}
		}
		return packets;
	}

	/** NAL units of the packets, FU-A fragments joined */
	static List<byte[]> nals(List<RTPPacket> packets) {
		List<byte[]> nals = new ArrayList<>();
		for (RTPPacket p : packets) {
			byte[] d = Arrays.copyOfRange(p.data(), 12, 12 + p.PayloadSize());
			if ((d[0] & 0x1F) != 28) {
				nals.add(d);
			} else if ((d[1] & 0x80) != 0) {
				d[1] = (byte) ((d[0] & 0xE0) | (d[1] & 0x1F));
				nals.add(Arrays.copyOfRange(d, 1, d.length));
			} else {
				byte[] last = nals.remove(nals.size() - 1), joined = Arrays.copyOf(last, last.length + d.length - 2);
				System.arraycopy(d, 2, joined, last.length, d.length - 2);
				nals.add(joined);
			}
		}
		return nals;
	}

	@Test
	public void framesGoOutAsParameterSetsAndSlices() throws Exception {
		H264Encoder encoder = H264Encoder.getInstance();
		RTPSender sender = startEncoder(encoder);
		List<byte[]> key = nals(encodeFrame(encoder, sender, picture()));
		List<byte[]> next = nals(encodeFrame(encoder, sender, picture()));
		encoder.stopEncoding();
		sender.stopRTPSender();

		// the SDP's parameter sets: baseline profile, the encoder's size
		assertTrue(encoder.getH264ProfileLevel().startsWith("42"));
		Size size = NALStream.ParseSequenceParameterSet(new NALStream(encoder.getSPSData())).calculateResolution();
		assertEquals(320, size.getWidth());
		assertEquals(240, size.getHeight());
		String config = StringUtils.HexEncode(new byte[] { 0, 0, 0, 1 }) + StringUtils.HexEncode(encoder.getSPSData())
				+ StringUtils.HexEncode(new byte[] { 0, 0, 0, 1 }) + StringUtils.HexEncode(encoder.getPPSData());
		assertEquals(config, encoder.getmViewH264Config());

		// the key frame: SPS, PPS, then the whole IDR slice
		assertEquals(3, key.size());
		assertArrayEquals(encoder.getSPSData(), key.get(0));
		assertArrayEquals(encoder.getPPSData(), key.get(1));
		assertEquals(5, key.get(2)[0] & 0x1F);
		// the next frame: one non-IDR slice, its header intact
		assertEquals(1, next.size());
		assertEquals(1, next.get(0)[0] & 0x1F);
	}
}
