package com.elvenia.mobileapp.headless;

import static com.elvenia.bodycam.sdk.BodycamServiceConstants.*;

import android.content.Intent;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import camera.NovatekCamera;

/**
 * Another app binds the camera service through its action, with the camera's address in the bind
 * extras, and drives the Novatek-style camera stand-in on 127.0.0.1 with Messenger commands.
 */
@RunWith(RobolectricTestRunner.class)
public class BodycamServiceTest {
	private NovatekCamera camera;
	private ServiceClient client;

	@Before
	public void bind() throws Exception {
		camera = new NovatekCamera("127.0.0.1", 80, 3333, "STANDIN_PC_V1.0", 1, Files.createTempDirectory("novatek").toFile());
		client = new ServiceClient(new Intent("com.elvenia.mobileapp.headless.action.CONTROL_BODYCAM")
				.setPackage("com.elvenia.mobileapp").putExtra("CAM_IP_ADDRESS", "127.0.0.1").putExtra("CAM_NAME", "front"));
	}

	@After
	public void unbind() {
		client.unbind();
		camera.close();
	}

	@Test
	public void notReadyThenReadyAndStatus() throws Exception {
		client.send(MSG_BODYCAM, 3, null);
		client.await(MSG_BODYCAM, ERROR_BODYCAM_NOT_CONNECTED);
		client.await(MSG_BODYCAM, BODYCAM_READY);
		client.send(MSG_BODYCAM, 3, null);
		client.await(MSG_BODYCAM_REC, BODYCAM_NOT_RECORDING);
		client.await(MSG_BODYCAM_SERVER_REC, BODYCAM_SERVER_RECORD_STOPPED);
		client.await(MSG_BODYCAM_BROADCAST, BODYCAM_BROADCAST_IDLE);
	}
}
