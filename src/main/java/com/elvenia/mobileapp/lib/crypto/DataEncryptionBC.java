/*
 * Encrypts and decrypts whole files with AES in CFB mode using SpongyCastle, keyed from a hex
 * string passed to setKey, which must run before either operation. encryptFile draws a fresh
 * random IV into the shared m_InitVector and writes it in the clear at the start of the output. It
 * then streams the file through the cipher after it. The decryptFile variants set up the same
 * cipher with the key and the IV currently held, decrypt the whole stream and drop the first
 * buffer read. One cipher and one IV are shared by all calls, so calls on one instance must not
 * run at the same time.
 */
package com.elvenia.mobileapp.lib.crypto;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Random;

import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.io.CipherInputStream;
import org.spongycastle.crypto.io.CipherOutputStream;
import org.spongycastle.crypto.modes.CFBBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.util.encoders.Hex;

public class DataEncryptionBC {
	private String TAG = "DataEncryptionBouncyCastle";
	byte[] m_InitVector = null;
	BufferedBlockCipher  m_Cipher ;
	private KeyParameter m_KeyParam;
	private int m_Blocksize;
	Random m_Random;
	
	/**
	 * The block size is read from the cipher, 16 bytes for AES, and it sizes both the IV and every
	 * read buffer; the IV already gets random bytes here.
	 */
	public DataEncryptionBC ()
	{
		m_InitVector = null;
		m_Cipher = GetAesCfbCipher();
		m_Blocksize = m_Cipher.getBlockSize();
		Log.d(TAG,"Blocksize "+ m_Blocksize);
		m_Random = new SecureRandom();
		m_InitVector = new byte[m_Blocksize];
		m_Random.nextBytes(m_InitVector);
	}
	
	public void setKey(String aKey)
	{
		byte[] key = Hex.decode(aKey);
		Log.d(TAG,"Crypto: setKey "+ key.length);
		m_KeyParam =  new KeyParameter(Hex.decode(aKey));
	}
		
	/**
	 * The CFB feedback size is given in bits, so AES's 16-byte block gives 128-bit feedback, one
	 * full block per step.
	 */
	private BufferedBlockCipher GetAesCfbCipher() {
		AESFastEngine engine = new AESFastEngine();
		int blocksize = engine.getBlockSize() * 8;
		CFBBlockCipher cipherMode = new CFBBlockCipher(engine, blocksize);
		BufferedBlockCipher cipher = new BufferedBlockCipher(cipherMode);
		return cipher;
	}
	
