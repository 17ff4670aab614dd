package com.elvenia.mobileapp.lib.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elvenia.mobileapp.lib.Rendering;
import com.elvenia.mobileapp.lib.data.BitmapFrame;
import com.elvenia.mobileapp.lib.rtp.RTPPacket;

/** A live MPEG-4 stream (mp4v-es) on the viewer: its picture reaches the renderer, and it stops. */
@RunWith(RobolectricTestRunner.class)
public class Mpeg4DecoderTest {
	@Test
	public void pictureReachesTheRendererAndTheDecoderStopsWithTheViewer() throws Exception {
		// one 176x144 picture, light above dark, as ffmpeg's MPEG-4 encoder writes it
		byte[] stream = Files.readAllBytes(Paths.get(getClass().getResource("light-over-dark.m4v").toURI()));
		int vop = 0;
		while (!(stream[vop] == 0 && stream[vop + 1] == 0 && stream[vop + 2] == 1 && (stream[vop + 3] & 0xFF) == 0xB6))
			vop++;

		// as mviewClient with the SDP's config, and RTPReceiver handing on the packet with the marker
		Mpeg4Decoder decoder = Mpeg4Decoder.getInstance();
		assertEquals(1, decoder.initializeDecoder(Arrays.copyOf(stream, vop), 176, 144));
		decoder.setState(1);
		decoder.startThread();
		RTPPacket packet = RTPPacket.createpacket(0, 0, 1, 96, 1, stream.length - vop);
		packet.InitRTPHeader();
		System.arraycopy(stream, vop, packet.data(), 12, stream.length - vop);
		packet.Setmarker(true);
		decoder.addPacket(packet);
		decoder.packetReady();

		Bitmap picture = null;
		for (long end = System.currentTimeMillis() + 10000; picture == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			for (BitmapFrame f : Rendering.getInstance().m_RawVideoFrames.toArray(new BitmapFrame[0]))
				if (f != null && f.getData() != null && f.getData().getWidth() == 176)
					picture = f.getData();
		}
		assertNotNull(picture);
		assertTrue(Color.green(picture.getPixel(88, 30)) > 150 && Color.green(picture.getPixel(88, 110)) < 100);

		// the viewer's shutdown returns once the decoder's thread has ended
		Thread stop = new Thread(() -> decoder.setState(0));
		stop.start();
		stop.join(5000);
		assertFalse(stop.isAlive());
		Rendering.getInstance().setState(0); // no picture of this stream left for another test's viewer
	}
}
