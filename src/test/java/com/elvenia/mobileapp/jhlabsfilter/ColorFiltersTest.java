package com.elvenia.mobileapp.jhlabsfilter;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The colour filters grey out, greyscale, invert and solarize every pixel and keep alpha. */
public class ColorFiltersTest {
	// a 2x2 image: black, white, half-transparent red, grey 100
	static final int[] IMAGE = { 0xff000000, 0xffffffff, 0x80ff0000, 0xff646464 };

	@Test
	public void filtersChangeColoursAsNamed() {
		assertArrayEquals(new int[] { 0xff7f7f7f, 0xffffffff, 0x80ff7f7f, 0xffb1b1b1 },
				new GrayFilter().filter(IMAGE, 2, 2));
		// red weighs 77/256 of the grey level
		assertArrayEquals(new int[] { 0xff000000, 0xffffffff, 0x804c4c4c, 0xff646464 },
				new GrayscaleFilter().filter(IMAGE, 2, 2));
		assertArrayEquals(new int[] { 0xffffffff, 0xff000000, 0x8000ffff, 0xff9b9b9b },
				new InvertFilter().filter(IMAGE, 2, 2));
		// both ends go to white and 100 (0.39) to 2*(0.5-0.39)*255 = 55
		assertArrayEquals(new int[] { 0xffffffff, 0xffffffff, 0x80ffffff, 0xff373737 },
				new SolarizeFilter().filter(IMAGE, 2, 2));
	}
}
