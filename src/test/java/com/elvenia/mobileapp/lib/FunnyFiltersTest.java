package com.elvenia.mobileapp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;

import com.elvenia.mobileapp.jhlabsfilter.util.AndroidUtils;

/** Each effect moves the frame's pixels the way its filters say; index -1 leaves the frame alone. */
@RunWith(RobolectricTestRunner.class)
public class FunnyFiltersTest {
	static final int N = 128;

	// Each pixel's green is twice its x and its red twice its y, so a moved pixel tells where it
	// came from (to 2 pixels in x and 4 in y after the effects' RGB_565).
	static Bitmap codedFrame() {
		int[] p = new int[N * N];
		for (int y = 0; y < N; y++)
			for (int x = 0; x < N; x++)
				p[y * N + x] = 0xff000000 | (y * 2) << 16 | (x * 2) << 8;
		return Bitmap.createBitmap(p, N, N, Bitmap.Config.ARGB_8888);
	}

	static int srcX(Bitmap b, int x, int y) {
		return ((b.getPixel(x, y) >> 8) & 0xff) / 2;
	}

	static int srcY(Bitmap b, int x, int y) {
		return ((b.getPixel(x, y) >> 16) & 0xff) / 2;
	}

	Bitmap render(FunnyFilters f, int idx) {
		f.setFilterIndex(idx);
		return f.createRenderBitmap(codedFrame());
	}

	@Test
	public void effectsMovePixels() {
		FunnyFilters f = new FunnyFilters(1);

		Bitmap frame = codedFrame();
		assertSame(frame, f.createRenderBitmap(frame));
		assertEquals(0xff000000 | 40 << 16 | 60 << 8, frame.getPixel(30, 20));

		// King Julien pinches in around (64, 77): the frame is drawn towards the centre
		assertTrue(srcX(render(f, 0), 84, 77) >= 90);
		// Shrek swells out around (64, 96)
		assertTrue(srcX(render(f, 1), 84, 96) <= 78);
		// Hobbit and Squeezer twirl the middle column opposite ways
		assertTrue(srcY(render(f, 2), 64, 34) <= 30);
		assertTrue(srcY(render(f, 3), 64, 34) >= 36);
		// Astronaut magnifies through a glass ball on the centre
		assertTrue(srcX(render(f, 4), 94, 64) <= 82);
		// Water Mirror ripples rows sideways with a 10-pixel wave
		Bitmap ripple = render(f, 5);
		assertTrue(srcX(ripple, 64, 2) >= 67);
		assertTrue(srcX(ripple, 64, 7) <= 61);

		// the swim filter is set up but no effect index applies it: it moves pixels by at most 5
		int[] in = AndroidUtils.bitmapToIntArray(codedFrame());
		int[] out = f.m_SwimFilter.filter(in, N, N);
		int moved = 0;
		for (int i = 0; i < out.length; i++) {
			int dx = ((out[i] >> 8) & 0xff) / 2 - i % N;
			int dy = ((out[i] >> 16) & 0xff) / 2 - i / N;
			assertTrue(Math.abs(dx) <= 5 && Math.abs(dy) <= 5);
			if (dx != 0 || dy != 0)
				moved++;
		}
		assertTrue(moved > out.length / 2);
	}
}
