package com.elvenia.mobileapp.headless;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.elvenia.bodycam.sdk.BodycamSdkConstants;
import com.elvenia.bodycam.sdk.BodycamSdkConstants.BrowserService.Command;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import camera.NovatekCamera;

/**
 * Another app binds the browser service by its component and asks it to scan for cameras (a sweep
 * of 127.0.0.1-127.0.0.3, as set in the preferences) and to list the files of the Novatek-style
 * camera stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class BodycamBrowserServiceTest {
	private NovatekCamera camera;
	private ServiceClient client;

	@Before
	public void bind() throws Exception {
		camera = new NovatekCamera("127.0.0.1", 80, 3333, "STANDIN_PC_V1.0", 1, Files.createTempDirectory("novatek").toFile());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("wificam_skip_tether_pref", true).putString("wificam_skip_tether_start_range_ref", "127.0.0.1")
				.putString("wificam_skip_tether_end_range_ref", "127.0.0.3").commit();
		client = new ServiceClient(new Intent().setComponent(
				new ComponentName("com.elvenia.mobileapp", "com.elvenia.mobileapp.headless.BodycamBrowserService")));
	}

	@After
	public void unbind() {
		client.unbind();
		camera.close();
	}

	@Test
	public void scanSweepsTheRangeAndAnswers() throws Exception {
		client.send(Command.SCAN, 0, null);
		Bundle found = client.await(Command.SCAN, BodycamSdkConstants.CMD_SUCCESS).getData();
		// 127.0.0.1-3 answer the ping, but only a host with a hardware address in the ARP table counts
		// as a camera, and the table lists no loopback address
		assertEquals(0, found.getStringArrayList("CAM_IP_ADDRESS").size());
	}

	@Test
	public void listFilesReturnsTheCameraFiles() throws Exception {
		File clip = new File(camera.folder, "DCIM/MOVIE/2024_0102_030405.MP4");
		Files.write(clip.toPath(), new byte[1234]);
		Bundle ip = new Bundle();
		ip.putString(BodycamSdkConstants.DATA_BODYCAM_IP_ADDRESS, "127.0.0.1");
		client.send(Command.LIST_FILES, 0, ip);
		// one command at a time
		client.send(Command.SCAN, 0, null);
		client.await(Command.SCAN, BodycamSdkConstants.CMD_IN_PROGRESS);
		Bundle files = client.await(Command.LIST_FILES, BodycamSdkConstants.CMD_SUCCESS).getData();
		assertEquals(Arrays.asList("/DCIM/MOVIE/2024_0102_030405.MP4"), files.getStringArrayList("FILE_PATHS"));
		assertEquals(1234, files.getLongArray("FILE_SIZES")[0]);
	}
}
