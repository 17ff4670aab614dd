/*
 * Encrypts and decrypts files by handing the paths and the raw key bytes to native functions from
 * the openssl-encrypt library, which is loaded once when the class is initialised. setKey must run
 * before either file call, because both read m_Key.length. setBlocksize keeps the value here and
 * also forwards it to the native side.
 */
package com.elvenia.mobileapp.lib.crypto;

import android.util.Log;

import java.io.File;

import org.spongycastle.util.encoders.Hex;

public class DataEncryptionOpenSSL {
	private int m_Blocksize ;
	private String TAG = "DataEncryptionOpenSSL";
	byte[] m_Key;
	static {
		System.loadLibrary("openssl-encrypt");
	}
	
	public DataEncryptionOpenSSL()
	{
		m_Blocksize = 128;
	}
	
    public void setBlocksize (int blocksize)
    {
    	m_Blocksize = blocksize;
    	setBlocksizeFromJNI(blocksize);
    }
	
	public void setKey(String aKey)
	{
		m_Key = Hex.decode(aKey);
		Log.d(TAG,"Crypto: setKey "+ m_Key.length);
	
	}
	
	public boolean encryptFile(String encFilepath, String origFilepath)
	{		
		File fileIn = new File(origFilepath);
		int enc = 0;
		// The native call runs only for an existing regular file, and a return value of -1 is the
		// only result treated as failure.
		if (fileIn.isFile()) {
			long start = System.currentTimeMillis();
			enc = encodeFileFromJNI(encFilepath, origFilepath, m_Key, m_Key.length);
			long stop = System.currentTimeMillis();
		}
		
		boolean ret;
		if (enc == -1) {
			ret = false;
		}
		else
			ret = true;
		return ret;
	} 
	
	
	/**
	 * Returns false when the input is not a file or the native call returns -1.
	 */
	public boolean decryptFile(String decFilepath, String encFilepath)
	{
		File fileIn = new File(encFilepath);
		int dec = -1;
		if (fileIn.isFile()) {
			long start = System.currentTimeMillis();
			dec = decodeFileFromJNI(decFilepath, encFilepath, m_Key, m_Key.length);
			long stop = System.currentTimeMillis();
		}
	    return dec != -1;
	}
	
	
	public native int encodeFileFromJNI(String encFilepath, String origFilepath, byte[] key, int keyLength);
	public native int decodeFileFromJNI(String decFilepath, String encFilepath, byte[] key, int keyLength);
	public native void setBlocksizeFromJNI(int blocksize);
}
