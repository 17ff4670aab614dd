/*
 * Reports the recorded files of an external camera to the backend on a background thread, using
 * WebAPI or WebService as chosen at construction. Each call sends the MAC id, the file's create
 * time, stop time and size, the fixed values 1 and an empty string, and the current time in the
 * shared format.
 */
package com.elvenia.mobileapp.lib.externalcam;

import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.WebAPI;
import com.elvenia.mobileapp.lib.WebService;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;

import java.util.ArrayList;
import java.util.Date;

public class ReportFileTask extends AsyncTaskSafe<Void, Void, Boolean> {

	private ArrayList<NFile> m_FileList = null;
	private boolean m_bUseWebAPI = false;
	String m_sMACId = null;
	
	public ReportFileTask(
			ArrayList<NFile> file_list,
			String macId,
			boolean useAPI) {

		// The copy keeps later changes to the caller's list out of the loop on the worker thread.
		m_FileList = new ArrayList<NFile>(file_list);
		m_bUseWebAPI = useAPI;
		m_sMACId = macId;
	}

	@Override
	protected void onPostExecuteSafe(Boolean result) {
		result.booleanValue();
	}

	@Override
	protected Boolean doInBackgroundSafe(Void... arg0) {

		Boolean result = true;

		for( int i = 0; i < m_FileList.size(); i++ ) {
			NFile file = m_FileList.get(i);

			try {
				if( m_bUseWebAPI ) {
					// A false return is remembered while the loop goes on; an exception stops the
					// loop and makes the result false.
					result &= WebAPI.getInstance().CreateExternalCamFile(m_sMACId,
							file.createtime, 
							file.stoptime,
							file.size, 
							1, "",
							MviewConstant.g_DateFormater.format(new Date()));
				}
				else {
					result &= WebService.getInstance().CreateExternalCamFile(m_sMACId, 
							file.createtime, 
							file.stoptime, file.size,
							1, "",MviewConstant.g_DateFormater.format(new Date()));
				}
			} catch( Exception e ) {
				e.printStackTrace();
				result = false;
				break;
			}

		}
		return result;
	}
}
