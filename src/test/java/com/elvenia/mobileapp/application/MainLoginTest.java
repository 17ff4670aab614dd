/*
 * Runs the app's main screen under Robolectric against a local Server, which loads its users from
 * a temporary file, and checks how login ends: the terms dialog, the account data that gets
 * stored, a wrong password, and declining the terms. Before each test, the server address, port,
 * SSL flag and user name go into the default shared preferences. startMain() then sets the
 * password and builds the activity, and settle() lets the reply from the other thread reach the
 * main thread. Those preferences are the state the test and the app share, and the assertions read
 * results back from them and from ApplicationObserver.
 */
package com.elvenia.mobileapp.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.WebAPI;

import server.Server;

/** The login that mViewMain runs through CheckUserAccount against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainLoginTest {
	/**
	 * Each test gets a fresh directory, deleted afterwards, so the user file and uploads of one
	 * test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Server server;
	/**
	 * These are the preferences of the same application the activity reads, so whatever is
	 * committed here is what the login uses.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void start() throws Exception {
		File data = tmp.newFile("users.xml");
		// ann has not accepted the terms, so her first login raises the terms dialog. bob has
		// accepted them and holds only Record rights, which lets the last check see that rights
		// are replaced.
		Files.write(data.toPath(), ("<Server><TandC>Terms</TandC><User Name='ann' Password='pw' TCAccepted='false'>"
				+ "<Rights Broadcast='true'/><AccountType>Mobile</AccountType>"
				+ "<Category ID='1' ParentID='' Name='Incidents' Description=''/>"
				+ "<ExternalCameras MacID='00:11' Type='PoliceCamPro' CurrentSSID='cam' WifiPassword='k'/>"
				+ "<CameraSettings ssid='cam' password='k' WifiConnectionMode='0' APSsid='ap' APPassword='p'"
				+ " P2PDeviceName='d' AppCreateHotspot='0' CurrentCameraProvider='0'/></User>"
				+ "<User Name='bob' Password='pw2' TCAccepted='true'><Rights Record='true'/></User></Server>")
				.getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the server pick a free port, which server.port() reports below.
		server = new Server(0, data, tmp.newFolder("uploads"));
		// commit() writes synchronously, so the activity built afterwards already sees these
		// values.
		prefs.edit().putString("webservice_url_pref", "127.0.0.1").putString("http_port_pref", String.valueOf(server.port()))
				.putBoolean("ssl_pref", false).putString("username_pref", "ann").commit();
	}

	@After
	public void stop() {
		server.stop();
	}

	private mViewMain startMain(String password) throws InterruptedException {
		// The password is stored before the activity is built, because setup() runs the lifecycle
		// that starts the login.
		prefs.edit().putString("password_pref", password).commit();
		mViewMain main = Robolectric.buildActivity(mViewMain.class).setup().get();
		settle();
		return main;
	}

	/**
	 * Lets real time pass, 30 rounds of 50 ms (about 1.5 s), so the HTTP reply can arrive, and
	 * idles the main looper each round to run the UI work that was posted. A reply slower than
	 * this leaves the assertions looking at the old state.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	private static String status(mViewMain main) {
		return ((TextView) main.findViewById(R.id.MainStatusText)).getText().toString();
	}

	@Test
	public void acceptingTheTermsLogsInAndStoresTheAccount() throws Exception {
		mViewMain main = startMain("pw");
		// The first login stops at the terms dialog, and clicking agree lets it finish.
		ShadowDialog.getLatestDialog().findViewById(R.id.TandCAgree).performClick();
		settle();
		assertEquals("Logged in as ann", status(main));
		assertTrue(prefs.getBoolean("check_credential_pref", false));
		// The mask tests only bit 0x10, which ann's rights must set.
		assertEquals(0x10, prefs.getInt("account_rights_pref", 0) & 0x10);
		assertEquals(1, ApplicationObserver.getInstance().getCategories().size());
		assertEquals("00:11", ApplicationObserver.getInstance().getExternalCameras().get(0).MacId);
		assertEquals("cam", prefs.getString("server_wificam_tether_ssid_pref", ""));
		// the next login finds the terms accepted and asks nothing
		mViewMain again = startMain("pw");
		assertEquals("Logged in as ann", status(again));
		// the same check run again for an account with other rights keeps none of ann's
		prefs.edit().putString("username_pref", "bob").putString("password_pref", "pw2").commit();
		// Reloads the changed preferences into WebAPI so that the repeated check sends bob's
		// credentials.
		WebAPI.getInstance().loadSettings(again);
		((CheckUserAccount) ReflectionHelpers.getField(again, "m_CheckUserAccount")).checkCredential();
		settle();
		// An exact comparison rather than a mask: any bit left from ann, such as 0x10, makes it
		// fail.
		assertEquals(0x8, prefs.getInt("account_rights_pref", 0));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		mViewMain main = startMain("nope");
		assertEquals("Password is wrong", status(main));
		// The default is true, so a missing key also fails the assertion.
		assertFalse(prefs.getBoolean("check_credential_pref", true));
	}

	@Test
	public void decliningTheTermsClosesTheApp() throws Exception {
		mViewMain main = startMain("pw");
		ShadowDialog.getLatestDialog().findViewById(R.id.TandCDisagree).performClick();
		settle();
		assertTrue(main.isFinishing());
		// Declining stores the user name under user_tandcs_notchecked_pref before the activity
		// finishes.
		assertEquals("ann", prefs.getString("user_tandcs_notchecked_pref", ""));
	}
}
