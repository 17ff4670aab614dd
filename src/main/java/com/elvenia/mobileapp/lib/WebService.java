/*
 * Sends form-encoded HTTP POST calls to a web service whose methods live under a "/mobile.asmx/"
 * path, on behalf of one logged-in account. A single shared instance holds the account name,
 * password hash, SSL flag, port and base URL, which one of the two loadSettings overloads fills in
 * before any request. Each request method builds a URL-encoded body from that state plus its own
 * arguments, turns it into a POST through createRequest, sends it on a new client from
 * createHttpClient, and checks for status 200. Results are either raw HttpEntity objects for the
 * caller to read, or values pulled out by XmlParser. Errors are caught and become null, empty
 * strings, false or 0 instead of exceptions, except where a method catches only IOException.
 */
package com.elvenia.mobileapp.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class WebService {
	
	private static final String TAG = "WebService";
	/**
	 * Created lazily by getInstance and shared by every caller, so settings loaded once apply to
	 * all later requests.
	 */
	private static WebService instance = null;
	 
    /**
     * Base address ending in "/mobile.asmx/"; createRequest appends the service method name to it.
     * It stays null until a loadSettings overload runs, so the request methods need one of those
     * calls first.
     */
    private String m_sUrl;
    /**
     * Account name and password hash start as empty strings, so a request made before settings are
     * loaded sends empty credential fields rather than failing while the body is built.
     */
    private String m_sAccount = "";
    private boolean m_bUseSsl = true;
	private String m_sHashedPassword = "";
	/**
	 * Port used both in m_sUrl and as the default port of the scheme registered in
	 * createHttpClient.
	 */
	private int m_iHttpPort = 80;
	/**
	 * Set true only when a loadSettings overload finished with a non-null password hash.
	 */
	private boolean m_bLoadSettings = false;
	
    private static boolean BYPASS_PROXY = true;
        
	protected WebService() {
		
	}
	
	/*
	 * Singleton object
	 */
	public static WebService getInstance() {
		if (instance == null) {
			instance = new WebService();
		}

		return instance;
	}
	
	/**
	 * Builds a new client with its own connection manager on each call. No client is cached, so
	 * every request method gets a fresh one and nothing is shared between requests.
	 */
	public HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// StringEntity bodies from createRequest are plain URL-encoded ASCII, so this content
		// charset does not change the bytes that are sent.
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(params, false);

		SchemeRegistry schReg = new SchemeRegistry();
		// In SSL mode, https takes the configured port and plain http is still registered on 80.
		// Without SSL, only http is registered, on the configured port. The URLs built in
		// loadSettings always carry an explicit port, so these defaults matter only for URLs that
		// lack one.
		if (m_bUseSsl) {
			schReg.register(new Scheme("https", new TlsSniSocketFactory(),
					m_iHttpPort));

			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
		} else
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), m_iHttpPort));

		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params,
				schReg);
		return new DefaultHttpClient(conMgr, params);
	}
    
    /**
     * Reads the connection settings from default shared preferences, hashes the stored password
     * and builds m_sUrl. Fields are assigned in order inside one try block, so a failure partway
     * leaves earlier fields updated and later ones as they were.
     */
    public void loadSettings(Context context) {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	try {
    		m_sAccount = sharedPreferences.getString("username_pref","");	
    		m_bUseSsl = sharedPreferences.getBoolean("ssl_pref",true);
    		String password = sharedPreferences.getString("password_pref","");
    		String webServicesPort = sharedPreferences.getString("http_port_pref","");
    		String webServicesURL = sharedPreferences.getString("webservice_url_pref","");
    		// The port preference is stored as a string with an empty default. An empty or
    		// non-numeric value throws here, which the catch turns into m_bLoadSettings = false,
    		// with the account and SSL flag already changed and m_sUrl left untouched.
    		m_iHttpPort = Integer.parseInt(webServicesPort);
    		
    		// create the password hash
    		m_sHashedPassword = Utils.getStringHashPassword(password);
    		
    		if (m_sHashedPassword == null) 
    			m_bLoadSettings = false;
    		
    		if ( m_bUseSsl ) {
    			m_sUrl = "https://"+webServicesURL+":"+webServicesPort+"/mobile.asmx/";
    		} else 
    			m_sUrl = "http://"+webServicesURL+":"+webServicesPort+"/mobile.asmx/";
    		
    		// Overwrites the assignment made just above, so the final flag depends only on whether
    		// a hash was produced.
    		m_bLoadSettings = m_sHashedPassword != null;
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		m_bLoadSettings = false;
    	}
    }
    
    /**
     * Takes settings directly instead of from preferences. The password is stored as given,
     * without hashing, and every request sends it as-is in its password or hash field. The flag is
     * always set true here.
     */
    public void loadSettings(String username, String password, String serviceURL, int httpPort, boolean useSSL) {
    	m_sAccount = username;    	
		m_sHashedPassword = password;
		m_bUseSsl = useSSL;
		m_iHttpPort = httpPort;
		
		if ( m_bUseSsl ) {
			m_sUrl = "https://"+serviceURL+":"+httpPort+"/mobile.asmx/";
		} else 
			m_sUrl = "http://"+serviceURL+":"+httpPort+"/mobile.asmx/";
		
		m_bLoadSettings = true;
    }
	
	/*
     * Create a HttpPost object
     */
    private HttpPost createRequest(String method, String msg) throws UnsupportedEncodingException {
        HttpPost request = new HttpPost(m_sUrl + method);
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        request.setHeader("Connection", "close");
        	
        if (msg != null) {
            request.setEntity(new StringEntity(msg));
        }     

        return request;
    }
	
	/*
     * TandCsAcceptedNew
     */
    public boolean TandCsAcceptedNew() {
       Boolean result = false;
       
       try {
       
           // create the settings message
           final String device_properties = "x-manufacturer;" + Build.MANUFACTURER + 
        		   ";x-model;" + Build.MODEL + ";x-os;" +  Build.VERSION.RELEASE;
           
           final String msg = "username=" + URLEncoder.encode(m_sAccount, "UTF-8")
                   + "&hashPassword=" + URLEncoder.encode(m_sHashedPassword, "UTF-8")
                   + "&properties=" + URLEncoder.encode(device_properties, "UTF-8");
           
           final HttpPost request = createRequest("TandCsAcceptedNew", msg);
           final HttpClient client = createHttpClient();           
           final HttpResponse resp = client.execute(request);
           
           if (resp.getStatusLine().getStatusCode() == 200) {
               result = true;
           }
       
       } catch (Exception e) {
           e.printStackTrace();
       }
       return result;
    }
	
    /*
     * TandCs
     */
    public String GetTandC() {
       String result = null;
       
       try {
           final HttpPost request = createRequest("GetTandC", null);
           final HttpClient client = createHttpClient();           
           final HttpResponse resp = client.execute(request);
           
           if (resp.getStatusLine().getStatusCode() == 200) {
               result = XmlParser.parsingMobileAsmxStringResponse(resp.getEntity());
           }
           // Runs for any status, so the connection's response body is released even when it was
           // not parsed.
           resp.getEntity().consumeContent();
       } catch (Exception e) {
           e.printStackTrace();
       }
       return result;
    }
    
	/*
	 * CheckCredentialsHashed
	 */
	public HttpEntity CheckCredentialsHashed()
	{
		HttpEntity entity = null;
				
		try {
		    final String msg = "user=" + URLEncoder.encode(m_sAccount, "UTF-8")
		            + "&passwordHash=" + URLEncoder.encode(m_sHashedPassword, "UTF-8");
		    
		    final HttpPost request = createRequest("check_credentialsHashed", msg);
		    final HttpClient client = createHttpClient();	
		    
		    final HttpResponse resp = client.execute(request);
			
			if (resp.getStatusLine().getStatusCode() == 200) {				
				entity = resp.getEntity();
			}
		} catch (Exception e) {
		}
		return entity;
	}
	
    /*
     * UpdateRecordingMetadata
     */
    public String UpdateRecordingMetadata(String[] params) {
       String result = "";
       
       try {
       
           String msg = "username=" + URLEncoder.encode(m_sAccount, "UTF-8")                   
                   + "&hashPassword=" + URLEncoder.encode(m_sHashedPassword, "UTF-8")                                      
                   + "&recordingId=" + Integer.parseInt(params[0])
                   + "&name=" + URLEncoder.encode(params[1], "UTF-8")
                   + "&desc=" + URLEncoder.encode(params[2], "UTF-8");
           
           if ( params[3] != null) {
               if ( !params[3].isEmpty()) {
                   // Each comma-separated tag becomes its own repeated field. For example, "a,b"
                   // appends "&tags=a&tags=b". A null or empty CSV sends a single tag made of one
                   // space, encoded later as "+".
                   String[] tags = params[3].split(",");
                   for (int i = 0; i < tags.length; i++) {
                       msg = msg + "&tags=" + URLEncoder.encode(tags[i], "UTF-8");
                   }
               } else {
                   msg = msg + "&tags= ";
               }   
           } else {
               msg = msg + "&tags= ";
           }
           
           final HttpPost request = createRequest("UpdateRecordingMetadata", msg);
           final HttpClient client = createHttpClient();           
           final HttpResponse resp = client.execute(request);
           
           if (resp.getStatusLine().getStatusCode() == 200) {
               result = XmlParser.parsingMobileAsmxBooleanResponse(resp.getEntity())
               ? "true" : "false";
           }
           resp.getEntity().consumeContent();
       } catch (Exception e) {
           e.printStackTrace();
       }
       return result;
    }
	
	/*
	 * GetLiveUsersDetailed
	 */
	public String GetLiveUsersDetailed()
	{
		String result = null; 
		try {
		    final HttpClient httpClient = createHttpClient();
		    
		    final HttpPost request = createRequest("getLiveUsersDetailed", 
		            "username=" + URLEncoder.encode(m_sAccount, "UTF-8") );
		    
		    // The cast assumes the client returns a BasicHttpResponse. If it does not, a
		    // ClassCastException is caught below and the method returns "".
		    final BasicHttpResponse response = (BasicHttpResponse) httpClient.execute(request);
	        if (response.getStatusLine().getStatusCode() == 200) {
	            result = EntityUtils.toString(response.getEntity(), "UTF-8");
	        }
	         
	    } catch (Exception ex) {
	    	result = "";
	    }
		
		return result;
	}
	
	/*
	 * GetCategories
	 */
	public HttpEntity GetCategories()
	{
		HttpEntity entity = null;
		
		try {
		    String msg = "username=" + URLEncoder.encode(m_sAccount, "UTF-8")
		            + "&password=" + URLEncoder.encode(m_sHashedPassword, "UTF-8");
		    
		    HttpPost request = createRequest("GetCategoryXML", msg);
		    final HttpClient client = createHttpClient();     
		    final HttpResponse resp = client.execute(request);
			
			if (resp.getStatusLine().getStatusCode() == 200) {				
				entity = resp.getEntity();
			}
		} catch (Exception ex) {			
		}
		return entity;
	}
	
	/*
	 * GetValidExternalCameras
	 */
	public HttpEntity GetExternalCam()
	{
		HttpEntity entity = null;
		
		try {
		    final String msg = "user=" + URLEncoder.encode(m_sAccount, "UTF-8")
		            + "&passwordHash=" + URLEncoder.encode(m_sHashedPassword, "UTF-8")
		            + "&xmlParams=";
		    
		    final HttpPost request = createRequest("GetValidExternalCameras", msg);
		    final HttpClient client = createHttpClient();     
		    final HttpResponse resp = client.execute(request);
			
			if (resp.getStatusLine().getStatusCode() == 200) {				
				entity = resp.getEntity();
			}
		} catch (Exception ex) {			
		}
		return entity;
	}
		
	/*
	 * GetUserCameraSettings
	 */
	public HttpEntity GetUserCamSettings()
	{
		HttpEntity entity = null;
		
		try {
		    final String msg = "user=" + URLEncoder.encode(m_sAccount, "UTF-8")
		            + "&passwordHash=" + URLEncoder.encode(m_sHashedPassword, "UTF-8")
		            + "&xmlParams=";
		    
		    final HttpPost request = createRequest("GetUserCameraSettings", msg);
		    final HttpClient client = createHttpClient(); 
		    final HttpResponse resp = client.execute(request);
			
			if (resp.getStatusLine().getStatusCode() == 200) {				
				entity = resp.getEntity();
			}
		} catch (Exception ex) {	
		}
		return entity;
	}
	
    /*
     * verifyViewingAccount
     */
    public String VerifyViewingAccount(String broadcastName) {
       String result = null;
       
       try {            
           HttpClient httpClient = createHttpClient();
           
           // String.valueOf turns a null argument into the text "null", so a missing broadcast
           // name is sent as that word instead of failing the encode.
           String msg = "viewingAccount=" + URLEncoder.encode(String.valueOf(broadcastName), "UTF-8")
           + "&username=" + URLEncoder.encode(String.valueOf(m_sAccount), "UTF-8")
           + "&hashPassword=" + URLEncoder.encode(String.valueOf(m_sHashedPassword), "UTF-8");
           
           HttpPost request = createRequest("verifyViewingAccount", msg);
           
           BasicHttpResponse response = (BasicHttpResponse)httpClient
           .execute(request);
           if (response.getStatusLine().getStatusCode() == 200) {
               result = EntityUtils.toString(response.getEntity(),
               "UTF-8");
           }
            
       } catch (Exception ex) {
           result = "";
       }
       return result ;
    }
	
	/*
     * createPhotoGeoData
     */
    public boolean CreatePhotoGeoData(long timestamp, double latitude, double longitude, double altitude, 
            int locationAccuracy, int altitudeAccuracy, float direction, float yaw, float pitch, float roll) {
        boolean result = false; 

        try {
            HttpClient httpClient = createHttpClient();
            // Numbers are appended with Java's default toString and are not URL-encoded. For
            // example, latitude -33.5 is sent as "-33.5", while very small or large doubles use
            // exponent form such as "1.0E-5".
            String msg = "username=" + URLEncoder.encode(m_sAccount, "UTF-8")                   
                    + "&hashPassword=" + URLEncoder.encode(m_sHashedPassword, "UTF-8")
                    + "&timeToken=" + timestamp
                    + "&lat=" + latitude
                    + "&lon=" + longitude
                    + "&locationAccuracy=" + locationAccuracy
                    + "&alt=" + altitude                    
                    + "&altAccuracy=" + altitudeAccuracy
                    + "&direction=" + direction
                    + "&yaw=" + yaw
                    + "&pitch=" + pitch
                    + "&roll=" + roll;
            
            HttpPost request = createRequest("CreatePhotoGeoData", msg);
            
            BasicHttpResponse response = (BasicHttpResponse)httpClient
            .execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                result = XmlParser.parsingMobileAsmxBooleanResponse(response.getEntity());                 
            }
            response.getEntity().consumeContent();            
        } catch (Exception ex) {
        }
        return result;
    }
    
    /*
     * CreateExternalCamFile
     */
    
    public Boolean CreateExternalCamFile(String macid, String startDate, String endDate,
            long filesize, int cocactioncode, String comment, String actiondate) {
        Boolean result = false;
        
        try {
            
            final String msg = "username=" + URLEncoder.encode(m_sAccount, "UTF-8")                   
                    + "&password=" + URLEncoder.encode(m_sHashedPassword, "UTF-8")
                    + "&cameraMacID=" + URLEncoder.encode(macid, "UTF-8")
                    + "&fileStartDate=" + URLEncoder.encode(startDate, "UTF-8")
                    + "&fileEndDate=" + URLEncoder.encode(endDate, "UTF-8")
                    + "&fileSize=" + filesize
                    + "&cocActionCode=" + cocactioncode
                    + "&comment=" + URLEncoder.encode(comment, "UTF-8")
                    + "&actionDate=" + URLEncoder.encode(actiondate, "UTF-8");
                    
            final HttpPost request = createRequest("CreateExternalCamFile", msg);
            final HttpClient client = createHttpClient();           
            final HttpResponse resp = client.execute(request);
            
            if (resp.getStatusLine().getStatusCode() == 200) {
                String res = XmlParser.parsingMobileAsmxStringResponse(resp.getEntity());
                if ( res != null) {
                    if ( res.toLowerCase().contains("true")) {
                        result = true;
                    }                    
                }
            }
            resp.getEntity().consumeContent();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Logs an action against an already known external camera file, keyed by MAC id and start
     * date. It follows the same "contains true" success rule and the same IOException-only catch
     * as CreateExternalCamFile.
     */
    public Boolean UpdateCOCActionLog(String macid, String startDate, int cocactioncode, String comment, String actiondate) {
        Boolean result = false;
        
        try {
            
            final String msg = "username=" + URLEncoder.encode(m_sAccount, "UTF-8")                   
                    + "&password=" + URLEncoder.encode(m_sHashedPassword, "UTF-8")
                    + "&cameraMacID=" + URLEncoder.encode(macid, "UTF-8")
                    + "&fileStartDate=" + URLEncoder.encode(startDate, "UTF-8")
                    + "&cocActionCode=" + cocactioncode
                    + "&comment=" + URLEncoder.encode(comment, "UTF-8")
                    + "&actionDate=" + URLEncoder.encode(actiondate, "UTF-8");
                                        
            final HttpPost request = createRequest("UpdateCOCActionLog", msg);
            final HttpClient client = createHttpClient();           
            final HttpResponse resp = client.execute(request);
            
            if (resp.getStatusLine().getStatusCode() == 200) {
                String res = XmlParser.parsingMobileAsmxStringResponse(resp.getEntity());
                if ( res != null) {
                    if ( res.toLowerCase().contains("true")) {
                        result = true;
                    }                    
                }
            }
            resp.getEntity().consumeContent();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return result;
    }
	
	/*
	 * CreateFile
	 */
	
	public String CreateFile() {
		String result = null;
		try {
		    String msg = "username=" + URLEncoder.encode(m_sAccount, "UTF-8")
		            + "&password=" + URLEncoder.encode(m_sHashedPassword, "UTF-8");
		    
		    final HttpPost request = createRequest("CreateFile", msg);
		    final HttpClient client = createHttpClient();           
            final HttpResponse resp = client.execute(request);
            
            if (resp.getStatusLine().getStatusCode() == 200) {
                result = XmlParser.parsingMobileAsmxStringResponse(resp.getEntity());
            }
            resp.getEntity().consumeContent();
		} catch (Exception ex) {
		}
		return result;
	}
	
	/*
	 * DeleteFile
	 */
	
	public boolean DeleteFile(String fileref) {
		boolean result = false;
		try {
		    String msg = "username=" + URLEncoder.encode(m_sAccount, "UTF-8")
		            + "&password=" + URLEncoder.encode(m_sHashedPassword, "UTF-8") 
		            + "&fileRef=" + URLEncoder.encode(fileref,"UTF-8");
						
			final HttpPost request = createRequest("DeleteFile", msg);
			final HttpClient client = createHttpClient();           
            final HttpResponse resp = client.execute(request);
            
            if (resp.getStatusLine().getStatusCode() == 200) {
                result = XmlParser.parsingMobileAsmxBooleanResponse(resp.getEntity());
            }
            resp.getEntity().consumeContent();
            
		} catch (IOException ex) {
		}
		return result;
	}
	
	/*
	 * AppendFileChunkInBase64
	 * webservice:string fileRef, byte [] data
	 */
	
	public int AppendFileChunkInBase64(String fileRef, byte [] data) {
		int result = 0;
		// Runs outside the try, so any failure to encode the data reaches the caller.
		// Base64.DEFAULT output carries line breaks, which the URL encoding below sends as "%0A".
		String data_string = Base64.encodeToString(data, Base64.DEFAULT);

		try {
			String msg = "username=" + URLEncoder.encode(m_sAccount, "UTF-8")
		            + "&password=" + URLEncoder.encode(m_sHashedPassword, "UTF-8") 
		            + "&reference="+ URLEncoder.encode(fileRef,"UTF-8")
		            + "&data="+ URLEncoder.encode(data_string,"UTF-8");
		    						
			final HttpPost request = createRequest("AppendFileChunkInBase64", msg);
			final HttpClient client = createHttpClient();           
            final HttpResponse resp = client.execute(request);
            
            if (resp.getStatusLine().getStatusCode() == 200) {
                result = 1;
            }
            resp.getEntity().consumeContent();
            
		} catch (Exception ex) {
		}
		return result;
	}
	
	/**
	 * Registers an uploaded file as a recording and returns the id XmlParser extracts from the
	 * reply body, or null on any other status or error.
	 */
	public String RegisterRecording(String fileRef, String name, String description, 
			String mimeType, String tagsCSV, String startTime, String finishTime) {
		String guid = null;
		String tmp_name = " ";
		
		if ( name != null) {
			// Keeps only the part after the last '/'. For example, "/sdcard/rec/a.mp4" becomes
			// "a.mp4", and a name with no slash gives idx -1, so substring(0) keeps it whole. A
			// null name is sent as a single space.
			int idx = name.lastIndexOf('/');
			tmp_name = name.substring(idx+1);
		}

		try {
			
			if (description==null) 
				description = "";
			
			String msg = "username=" + URLEncoder.encode(m_sAccount, "UTF-8")
		            + "&password=" + URLEncoder.encode(m_sHashedPassword, "UTF-8") 
		            + "&fileRef="+ URLEncoder.encode(fileRef,"UTF-8")
		            + "&name="+ URLEncoder.encode(tmp_name,"UTF-8")
		            + "&description=" + URLEncoder.encode(description,"UTF-8")
		            + "&mimeType=" + URLEncoder.encode(mimeType,"UTF-8")
		            + "&startTime="+ URLEncoder.encode(startTime,"UTF-8")
		            + "&finishTime="+ URLEncoder.encode(finishTime,"UTF-8");		            	
		    
						
		    // Each CSV entry becomes a repeated "tags" field. A null CSV sends one empty "tags="
		    // field, unlike UpdateRecordingMetadata, which sends a space. An empty string splits
		    // to one empty tag, giving the same "tags=" field.
		    if (tagsCSV != null) {
		    	String [] aTags = tagsCSV.split(",");
		    	for(String tag:aTags) {
		    		msg = msg + "&tags="+ URLEncoder.encode(tag,"UTF-8");		    		
		    	}
		    }
		    else 
		    	msg = msg + "&tags=";
			
			final HttpPost request = createRequest("RegisterRecording", msg);
			final HttpClient client = createHttpClient();           
			final HttpResponse resp = client.execute(request);
			if (resp.getStatusLine().getStatusCode() == 200) {
				// The whole body is read into a string first because parsingRegisterRecording
				// takes text rather than an entity.
				String sResult = EntityUtils.toString(resp.getEntity(),"UTF-8");
				guid = XmlParser.parsingRegisterRecording(sResult);
			}
			resp.getEntity().consumeContent();
			
		} catch (Exception ex) {
		}
		return guid;
	}
	
	/*
	 * UploadPhotoInBase64
	 */
	
	public Boolean UploadPhotoInBase64(byte[] data, String timeStamp, int contentLength,
	        String contentType, String description, String comments, String categories) {
		Boolean result = false;
		
		// Encoded before the try, so a failure here reaches the caller instead of returning false.
		String data_string = Base64.encodeToString(data, Base64.DEFAULT);

		try {
			String msg = "timeStamp=" + URLEncoder.encode(timeStamp, "UTF-8")
					+ "&username=" + URLEncoder.encode(m_sAccount, "UTF-8")
		            + "&password=" + URLEncoder.encode(m_sHashedPassword, "UTF-8")
		            + "&contentLength=" + URLEncoder.encode(String.valueOf(contentLength), "UTF-8")
		            + "&contentType=" + URLEncoder.encode(contentType, "UTF-8")
		            + "&description=" + URLEncoder.encode(description, "UTF-8")
		            + "&tagsCSV=" + URLEncoder.encode(comments, "UTF-8")
		            + "&categoriesCSV=" + URLEncoder.encode(categories, "UTF-8")
		            + "&photoData=" + URLEncoder.encode(data_string, "UTF-8");
		                     	    
			final HttpPost request = createRequest("UploadPhotoInBase64", msg);
			final HttpClient client = createHttpClient();           
            final HttpResponse resp = client.execute(request);
            
            if (resp.getStatusLine().getStatusCode() == 200) {
                String res = XmlParser.parsingMobileAsmxStringResponse(resp.getEntity());
                if ( res != null) {
                    if ( res.toLowerCase().contains("true")) {
                        result = true;
                    }                    
                }
            }
            resp.getEntity().consumeContent();
        } catch (Exception ex) {
        	result = false;
        }
		return result;
	}
	
	/*
	 * RegisterExternalCamFileAsPhoto
	 */
	
	public Boolean RegisterExternalCamFileAsPhoto(byte[] data, String timeStamp, 
            int contentLength, String macid, String contentType, String name, String suburbAlias, String location, 
            String isEvidence, String categoryID, String description, String tagsCSV) {
		Boolean result = false;

		String data_string = Base64.encodeToString(data, Base64.DEFAULT);

		try {
			String msg = "timeStamp=" + URLEncoder.encode(timeStamp, "UTF-8")
					+ "&username=" + URLEncoder.encode(m_sAccount, "UTF-8")
		            + "&password=" + URLEncoder.encode(m_sHashedPassword, "UTF-8")
		            + "&contentLength=" + URLEncoder.encode(String.valueOf(contentLength), "UTF-8")
		            + "&contentType=" + URLEncoder.encode(contentType, "UTF-8")
		            + "&name=" + URLEncoder.encode(name, "UTF-8")
		            + "&cameraMacID=" + URLEncoder.encode(macid, "UTF-8")
		            + "&tagsCSV=" + URLEncoder.encode(tagsCSV, "UTF-8")
		            + "&photoDataInBase64=" + URLEncoder.encode(data_string, "UTF-8")
		            + "&isEvidence=" + URLEncoder.encode(isEvidence, "UTF-8")
		            + "&categoryID=" + URLEncoder.encode(categoryID, "UTF-8")
		            + "&location=" + URLEncoder.encode(location, "UTF-8")
		            + "&suburbAlias=" + URLEncoder.encode(suburbAlias, "UTF-8")
		            + "&description=" + URLEncoder.encode(description, "UTF-8")
		            + "&classified=" + URLEncoder.encode("false", "UTF-8");
		                     	    
			final HttpPost request = createRequest("RegisterExternalCamFileAsPhoto", msg);
			final HttpClient client = createHttpClient();           
           final HttpResponse resp = client.execute(request);
           
           if (resp.getStatusLine().getStatusCode() == 200) {
               String res = XmlParser.parsingMobileAsmxStringResponse(resp.getEntity());
               if ( res != null) {
                   if ( res.toLowerCase().contains("true")) {
                       result = true;
                   }                    
               }
           }
           resp.getEntity().consumeContent();
        } catch (Exception ex) {
        }
		return result;	
	}
	
	/*
	 * RegisterExternalCamFileAsRecording
	 */
	public Boolean RegisterExternalCamFileAsRecording(String fileRef, String starttime, 
            String stoptime, long fileSize, String macid, String contentType, 
            String name, String suburbAlias, String location, String isEvidence, 
            String categoryID, String description, String tagsCSV) {
	    Boolean result = false;	    
	    
	    try {
            String msg = "username=" + URLEncoder.encode(m_sAccount, "UTF-8")
                    + "&password=" + URLEncoder.encode(m_sHashedPassword, "UTF-8") 
                    + "&fileRef="+ URLEncoder.encode(fileRef,"UTF-8")
                    + "&name="+ URLEncoder.encode(name,"UTF-8")
                    + "&description=" + URLEncoder.encode(description,"UTF-8")
                    + "&cameraMacID=" + URLEncoder.encode(macid,"UTF-8")
                    + "&mimeType=" + URLEncoder.encode(contentType,"UTF-8")
                    + "&tagsCSV=" + URLEncoder.encode(tagsCSV,"UTF-8")
                    + "&startTime=" + URLEncoder.encode(starttime,"UTF-8")
                    + "&finishTime=" + URLEncoder.encode(stoptime,"UTF-8")
                    + "&isEvidence=" + URLEncoder.encode(isEvidence,"UTF-8")
                    + "&categoryID=" + URLEncoder.encode(categoryID,"UTF-8")
                    + "&location=" + URLEncoder.encode(location,"UTF-8")
                    + "&suburbAlias=" + URLEncoder.encode(suburbAlias,"UTF-8")
                    + "&classified=false"; 
                     	    
            final HttpPost request = createRequest("RegisterExternalCamFileAsRecording", msg);
            final HttpClient client = createHttpClient();           
            final HttpResponse resp = client.execute(request);
           
            if (resp.getStatusLine().getStatusCode() == 200) {
                String res = XmlParser.parsingMobileAsmxStringResponse(resp.getEntity());
                if ( res != null) {
                    if ( res.toLowerCase().contains("true")) {
                        result = true;
                    }                    
                }
            }
            resp.getEntity().consumeContent();
        } catch (Exception ex) { 
        }
        return result;  
	}

}
