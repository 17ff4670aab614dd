package com.elvenia.mobileapp.lib.utilities;

import android.os.AsyncTask;

/**
 * AsyncTask whose callbacks forward to the *Safe methods and catch any exception
 * thrown by them. If doInBackgroundSafe throws, the stack trace is printed and
 * null is returned as the result; exceptions in the other callbacks are ignored.
 */
public abstract class AsyncTaskSafe <A, B, C> extends AsyncTask<A,B,C>
{
	private static final String TAG = "AsyncTaskSafe";
	private static final boolean DEBUG = false;
	
	@Override
	protected C doInBackground(A... params) 
	{
		C o = null;
		try
		{
			o = doInBackgroundSafe(params);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}	
		
		return o;
	}
	
	/**
	 * Override this instead of doInBackground; a thrown exception also ends in a null result, so
	 * null cannot tell failure from success.
	 */
	protected C doInBackgroundSafe(A... params)
	{
		return null;
	}
	
	@Override
	protected void onProgressUpdate(B... values)
	{
		try
		{
			onProgressUpdateSafe(values);
		} catch (Exception e) {
			// exceptions are ignored
		}
	}
	
	protected void onProgressUpdateSafe(B... values)
	{
		// do nothing
	}
		
	/**
	 * onPostExecute runs on the UI thread; anything thrown from onPostExecuteSafe is dropped
	 * without a trace.
	 */
	@Override
	protected void onPostExecute(C result)
	{
		try
		{
			onPostExecuteSafe(result);
		} catch (Exception e) {
			// exceptions are ignored
		}
	}
	
	protected void onPostExecuteSafe(C result)
	{
		// do nothing
	}

	@Override
	protected void onPreExecute()
	{
		try
		{
			onPreExecuteSafe();
		} catch (Exception e) {
			// exceptions are ignored
		}
	}
	
	protected void onPreExecuteSafe()
	{
		// do nothing
	}
}
