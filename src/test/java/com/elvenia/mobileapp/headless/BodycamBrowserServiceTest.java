/*
 * Binds the headless browser service by its explicit component through ServiceClient and exchanges
 * Messenger commands with it, awaiting each reply by command and result code. A Novatek camera
 * emulation listens on 127.0.0.1. The LoopbackNeighbours shadow replaces
 * ExternalCamDiscovery.getHardwareAddress so that loopback addresses can have a MAC, and
 * instrumentedPackages lets Robolectric apply that shadow to the app class. The preferences
 * committed before binding give the address range the scan sweeps, and the test that narrows the
 * range unbinds and binds again after changing it.
 */
package com.elvenia.mobileapp.headless;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.elvenia.bodycam.sdk.BodycamSdkConstants;
import com.elvenia.bodycam.sdk.BodycamSdkConstants.BrowserService.Command;
import com.elvenia.mobileapp.application.ExternalCamDiscovery;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import camera.NovatekCamera;

/**
 * Another app binds the browser service by its component and asks it to scan for cameras (a sweep
 * of 127.0.0.1-127.0.0.3, as set in the preferences) and to list the files of the Novatek-style
 * camera stand-in on 127.0.0.1. The ARP table's stand-in gives 127.0.0.1 and 127.0.0.2 a MAC; only
 * the first runs a camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.elvenia.mobileapp.application.ExternalCamDiscovery",
		shadows = BodycamBrowserServiceTest.LoopbackNeighbours.class)
public class BodycamBrowserServiceTest {
	/** The kernel's ARP table for the loopback range, which the host's /proc/net/arp never lists. */
	@Implements(ExternalCamDiscovery.class)
	public static class LoopbackNeighbours extends ShadowActivity {
		@Implementation
		public static String getHardwareAddress(String ip) {
			return ip.matches("127\\.0\\.0\\.[12]") ? "02:00:00:00:00:0" + ip.charAt(8) : ExternalCamDiscovery.NOMAC;
		}
	}


	private NovatekCamera camera;
	private ServiceClient client;

	@Before
	public void bind() throws Exception {
		camera = ServiceClient.open(() -> new NovatekCamera("127.0.0.1", 80, 3333, "STANDIN_PC_V1.0", 1, Files.createTempDirectory("novatek").toFile()));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("wificam_skip_tether_pref", true).putString("wificam_skip_tether_start_range_ref", "127.0.0.1")
				.putString("wificam_skip_tether_end_range_ref", "127.0.0.3").commit();
		client = new ServiceClient(new Intent().setComponent(
				new ComponentName("com.elvenia.mobileapp", "com.elvenia.mobileapp.headless.BodycamBrowserService")));
	}

	@After
	public void unbind() {
		// Unbinds the service first, then closes the camera it may still be talking to.
		client.unbind();
		camera.close();
	}

	@Test
	public void scanFindsTheCamera() throws Exception {
		client.send(Command.SCAN, 0, null);
		Bundle found = client.await(Command.SCAN, BodycamSdkConstants.CMD_SUCCESS).getData();
		assertEquals(Arrays.asList("127.0.0.1"), found.getStringArrayList("CAM_IP_ADDRESS"));
	}

	@Test
	public void scanEndsWhenTheLastHostGivesNoVersion() throws Exception {
		// 127.0.0.2 answers the probe and has a MAC, but runs no camera
		client.unbind();
		// The service bound in bind() was released above, and a new client binds only after this
		// single-host range is committed.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("wificam_skip_tether_start_range_ref", "127.0.0.2").putString("wificam_skip_tether_end_range_ref", "127.0.0.2").commit();
		client = new ServiceClient(new Intent().setComponent(
				new ComponentName("com.elvenia.mobileapp", "com.elvenia.mobileapp.headless.BodycamBrowserService")));
		client.send(Command.SCAN, 0, null);
		Bundle found = client.await(Command.SCAN, BodycamSdkConstants.CMD_SUCCESS).getData();
		// A scan that finds nothing still ends in CMD_SUCCESS, with an empty list rather than a
		// failure.
		assertEquals(Arrays.asList(), found.getStringArrayList("CAM_IP_ADDRESS"));
	}

	@Test
	public void listFilesReturnsTheCameraFiles() throws Exception {
		// The listing reports this file by its path under the camera folder, with a leading slash.
		File clip = new File(camera.folder, "DCIM/MOVIE/2024_0102_030405.MP4");
		Files.write(clip.toPath(), new byte[1234]);
		Bundle ip = new Bundle();
		ip.putString(BodycamSdkConstants.DATA_BODYCAM_IP_ADDRESS, "127.0.0.1");
		client.send(Command.LIST_FILES, 0, ip);
		// one command at a time
		client.send(Command.SCAN, 0, null);
		// A SCAN sent while LIST_FILES is still running is answered with CMD_IN_PROGRESS, and the
		// listing goes on to finish.
		client.await(Command.SCAN, BodycamSdkConstants.CMD_IN_PROGRESS);
		Bundle files = client.await(Command.LIST_FILES, BodycamSdkConstants.CMD_SUCCESS).getData();
		assertEquals(Arrays.asList("/DCIM/MOVIE/2024_0102_030405.MP4"), files.getStringArrayList("FILE_PATHS"));
		// The size matches the 1234 bytes written above.
		assertEquals(1234, files.getLongArray("FILE_SIZES")[0]);
	}

	@Test
	public void listFilesWithNoCameraFails() throws Exception {
		Bundle ip = new Bundle();
		ip.putString(BodycamSdkConstants.DATA_BODYCAM_IP_ADDRESS, "127.0.0.2");
		client.send(Command.LIST_FILES, 0, ip);
		client.await(Command.LIST_FILES, BodycamSdkConstants.CMD_FAIL);
	}
}
