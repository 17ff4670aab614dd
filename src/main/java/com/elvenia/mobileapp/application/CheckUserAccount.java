/*
 * Checks the signed-in user's account against a server and fetches related data, reporting each
 * outcome to the caller's Handler as a Message whose what is one of the int codes below.
 * checkCredential reads the user name and backend choice from default SharedPreferences, runs a
 * background request through either WebAPI or WebService, parses the XML reply into a validity
 * flag, account type, device type and rights bitmask, and persists them. On success it starts the
 * external-camera lookup and then either reports success at once or fetches, shows and confirms
 * the terms and conditions, retrying failed terms requests up to three attempts. Category,
 * external-camera and user camera settings lookups are kept in a task list so clean can cancel
 * them and drop their late results; the settings lookup also rewrites the server and default
 * camera preferences.
 */
package com.elvenia.mobileapp.application;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.preferences.PreferencesManager;
import com.elvenia.mobileapp.headless.cameraobserver.ExternalCameraObserverService;
import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.TreeNode;
import com.elvenia.mobileapp.lib.Utils;
import com.elvenia.mobileapp.lib.WebAPI;
import com.elvenia.mobileapp.lib.WebService;
import com.elvenia.mobileapp.lib.XmlParser;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CheckUserAccount {
	private final static String TAG = "CheckUserAccount";

	/**
	 * Each outcome sent to m_Handler uses one of these as Message.what; the lookups send
	 * CONNECTION_FAILED when the request yields nothing or reading the reply throws.
	 */
	public static final int CONNECTION_FAILED = 0;
	public static final int USER_CREDENTIAL_SUCCESS = 1;
	public static final int USER_CREDENTIAL_FAILED = 2;

	public static final int USER_NOT_FOUND = 3;

	public static final int GETTANDC_FAILED = 4;
	public static final int TANDC_DISAGREED = 5;
	public static final int TANDCACCEPT_SUCCESS = 6;
	public static final int TANDCACCEPT_FAILED = 7;

	public static final int GET_CATEGORIES_SUCCESS = 8;
	public static final int GET_CATEGORIES_FAILED = 9;
	public static final int GET_EXTERNAL_CAM_SUCCESS = 10;
	public static final int GET_EXTERNAL_CAM_FAILED = 11;

	public static final int CLOSE_ACTIVITY = 12;
	public static final int GET_User_CAM_Settings_SUCCESS = 13;
	public static final int GET_User_CAM_Settings_FAILED = 14;

    /**
     * Static, so shared by all instances, and written from the settings background task: true only
     * when a confirm-overwrite lookup found stored server settings that differ from the server's
     * reply.
     */
    public static boolean m_PromptUserCamSettingsChanged=false;

	private Context m_Context = null;
	private Handler m_Handler = null;
	/**
	 * One progress dialog shared by every task: each task's pre-execute step dismisses whatever is
	 * showing before opening its own, and each completion calls cancelDialog, which dismisses
	 * whichever dialog is showing at that moment.
	 */
	private ProgressDialog m_ProgressDialog = null;
	private Dialog m_TandCDialog = null;

	/**
	 * Account name read from username_pref by checkCredential and callTandCs; it is the entry
	 * added to or removed from the not-accepted terms list.
	 */
	private String m_sAccount = "";
	/**
	 * HTML of the terms, set by CallTandCsTask and loaded into the dialog by showTandCs.
	 */
	private String m_sTandCs = "";
	/**
	 * When true, setCheckCredential leaves settings_changed_pref untouched even after a successful
	 * check.
	 */
	private boolean m_bGoToSettings = false;
	private boolean m_bCheckCredentials = false;

	/**
	 * Chooses the backend for every request: WebAPI when true, WebService otherwise; defaults to
	 * true when the preference is absent.
	 */
	private boolean m_bUseWebAPI = false;
	private boolean m_bUseAAD = false;
		
	/**
	 * Set true only by parseCheckCredential when IsTCAccepted is "true"; nothing here clears it,
	 * so once set, checkTandCs on this instance skips the terms fetch.
	 */
	private boolean m_bUserAgreedTcs = false;
	/**
	 * Codes filled in by parseCheckCredential: account type 1 to 5 and device type 1 to 3, staying
	 * 0 until a recognized value arrives; m_AccountRights is the bitmask built by setUserRights.
	 */
	private int m_AccountType = 0;
	private int m_MobileDevType = 0;
	private int m_AccountRights = 0;
	/**
	 * Consecutive-failure counters for fetching and accepting the terms; a request is retried
	 * until its counter reaches 3, so at most three attempts are made before giving up.
	 */
	private int m_iGetTandCsCount = 0;
	private int m_iAcceptTandCsCount = 0;

	// for keep Aynsctask safe
	ArrayList<AsyncTask> mAsyncTaskList = new ArrayList<AsyncTask>();

    /**
     * Holds the server and default camera preference sets read and written by
     * OverwriteServerSettings and SetUserCameraSettings.
     */
    private PreferencesManager m_pref;


    /**
     * The context is also used to create Dialogs, Toasts and to start or stop the observer
     * service; the handler receives every result Message.
     */
    public CheckUserAccount(Context context, Handler handler) {
		m_Context = context;
		m_Handler = handler;
        m_pref= new PreferencesManager(m_Context);
	}

	/**
	 * Cancels every tracked lookup with interruption and empties the list; the category,
	 * external-camera and settings tasks return early from completion once they are no longer
	 * listed, so results that arrive later send no message and leave dialogs alone. Credential and
	 * terms tasks are never added to the list, so they are not cancelled here.
	 */
	public void clean() {
		for (AsyncTask task : mAsyncTaskList) {
			// true => interrupt thread
			task.cancel(true);
		}
		mAsyncTaskList.clear();
	}

	/**
	 * Persists the last credential check to default SharedPreferences; it runs after every check,
	 * including failed ones, which store check_credential_pref false and rights 0.
	 */
	public void setCheckCredential() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_Context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("check_credential_pref", m_bCheckCredentials);
		editor.putInt("account_type_pref", m_AccountType);
		editor.putInt("account_rights_pref", m_AccountRights);
		editor.putInt("mobile_device_pref", m_MobileDevType);
		
		// settings_changed_pref is reset only after a successful check made without a request to
		// go to settings.
		if (m_bCheckCredentials && !m_bGoToSettings) {
			editor.putBoolean("settings_changed_pref", false);
		}
		// commit writes synchronously and returns whether it succeeded; that result is ignored.
		editor.commit();
	}

	/**
	 * Starts the credential check; the outcome arrives through CheckCredentialAsyncTask's
	 * completion, which sends a failure code or, on success, chains into the external-camera
	 * lookup and the terms check.
	 */
	public void checkCredential() {
		// Cleared before the request so that a failed or unfinished check never leaves a stale
		// success flag, nor rights of the account checked before.
		m_bCheckCredentials = false;
		m_AccountRights = 0;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_Context);
		m_sAccount = sharedPreferences.getString("username_pref", "");
		// The backend flag is refreshed on each check; the terms tasks reuse whatever value the
		// last check or settings lookup read.
		m_bUseWebAPI = sharedPreferences.getBoolean("webapi_pref", true);
		m_bUseAAD = sharedPreferences.getBoolean("aad_pref", false);
		
		new CheckCredentialAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Tracked so clean can cancel it and discard its result; the outcome comes back as
	 * GET_CATEGORIES_SUCCESS, GET_CATEGORIES_FAILED or CONNECTION_FAILED.
	 */
	public void getCategories() {
		AsyncTask<Void, Void, Integer> task = new GetCategoriesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mAsyncTaskList.add(task);
	
		
	}

	/**
	 * Tracked like the category lookup; also started by a successful credential check before the
	 * terms are checked.
	 */
	public void getExternalCamera() {
		AsyncTask<Void, Void, Integer> task =  new GetExternalCamAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		mAsyncTaskList.add(task);
		
	}

	/**
	 * confirmOverwrite selects the compare-and-prompt path in SetUserCameraSettings instead of
	 * applying the server settings outright, and suppresses the success toast.
	 */
	public void GetUserCamSettings(boolean confirmOverwrite) {
		@SuppressWarnings("rawtypes")
		AsyncTask<Void, Void, Integer> task = new GetUserCamSettingsAsyncTask(confirmOverwrite).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mAsyncTaskList.add(task);
			
	}



	/**
	 * Refreshes the account name before fetching the terms; CallTandCsTask calls this again for
	 * each retry.
	 */
	public void callTandCs() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_Context);
		m_sAccount = sharedPreferences.getString("username_pref", "");

		new CallTandCsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Uses the backend flag and account already held; called from the Agree button and again by
	 * SendTandCsAgreeTask for each retry.
	 */
	public void sendTandCsAgree() {
		
		new SendTandCsAgreeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Takes effect only if set before the credential check completes, since setCheckCredential
	 * reads it then.
	 */
	public void setGoToSettings(boolean gotoSettings) {
		m_bGoToSettings = gotoSettings;
	}

	/**
	 * Does nothing to a dialog that is missing or already hidden, but clears the reference in
	 * every case so the next task opens its own.
	 */
	public void cancelDialog() {
		if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
			m_ProgressDialog.dismiss();
		}

		m_ProgressDialog = null;
	}

	/**
	 * Appends the current account to a semicolon-separated list in preferences: an empty list
	 * becomes "u1", then adding "u2" gives "u1;u2". There is no duplicate check, so adding the
	 * same account twice stores it twice.
	 */
	public void addTandCNotChecked() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_Context);
		String user_list_tcs = sharedPreferences.getString("user_tandcs_notchecked_pref", "");

		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (user_list_tcs.isEmpty()) user_list_tcs = m_sAccount;
		else user_list_tcs = user_list_tcs + ";" + m_sAccount;

		editor.putString("user_tandcs_notchecked_pref", user_list_tcs);
		editor.commit();
	}

	/**
	 * Removes the first entry equal to m_sAccount and stores the rest; an empty list or an absent
	 * account leaves preferences untouched. With "a;b;c", account "b" gives "a;c" and account "a"
	 * gives "b;c"; a list holding only the account is stored as empty.
	 */
	public void removeTandCNotChecked() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_Context);
		String user_list_tcs = sharedPreferences.getString("user_tandcs_notchecked_pref", "");

		if (user_list_tcs.isEmpty()) return;

		String user_list_tcs_new = "";

		String [] user_tcs = user_list_tcs.split(";");

		int remove_it = -1;

		for (int i = 0; i < user_tcs.length; i++) {
			if (m_sAccount.contentEquals(user_tcs[i])) {
				remove_it = i;
				break;
			}
		}

		// if account isnt find
		if (remove_it == -1) return;

		// create new user list
		if (remove_it > 0) {
			// When the match is not first, rebuilding starts from element 0 and skips only the
			// matched index.
			user_list_tcs_new = user_tcs[0];
			for (int i = 1; i < user_tcs.length; i++) {
				if (i == remove_it) continue;
				user_list_tcs_new = user_list_tcs_new + ";" + user_tcs[i];

			}
		} else {
			// When the match is element 0, rebuilding starts from element 1; a one-entry list
			// leaves user_list_tcs_new empty.
			if (user_tcs.length > 1) {
				user_list_tcs_new = user_tcs[1];
				for (int i = 2; i < user_tcs.length; i++) {
					if (i == remove_it) continue;
					user_list_tcs_new = user_list_tcs_new + ";" + user_tcs[i];
				}
			} 
		}

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("user_tandcs_notchecked_pref", user_list_tcs_new);
		editor.commit();
	}

	/**
	 * Sends USER_CREDENTIAL_SUCCESS at once when the last parse showed the terms accepted;
	 * otherwise the flow ends in TANDCACCEPT_SUCCESS, TANDCACCEPT_FAILED, GETTANDC_FAILED or
	 * CLOSE_ACTIVITY instead.
	 */
	public void checkTandCs() {
		if (!m_bUserAgreedTcs) {
			callTandCs();
		} else {
			Message msg = m_Handler.obtainMessage(USER_CREDENTIAL_SUCCESS);
			m_Handler.sendMessage(msg);
		}
	}

	/**
	 * Shows the fetched terms in a full-screen dialog that cannot be cancelled, so the user must
	 * pick a button. Agree sends the acceptance and leaves the dialog open until that succeeds;
	 * Disagree closes it, records the account as not accepted and sends CLOSE_ACTIVITY.
	 */
	public void showTandCs() {
		m_TandCDialog = new Dialog(m_Context, android.R.style.Theme_Light);
		m_TandCDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_TandCDialog.setContentView(R.layout.tandc);
		m_TandCDialog.setCancelable(false);

		WebView txtView = (WebView)m_TandCDialog.findViewById(R.id.TandCTextView);
		txtView.loadData(m_sTandCs, "text/html", null);

		Button btAgree = (Button)m_TandCDialog.findViewById(R.id.TandCAgree);
		btAgree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendTandCsAgree();
			}
		});

		Button btDisagree = (Button)m_TandCDialog.findViewById(R.id.TandCDisagree);
		btDisagree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (m_TandCDialog != null) m_TandCDialog.cancel();

				// add to list of account not checked term and conditions
				addTandCNotChecked();				

				Message msg = m_Handler.obtainMessage(CLOSE_ACTIVITY);
				m_Handler.sendMessage(msg);
			}
		});

		m_TandCDialog.show();
	}

	/**
	 * Pull-parses the credential XML and returns 1 when a Credentials element has IsValid "true"
	 * in any case, otherwise 0; exceptions are caught and the value reached so far is returned. As
	 * side effects it sets the terms flag, rights, account type and device type. For example
	 * <Credentials IsValid="True"><Rights
	 * Record="true"/><AccountType>Viewer</AccountType></Credentials> returns 1 with rights 0x8 and
	 * account type 5. A reply with no Credentials element is read to the end but returns 0.
	 */
	public int parseCheckCredential(String strData) {
		int ret = 0;

		try {

			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			pullParserFactory.setNamespaceAware(true);

			XmlPullParser parser = pullParserFactory.newPullParser();

			parser.setInput(new StringReader(strData));

			int eventType = parser.getEventType();
			String last_tag = null;

			Stack<String> mStack = new Stack<String>();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tagName = parser.getName();

					// last_tag is also set on end tags, so text is matched against the most recent
					// start or end tag name; only text exactly equal to a listed value changes a
					// code, so whitespace between elements has no effect.
					last_tag = tagName;
					mStack.push(tagName);

					if (tagName.contentEquals("Credentials")) {
						int att_cnt = parser.getAttributeCount();
						for (int i = 0; i < att_cnt; i++) {
							String att_name = parser.getAttributeName(i);
							String att_value = parser.getAttributeValue(i);

							if (att_name.contentEquals("IsValid")) {
								if (att_value.toLowerCase().contentEquals("true")) ret = 1;
							} else if (att_name.contentEquals("IsTCAccepted")) {
								if (att_value.toLowerCase().contentEquals("true")) m_bUserAgreedTcs = true;
							}
						}

						// Stops parsing as soon as the Credentials element is not valid, so
						// Rights, AccountType and MobileDeviceType that follow are not read; the
						// rights stay cleared and the types keep their previous values.
						if (ret != 1) return ret;

					} else if (tagName.contentEquals("Rights")) {
						int att_cnt = parser.getAttributeCount();
						for (int i = 0; i < att_cnt; i++) {
							String att_name = parser.getAttributeName(i);
							String att_value = parser.getAttributeValue(i);

							setUserRights(att_name, att_value);
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (last_tag != null) {
						if (last_tag.contentEquals("AccountType")) {
							String accType = parser.getText();
							// Text that matches no listed type leaves the previous code in place.
							if (accType.contentEquals("Mobile")) {
								m_AccountType = 1;
							} else if (accType.contentEquals("Maveo")) {
								m_AccountType = 2;
							} else if (accType.contentEquals("PcBroadcaster")) {
								m_AccountType = 3;
							} else if (accType.contentEquals("Admin")) {
								m_AccountType = 4;
							} else if (accType.contentEquals("Viewer")) {
								m_AccountType = 5;
							}
						} else if (last_tag.contentEquals("MobileDeviceType")) {
							String devType = parser.getText();
							if (devType.contentEquals("PoliceCamPro")) {
								m_MobileDevType = 1;
							} else if (devType.contentEquals("PoliceCamLite")) {
								m_MobileDevType = 2;
							} else if (devType.contentEquals("FireCam")) {
								m_MobileDevType = 3;
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String tagName = parser.getName();

					String cur_tag = mStack.peek();
					if (!cur_tag.contentEquals(tagName)) {
						cur_tag = "ERROR::::: End tag " + tagName + "  isnt equal last start tag " + cur_tag;	
					}

					mStack.pop();

					last_tag = tagName;
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Maps one Rights attribute to bits of m_AccountRights. AllMaveoControls 0xE equals
	 * ControlCamera | ControlBroadcaster | Record; SiteAdmin's 0x80000000 is the int sign bit, so
	 * the mask turns negative, and FullControl sets all 32 bits, making it -1.
	 */
	public void setUserRights(String name, String value) {
		// Rights are only ORed in here; checkCredential clears them before each check. Any value
		// other than "true" (any case) leaves the rights unchanged.
		if (value.toLowerCase().contentEquals("true")) {
			if (name.contentEquals("ViewNonPublic")) {
			m_AccountRights |= 0x1; }
			else if (name.contentEquals("ControlCamera")) {
			m_AccountRights |= 0x2; }
			else if (name.contentEquals("ControlBroadcaster")) {
			m_AccountRights |= 0x4;}
			else if (name.contentEquals("Record")) {
			m_AccountRights |= 0x8;}
			else if (name.contentEquals("AllMaveoControls")) {
			m_AccountRights |= 0xE;}
			else if (name.contentEquals("Broadcast")) {
			m_AccountRights |= 0x10;}
			else if (name.contentEquals("DownloadVideos")) {
			m_AccountRights |= 0x20;}
			else if (name.contentEquals("DeleteVideos")) {
			m_AccountRights |= 0x40;}
			else if (name.contentEquals("EditVideos")) {
			m_AccountRights |= 0x80;}
			else if (name.contentEquals("ViewLiveVideo")) {
			m_AccountRights |= 0x100;}
			else if (name.contentEquals("ViewSavedVideo")) {
			m_AccountRights |= 0x200;}
			else if (name.contentEquals("PlaybackRecording")) {
			m_AccountRights |= 0x400;}
			else if (name.contentEquals("CompanyAdmin")) {
			m_AccountRights |= 0x40000000;}
			else if (name.contentEquals("SiteAdmin")) {
			m_AccountRights |= 0x80000000;}
			else if (name.contentEquals("FullControl")) {
			m_AccountRights |= 0xFFFFFFFF; }
			else if (name.contentEquals("EditCameraConfig")) {
				m_AccountRights |= 0x800;}
			else if (name.contentEquals("CanDeleteExternalCamFiles")) {
				m_AccountRights |= 0x1000;}
		}
	}

	/**
	 * Posts the terms acceptance; a failure re-invokes sendTandCsAgree, and the third failure in a
	 * row sends TANDCACCEPT_FAILED and marks the account as not accepted while the terms dialog
	 * stays open. Success removes the account from the not-accepted list, closes the terms dialog
	 * and sends TANDCACCEPT_SUCCESS.
	 */
	private class SendTandCsAgreeTask extends AsyncTaskSafe<Void, Void, Boolean> {
		@Override
		protected void onPreExecuteSafe() {
			cancelDialog();

			m_ProgressDialog = ProgressDialog.show(m_Context, "", "Sending Term and Condition agreement ...", true);
			m_ProgressDialog.setCancelable(true);
		}

		@Override
		protected Boolean doInBackgroundSafe(Void... params) {
			Boolean res = false;
			if (m_bUseWebAPI) res = WebAPI.getInstance().TandCsAccepted();
			else res = WebService.getInstance().TandCsAcceptedNew();
			return res;

		}

		@Override
		protected void onPostExecuteSafe(Boolean result) {
			cancelDialog();

			if (!result) {
				// Trace: failures 1 and 2 retry, the third brings the counter to 3 and gives up;
				// the counter returns to 0 on both final outcomes.
				m_iAcceptTandCsCount++;
				if (m_iAcceptTandCsCount < 3) {
					sendTandCsAgree();
				} else {
					m_iAcceptTandCsCount = 0;
					// add to list of account not checked term and conditions
					addTandCNotChecked();
					Message msg = m_Handler.obtainMessage(TANDCACCEPT_FAILED);
					m_Handler.sendMessage(msg);
				}
			} else {
				m_iAcceptTandCsCount = 0;
				// remove from list of account not checked term and conditions
				removeTandCNotChecked();	

				if (m_TandCDialog != null) {
					m_TandCDialog.cancel();
					m_TandCDialog = null;
				}

				Message msg = m_Handler.obtainMessage(TANDCACCEPT_SUCCESS);
				m_Handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Fetches the terms text; a non-null reply resets the failure count and opens the terms
	 * dialog. A null reply retries through callTandCs up to three attempts, then marks the account
	 * as not accepted and sends GETTANDC_FAILED.
	 */
	private class CallTandCsTask extends AsyncTaskSafe<Void, Void, String> {
		@Override
		protected void onPreExecuteSafe() {
			cancelDialog();

			m_ProgressDialog = ProgressDialog.show(m_Context, "", "Check Term and Condition Agreement ...", true);
			m_ProgressDialog.setCancelable(true);
		}

		@Override
		protected String doInBackgroundSafe(Void... params) {
			return (m_bUseWebAPI ? WebAPI.getInstance().GetTandC() : WebService.getInstance().GetTandC());
		}

		@Override
		protected void onPostExecuteSafe(String result) {
			cancelDialog();

			if (result != null) {
				m_sTandCs = result;
				m_iGetTandCsCount = 0;
				showTandCs();
			} else {
				m_iGetTandCsCount++;
				if (m_iGetTandCsCount < 3) {
					callTandCs();
				} else {
					// add to list of account not checked term and conditions
					addTandCNotChecked();
					Message msg = m_Handler.obtainMessage(GETTANDC_FAILED);
					m_Handler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Runs the credential request off the main thread; the background step returns -1 when the
	 * backend returns nothing or the body cannot be read, otherwise the parse result 0 or 1.
	 */
	private class CheckCredentialAsyncTask extends AsyncTaskSafe<Void, Void, Integer> {
		@Override
		protected void onPreExecuteSafe() {
			cancelDialog();

			m_ProgressDialog = ProgressDialog.show(m_Context, "", "Check user credentials ...", true);
			m_ProgressDialog.setCancelable(true);
		}

		@Override
		protected Integer doInBackgroundSafe(Void... params) {
			int ret = -1;
			
			if (m_bUseWebAPI) {
				String data = WebAPI.getInstance().CheckCredentialsHashed();
				if (data != null) {
					// The WebAPI reply is parsed from its second character on; the WebService
					// reply is the whole body decoded as UTF-8.
					ret = parseCheckCredential(data.substring(1, data.length()));
				}
			} else {
				HttpEntity entity = WebService.getInstance().CheckCredentialsHashed();
				if (entity != null) {
					try {
						ret = parseCheckCredential(EntityUtils.toString(entity, "UTF-8"));
					} catch (IOException e1) {
						e1.printStackTrace();
						ret = -1;
					}
				}
			}
			
			return ret;

		}

		@Override
		protected void onPostExecuteSafe(Integer result) {
			cancelDialog();

			// -1 sends CONNECTION_FAILED and 0 sends USER_CREDENTIAL_FAILED; 1 marks the check
			// successful and starts the external-camera lookup before the result is stored and the
			// terms checked, so the camera lookup runs alongside the terms flow, and a terms fetch
			// replaces its progress dialog.
			switch (result) {
			case -1: {
				Message msg = m_Handler.obtainMessage(CONNECTION_FAILED);
				m_Handler.sendMessage(msg);
			}
			break;
			case 0: {
				Message msg = m_Handler.obtainMessage(USER_CREDENTIAL_FAILED);
				m_Handler.sendMessage(msg);
			}
			break;
			case 1: {
				m_bCheckCredentials = true;
				getExternalCamera();
			}
			break;
			}

			setCheckCredential();
			if (m_bCheckCredentials) {
				checkTandCs();
			}			
		}
	}
	
	/**
	 * On the WebAPI path a non-null reply gives 1, with categories stored only when parsing
	 * returns a list, and a null reply gives 0. On the WebService path a null parse gives 0, while
	 * a missing body or any exception gives -1.
	 */
	private class GetCategoriesAsyncTask extends AsyncTaskSafe<Void, Void, Integer> {
		@Override
		protected void onPreExecuteSafe() {
			cancelDialog();

			m_ProgressDialog = ProgressDialog.show(m_Context, "", "Get categories ...", true);
			m_ProgressDialog.setCancelable(true);
		}

		@Override
		protected Integer doInBackgroundSafe(Void... params) {
			Integer ret = -1;

			if (m_bUseWebAPI) {
				String data = WebAPI.getInstance().GetCategories();
				if (data != null) {
					ArrayList<TreeNode> cates = XmlParser.parsingCategories(data.substring(1, data.length()));

					if(cates!= null){
						ApplicationObserver.getInstance().setCategories(cates);
					}
					ret = 1;
				} else ret = 0;
			} else {
				try {
					HttpEntity entity = WebService.getInstance().GetCategories();
					if (entity != null) {
						ArrayList<TreeNode> cates = XmlParser.parsingCategories(EntityUtils.toString(entity, "UTF-8"));

						if(cates!= null){
							ApplicationObserver.getInstance().setCategories(cates);
							ret = 1;
						} else ret = 0;
					} else ret = -1;
				} catch (Exception e) {
					ret = -1;
				}
			}

			return ret;
		}

		@Override
		protected void onPostExecuteSafe(Integer result) {
			// Returns without touching dialogs or sending a message once clean has removed this
			// task; removing it here also keeps finished tasks from piling up in the list.
			if(!mAsyncTaskList.remove(this)){
				return;
			}
			cancelDialog();
			switch (result) {
			case -1: {
				Message msg = m_Handler.obtainMessage(CONNECTION_FAILED);
				m_Handler.sendMessage(msg);
			}
			break;
			case 0: {
				Message msg = m_Handler.obtainMessage(GET_CATEGORIES_FAILED);
				m_Handler.sendMessage(msg);
			}
			break;
			case 1: {
				Message msg = m_Handler.obtainMessage(GET_CATEGORIES_SUCCESS);
				m_Handler.sendMessage(msg);
			}

			}
		}
	}

	/**
	 * A parsed camera is added to ApplicationObserver and gives 1, a null parse gives 0; unlike
	 * the credential and category replies, the WebAPI reply goes to the parser whole. On the
	 * WebService path a missing body or a read or parse exception leaves -1, reported as
	 * CONNECTION_FAILED.
	 */
	private class GetExternalCamAsyncTask extends AsyncTaskSafe<Void, Void, Integer> {
		@Override
		protected void onPreExecuteSafe() {
			cancelDialog();

			m_ProgressDialog = ProgressDialog.show(m_Context, "", "Checking for external cameras ...", true);
			m_ProgressDialog.setCancelable(true);
		}

		@Override
		protected Integer doInBackgroundSafe(Void... params) {
			Integer ret = -1;

			if (m_bUseWebAPI) {
				MviewConstant.ExternalCam extCam = XmlParser.parsingExternalCam(WebAPI.getInstance().GetValidExternalCameras());
				if (extCam != null) {
					ApplicationObserver.getInstance().addExternalCam(extCam);
					ret = 1;
				} else ret = 0;
			} else {
				HttpEntity entity = WebService.getInstance().GetExternalCam();
				if (entity != null) {
					try {
						MviewConstant.ExternalCam extCam = XmlParser.parsingExternalCam(EntityUtils.toString(entity, "UTF-8"));
						if (extCam != null) {
							ApplicationObserver.getInstance().addExternalCam(extCam);
							ret = 1;
						} else ret = 0;
					} catch (Exception e) {
						ret = -1;
					}
				}
			}

			return ret;
		}

		@Override
		protected void onPostExecuteSafe(Integer result) {
			if(!mAsyncTaskList.remove(this)){
				return;
			}
			cancelDialog();
			Message msg;
			switch (result) {
			case -1:
				msg = m_Handler.obtainMessage(CONNECTION_FAILED);
				m_Handler.sendMessage(msg);
				break;
			case 0:
				msg = m_Handler.obtainMessage(GET_EXTERNAL_CAM_FAILED);
				m_Handler.sendMessage(msg);
				break;
			case 1:
				msg = m_Handler.obtainMessage(GET_EXTERNAL_CAM_SUCCESS);
				m_Handler.sendMessage(msg);
				break;
			}
		}
	}

	/**
	 * Fetches the user's camera settings and applies them through SetUserCameraSettings on the
	 * background thread, so preference writes and service start or stop happen before completion
	 * runs. Any exception becomes 0, including the one thrown by substring on a null WebAPI reply,
	 * so completion handles only 0 and 1.
	 */
	private class GetUserCamSettingsAsyncTask  extends AsyncTaskSafe<Void, Void, Integer> {
		private boolean confirmOverwrite=false;

		public GetUserCamSettingsAsyncTask(boolean _confirmOverwrite) {
			confirmOverwrite=_confirmOverwrite;
		}

		


		@Override
		protected void onPreExecuteSafe() {
			cancelDialog();

			m_ProgressDialog = ProgressDialog.show(m_Context, "", "Checking for User camera Settings...", true);
			m_ProgressDialog.setCancelable(true);

			// Get web api preferences
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_Context);
			// Rereads the backend flag because this public lookup can run on an instance that has
			// not done a credential check.
			m_bUseWebAPI = sharedPreferences.getBoolean("webapi_pref", true);
		}

		@Override
		protected Integer doInBackgroundSafe(Void... params) {
			Integer ret = -1;
			MviewConstant.UserCamSettings usercamsettings =null;
			try{		
				if (m_bUseWebAPI) {
					String data = WebAPI.getInstance().GetUserCamSettings();
					usercamsettings = XmlParser
							.parsingUserCamSettings(data.substring(1,
									data.length()));
					if (usercamsettings != null) {
						SetUserCameraSettings(usercamsettings,confirmOverwrite);
						ret = 1;
					} else
						ret = 0;
				} else {
					HttpEntity entity = WebService.getInstance().GetUserCamSettings();
					if (entity != null) {
						usercamsettings = XmlParser.parsingUserCamSettings(EntityUtils.toString(entity, "UTF-8"));	
						if(usercamsettings!=null) {
							SetUserCameraSettings(usercamsettings,confirmOverwrite);
							ret = 1;
						} else ret = 0;
					} else ret = 0;
				}
			} catch (Exception e) {
				ret = 0;
				
			}	        	       	    

			return ret;
		}

		@Override
		protected void onPostExecuteSafe(Integer result) {
			if(!mAsyncTaskList.remove(this)){
				return;
			}
			cancelDialog();
			Message msg;
			switch (result) {
			
			
			case 0:
				msg = m_Handler.obtainMessage(GET_User_CAM_Settings_FAILED);
				m_Handler.sendMessage(msg);
				break;
			case 1:
				// The toast appears only on the unconditional apply path; with confirmOverwrite
				// the caller gets only the message and can read m_PromptUserCamSettingsChanged.
				if(!confirmOverwrite) {
					Toast.makeText(m_Context, "The server settings have been applied successfully. ", Toast.LENGTH_SHORT).show();
				}
				msg = m_Handler.obtainMessage(GET_User_CAM_Settings_SUCCESS);
				m_Handler.sendMessage(msg);
				break;
			}
		}
	}

	/**
	 * Writes the reply into the server preference set only: provider 1 means matrix, and a
	 * non-matrix provider also turns on show-all-cameras in the default set. Mode 2 enables Wi-Fi
	 * Direct with both tether flags off; mode 0 with appCreateHotspot 0 sets skip-tether,
	 * otherwise mode 0 clears all three; any other mode leaves those three flags as they were.
	 */
	private void OverwriteServerSettings(MviewConstant.UserCamSettings usercamsettings) {

		// Change Server preferences 
		m_pref.mDefaultServerPreferences.SetServerIsMatrix(usercamsettings.currentCameraProvider== 1);
		m_pref.mDefaultServerPreferences.SetServerSSID(usercamsettings.ssid);
		m_pref.mDefaultServerPreferences.SetServerPassword(usercamsettings.password);
		m_pref.mDefaultServerPreferences.SetServerAPSsid(usercamsettings.aPSsid);
		m_pref.mDefaultServerPreferences.SetServerAPPassword(usercamsettings.aPPassword);
		m_pref.mDefaultServerPreferences.SetServerWifiDirectCameraName(usercamsettings.p2PDeviceName);

		if(!m_pref.mDefaultServerPreferences.GetServerIsMatrix()) // NOT MATRIX
			m_pref.mDefaultPreferences.SetShowAllCameras(true);


		// 2: Wifi Direct, 0: Access Point
		switch (usercamsettings.wifiConnectionMode) {
		case 2:
			m_pref.mDefaultServerPreferences.SetServerWifiDirect(true);
			m_pref.mDefaultServerPreferences.SetServerManualTether(false);
			m_pref.mDefaultServerPreferences.SetServerSkipTether(false);
			break;
		case 0:
			if(usercamsettings.appCreateHotspot == 0) {
				m_pref.mDefaultServerPreferences.SetServerWifiDirect(false);
				m_pref.mDefaultServerPreferences.SetServerManualTether(false);
				m_pref.mDefaultServerPreferences.SetServerSkipTether(true);
			} else {
				m_pref.mDefaultServerPreferences.SetServerWifiDirect(false);
				m_pref.mDefaultServerPreferences.SetServerManualTether(false);
				m_pref.mDefaultServerPreferences.SetServerSkipTether(false);
			}
			break;
		}

	}

	/**
	 * Without confirmOverwrite, or when no server SSID is stored yet, it overwrites the server
	 * set, copies it into the default set and starts or stops ExternalCameraObserverService to
	 * match Wi-Fi Direct. With confirmOverwrite and stored settings, it compares them with the
	 * reply; any difference rewrites only the server set and raises
	 * m_PromptUserCamSettingsChanged. Exceptions are rethrown to the task, which turns them into
	 * 0.
	 */
	private void SetUserCameraSettings(MviewConstant.UserCamSettings usercamsettings,boolean confirmOverwrite) {
		try
		{

			boolean isStaionModeCreateHotspotChanged = false;
			boolean isMatix =false;

			if(confirmOverwrite) {
				if (m_pref.mDefaultServerPreferences.contains("server_wificam_tether_ssid_pref")) {


					// LOAD Old Server Settings
					int cur_wifi_connect_mode = -1; // 0:Access Point, 1: Station, 2: Wifi Direct
					// Rebuilds the stored mode from the flags: Wi-Fi Direct gives 2, skip-tether
					// gives 0, manual-tether alone gives 1, and no flag gives 0.
					if (m_pref.mDefaultServerPreferences.GetServerWifiDirect()) cur_wifi_connect_mode = 2;
					else if (m_pref.mDefaultServerPreferences.GetServerSkipTether() || m_pref.mDefaultServerPreferences.GetServerManualTether())
					{
						if (m_pref.mDefaultServerPreferences.GetServerSkipTether()) cur_wifi_connect_mode = 0;
						else
							cur_wifi_connect_mode = 1;
					} else
						cur_wifi_connect_mode = 0;

					// Check for changes

					if(usercamsettings.currentCameraProvider==1)
						isMatix=true;

					// Station Mode CreateHotspot changed?
					if ( (cur_wifi_connect_mode==0 && m_pref.mDefaultServerPreferences.GetServerManualTether() && usercamsettings.appCreateHotspot==0) ||
							(cur_wifi_connect_mode==0 && m_pref.mDefaultServerPreferences.GetServerSkipTether() && usercamsettings.appCreateHotspot==1))
					{
						// Set when the stored mode is 0 and its tether flag disagrees with the
						// reply: manual-tether set while appCreateHotspot is 0, or skip-tether set
						// while it is 1.
						isStaionModeCreateHotspotChanged=true;
					}

					// P2P device name unchanged
					if (m_pref.mDefaultServerPreferences.GetServerWifiDirectCameraName().equalsIgnoreCase(usercamsettings.p2PDeviceName) &&
							// connection mode unchanged
							cur_wifi_connect_mode == usercamsettings.wifiConnectionMode &&
							// provider unchanged in server and default settings
							m_pref.mDefaultServerPreferences.GetServerIsMatrix() == isMatix &&
							m_pref.mDefaultPreferences.GetIsMatrix() == isMatix &&
							isStaionModeCreateHotspotChanged == false &&
							// SSID unchanged
							m_pref.mDefaultServerPreferences.GetServerSSID().equalsIgnoreCase(usercamsettings.ssid) &&
							// password unchanged
							m_pref.mDefaultServerPreferences.GetServerPassword().equals(usercamsettings.password)


							)
					{//DON'T PROMPT AND DON'T OVERWRITE SERVER SETTINGS
						// Every compared field matches, so nothing is written; SSID and camera
						// name compare ignoring case, the password exactly, and the matrix flag
						// must agree in both the server and default sets.
						m_PromptUserCamSettingsChanged=false;

					}
					else//PROMPT USER TO UPDATE THE SERVER PREFERENCE WITH THE NEW CHANGES
					{
							// Only the server set is rewritten here; the default set and the
							// observer service are not touched on this path.
							m_PromptUserCamSettingsChanged=true;
						OverwriteServerSettings(usercamsettings);
					}
				}
				else {
					//No Server settings just override the default blindly
					m_PromptUserCamSettingsChanged=false;
					OverwriteServerSettings(usercamsettings);
					// Copy From Server To Default Settings
					m_pref.mDefaultPreferences.SetIsMatrix(m_pref.mDefaultServerPreferences.GetServerIsMatrix());
					m_pref.mDefaultPreferences.SetWifiDirectCameraName(m_pref.mDefaultServerPreferences.GetServerWifiDirectCameraName());
									
					m_pref.mDefaultPreferences.SetWifiDirect(m_pref.mDefaultServerPreferences.GetServerWifiDirect());
					m_pref.mDefaultPreferences.SetManualTether(m_pref.mDefaultServerPreferences.GetServerManualTether());
					m_pref.mDefaultPreferences.SetSkipTether(m_pref.mDefaultServerPreferences.GetServerSkipTether());
									
					m_pref.mDefaultPreferences.SetSSID(m_pref.mDefaultServerPreferences.GetServerSSID());
					m_pref.mDefaultPreferences.SetPassword(m_pref.mDefaultServerPreferences.GetServerPassword());

					// Keeps the observer service in step with the Wi-Fi Direct value just copied:
					// started only when on and not already running, stopped only when off and
					// running.
					Intent intent = new Intent(m_Context, ExternalCameraObserverService.class);
					if (m_pref.mDefaultPreferences.GetWifiDirect()) {
						if (!Utils.isServiceRunning(m_Context, ExternalCameraObserverService.class.getName()))
							m_Context.startService(intent);
					} else {
						if (Utils.isServiceRunning(m_Context, ExternalCameraObserverService.class.getName()))
							m_Context.stopService(intent);
					}
				}
			}
			else { //JUST APPLY IT NO CHECKS AND PROMPTS
				m_PromptUserCamSettingsChanged=false;
				OverwriteServerSettings(usercamsettings);
				m_pref.mDefaultPreferences.SetIsMatrix(m_pref.mDefaultServerPreferences.GetServerIsMatrix());
				m_pref.mDefaultPreferences.SetWifiDirectCameraName(m_pref.mDefaultServerPreferences.GetServerWifiDirectCameraName());

				m_pref.mDefaultPreferences.SetWifiDirect(m_pref.mDefaultServerPreferences.GetServerWifiDirect());
				m_pref.mDefaultPreferences.SetManualTether(m_pref.mDefaultServerPreferences.GetServerManualTether());
				m_pref.mDefaultPreferences.SetSkipTether(m_pref.mDefaultServerPreferences.GetServerSkipTether());

				m_pref.mDefaultPreferences.SetSSID(m_pref.mDefaultServerPreferences.GetServerSSID());
				m_pref.mDefaultPreferences.SetPassword(m_pref.mDefaultServerPreferences.GetServerPassword());

				// Same service handling as the no-stored-settings branch, driven by the default
				// set just copied from the server set.
				Intent intent = new Intent(m_Context, ExternalCameraObserverService.class);
				if (m_pref.mDefaultPreferences.GetWifiDirect()) {
					if (!Utils.isServiceRunning(m_Context, ExternalCameraObserverService.class.getName()))
						m_Context.startService(intent);
				} else {
					if (Utils.isServiceRunning(m_Context, ExternalCameraObserverService.class.getName()))
						m_Context.stopService(intent);
				}

			}
		}

		catch (Exception e) {
			throw e;
			
		}	        	       	    

	}


}