	public boolean encryptFile(String encFilepath, String origFilepath)
	{		
	  FileInputStream fis = null;
	  FileOutputStream encfos = null;
	  try 
	  {
	    fis = new FileInputStream(origFilepath);
	    
	    File outfile = new File(encFilepath);
	    if (!outfile.exists())
	    {
	      outfile.createNewFile();
	    }


	    encfos = new FileOutputStream(outfile);
	    // A new IV is drawn for every file, and it replaces the one that the decrypt methods will
	    // use.
	    m_Random.nextBytes(m_InitVector);
	    ParametersWithIV piv = new ParametersWithIV(m_KeyParam, m_InitVector);
	    try
	    {
	     	m_Cipher.init(true, piv);
	    }
	    catch(Exception e)
	    {
	  	  Log.d(TAG, "Failed to initialise encryption - "+e);
	  	  fis.close();
	  	  encfos.close();
	  	  return false;
	    }
	        
	    
	    CipherOutputStream outCipherStream = new CipherOutputStream(encfos, m_Cipher);

	    long start = System.currentTimeMillis();
	    Log.d(TAG, "Crypto: start encrypting file " + String .valueOf(start));
	    byte[] mybuf = new byte[m_Blocksize];

	    int cnt = 0;
	    int len;
	
	    // Bytes written to the cipher stream come out encrypted, so the IV goes straight to encfos
	    // before the first chunk, which keeps it in front. An empty input never enters the loop,
	    // so no IV is written.
	    while ((len = fis.read(mybuf, 0, mybuf.length)) != -1)
	    {
    	    // the init vector is written unencrypted in front of the data
    	    if (cnt == 0)
    	      encfos.write(m_InitVector,0,m_InitVector.length);	
	      outCipherStream.write(mybuf, 0 ,len);   
	      cnt++;
	    }

	    // Closing the cipher stream pushes out the bytes the buffered cipher still holds, so it
	    // has to come before encfos is closed.
	    outCipherStream.close();
	    
	    fis.close();
	    encfos.close();
	    
	    long stop = System.currentTimeMillis();
	    Log.d(TAG,"finished after sec: " + String .valueOf((stop-start)/1000));
	    
	    return true;
	    
	  } 
	  catch (Exception e) 
	  {
	    // Any failure is printed, both streams are closed if they were opened, and false is
	    // returned; other Throwables are swallowed and also give false.
	    e.printStackTrace();
	    try{
	    if(encfos!=null)
	      encfos.close();
	    
	    if(fis!= null)
	      fis.close();
	    }
	    catch(Exception ex){}
	  }
	  catch(Throwable t){}
	  return false;
	} 
	
	
	public boolean decryptFile(String decFilepath, String encFilepath)
	{
	  FileInputStream fis = null;	

	  FileOutputStream decfos = null;
	 
	  boolean ret = false;
	  
	  try {

	    fis = new FileInputStream(encFilepath);
	    File outfile = new File(decFilepath);
	    if (!outfile.exists())
	    {
	      outfile.createNewFile();
	    }
	    decfos = new FileOutputStream(outfile);


	    ParametersWithIV piv = new ParametersWithIV(m_KeyParam, m_InitVector);	    

	    m_Cipher.init(false, piv);
	    
	    CipherInputStream inCipherStream = new CipherInputStream(fis, m_Cipher);
	    long start = System.currentTimeMillis();
	    Log.d(TAG,"Start Decrypting file:"+ String .valueOf(start));
	    
	    byte[] mybuf = new byte[m_Blocksize];
	    int len = 0;
	    int cnt = 0;
	    // The whole file, IV included, goes through the cipher. The first block-sized buffer read
	    // is discarded as the IV's place, and everything after it is written out.
	    while ((len = inCipherStream.read(mybuf)) != -1)
	    {         
          if (cnt > 0)
	        decfos.write(mybuf,0 ,len); //write only after first buffer which is the init vector
	      cnt++;
	    }          
	    
	    // ret becomes true only after the whole stream has been read; a later close failure is
	    // caught but leaves it true.
	    ret = true;
	    fis.close();
	    decfos.close();
	 	      	               
	    long stop = System.currentTimeMillis();
	    Log.d(TAG,"Stop Decrypting file:"+ String .valueOf(stop));
	    Log.d(TAG,"Time Decrypting file (s):"+ String .valueOf((stop-start)/1000));	    
	  } 
	  catch (Exception e) 
	  {
	    e.printStackTrace();

	    try{
	      if (decfos != null) decfos.close();
	      if (fis != null) fis.close();
	    }
	      catch(Exception ex){}
	  }
	  catch(Throwable t){}
	  
      return ret;
	}
	
	/**
	 * Works like the path-based decryptFile, but on streams the caller opened; this method closes
	 * both of them on success and on failure.
	 */
	public boolean decryptFile(FileOutputStream dec, FileInputStream enc)
	{
	  FileInputStream fis = null;	
	  FileOutputStream decfos = dec;
	  fis = enc;
	  boolean ret = false;
	  
	  try {
	 
	    ParametersWithIV piv = new ParametersWithIV(m_KeyParam, m_InitVector);	    
        
	    m_Cipher.init(false, piv);
	    
	    CipherInputStream inCipherStream = new CipherInputStream(fis, m_Cipher);
	    long start = System.currentTimeMillis();
	    Log.d(TAG,"Start Decrypting file:"+ String .valueOf(start));
	    
	    byte[] mybuf = new byte[m_Blocksize];
	    int len = 0;
	    int cnt = 0;
	    while ((len = inCipherStream.read(mybuf)) != -1)
	    {         
          if (cnt > 0)
	        decfos.write(mybuf,0 ,len); //write only after first buffer which is the init vector
	      cnt++;
	    }          

	    ret = true;
	    fis.close();
	    decfos.close();
	 	      	               
	    long stop = System.currentTimeMillis();
	    Log.d(TAG,"Stop Decrypting file:"+ String .valueOf(stop));
	    Log.d(TAG,"Time Decrypting file (s):"+ String .valueOf((stop-start)/1000));	    
	  } 
	  catch (Exception e) 
	  {
	    e.printStackTrace();
	    
	    try{
	      if (decfos != null) decfos.close();
	      if (fis != null) fis.close();
	    }
	      catch(Exception ex){}
	  }
	  catch(Throwable t){}
	  
      return ret;
	}
	
	
	public int getBlocksize() {
		return m_Blocksize;
	}
	
	
}
