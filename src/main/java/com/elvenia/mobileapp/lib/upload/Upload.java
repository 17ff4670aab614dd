/*
 * Holds the string keys and integer codes shared by the upload screens and the upload service.
 * These are the request names sent under the COMMAND_TYPE extra, the matching reply names, the
 * extra keys for progress and per-file events, and the numeric result codes. The screen and the
 * service match these strings exactly, so renaming a value breaks the exchange.
 */
package com.elvenia.mobileapp.lib.upload;

public class Upload
{
	/**
	 * Request values are put under COMMAND_TYPE in an intent started toward the upload service,
	 * and each has a reply name in the next group.
	 */
	public static final String REQUEST_UPLOAD_FILE       	= "uploadFile";
	public static final String REQUEST_UPLOAD_FILELIST		= "uploadFileList";
	public static final String REQUEST_UPLOAD_ONPHONE   	= "uploadSession";
	public static final String REQUEST_UPLOAD_WIFICAM   	= "uploadWificam";
	public static final String REQUEST_UPLOAD_CANCEL     	= "uploadCancel";
	public static final String REQUEST_ADD_FILES         	= "addFiles";
	public static final String REQUEST_READ_DB           	= "readSavedList";
	public static final String REQUEST_UPDATE_DB         	= "updateSavedList";
	public static final String REQUEST_UPDATE_UPLOAD_STATUS = "updateUploadStatus";

	/**
	 * The reply to an on-phone upload request also uses RESPONSE_UPLOAD_ONPHONE as the key of a
	 * boolean extra that tells whether the upload started.
	 */
	public static final String RESPONSE_UPLOAD_FILE       	= "uploadFileStarted";
	public static final String RESPONSE_UPLOAD_FILELIST		= "uploadFileListStarted";
	public static final String RESPONSE_UPLOAD_ONPHONE    	= "uploadSessionStarted";
	public static final String RESPONSE_UPLOAD_WIFICAM    	= "uploadWificamStarted";
	public static final String RESPONSE_UPLOAD_CANCEL     	= "uploadCancelled";
	public static final String RESPONSE_ADD_FILES         	= "filesAdded";
	public static final String RESPONSE_READ_DB           	= "savedListDelivered";
	public static final String RESPONSE_UPDATE_DB         	= "savedListUpdated";
	public static final String RESPONSE_UPDATE_UPLOAD_STATUS  = "uploadRunning";
	
	/**
	 * UPLOAD_COMPLETED is both an event name and the key of a boolean extra, and
	 * REC_UPLOAD_COMPLETED keys a second boolean read together with it.
	 */
	public static final String UPLOAD_COMPLETED         = "uploadCompleted";
	public static final String REC_UPLOAD_COMPLETED     = "recUploadCompleted";
	
	/**
	 * UPLOAD_PROGRESS names the event and keys its integer value, while REC_UPLOAD_PROGRESS keys a
	 * flag that makes AndroidUploadService ignore that value.
	 */
	public static final String UPLOAD_PROGRESS          = "uploadProgress";
	public static final String REC_UPLOAD_PROGRESS     	= "recUploadProgress";
	
	/**
	 * UPLOAD_FILENAME keys the file path carried by every per-file event, including the not-exist,
	 * failed, completed and register-failed ones.
	 */
	public static final String UPLOAD_FILENAME	      	= "uploadFilename";
	public static final String UPLOAD_FILENAME_NOT_EXIST= "uploadFilenameNotExist";
	public static final String UPLOAD_FILE_FAILED	    = "uploadFileFailed";
	
	public static final String UPLOAD_FILE_COMPLETED    = "uploadFileCompleted";
	
	public static final String UPLOAD_REGISTER_FILE_FAILED = "uploadRegisterFileFailed";	
	
	/**
	 * The integer result travels under REC_UPLOAD_RESULT, and AndroidUploadService reads
	 * REC_UPLOAD_OK when it is missing.
	 */
	public static final String REC_UPLOAD_RESULT   	    = "recUploadResult";
	public static final int REC_UPLOAD_OK                		= 0;
	public static final int REC_UPLOAD_CANCELLED         		= 1;
	public static final int REC_UPLOAD_CONNECTION_FAILED 		= 2;
	public static final int REC_UPLOAD_FILE_UNKNOWN      		= 3;
	public static final int REC_UPLOAD_REGISTER_FAILED   		= 4;
	public static final int REC_UPLOAD_FAILED_UNKNOWN     		= 5;
	public static final int REC_UPLOAD_FILE_DECRYPT_FAILED		= 6;
	public static final int REC_UPLOAD_FILE_TAMPERED			= 7;
	
	public static final int FRAGMENT_NUM         		= 1;
	
	/**
	 * The string value under this extra key selects the request or event kind.
	 */
	public static final String COMMAND_TYPE         	    = "command";
	public static final int MESSAGE_UPLOAD_COMPLETED    = 0;
	public static final int MESSAGE_UPLOAD_PROGRESS     = 1;
	public static final int MESSAGE_UPLOAD_FILENAME     = 2;
	public static final int MESSAGE_UPLOAD_FILE_FAILED  = 3;
	public static final int MESSAGE_REGISTER_FILE_FAILED = 4;
	public static final int MESSAGE_UPLOAD_FILE_OK      = 5;
	
	/**
	 * These use the same numbering as the first six REC_UPLOAD_ codes.
	 */
	public static final int UPLOAD_OK                   = 0;
	public static final int UPLOAD_CANCELLED            = 1;
	public static final int UPLOAD_CONNECTION_FAILED    = 2;
	public static final int UPLOAD_FILE_UNKNOWN         = 3;
	public static final int UPLOAD_REGISTER_FAILED      = 4;
	public static final int UPLOAD_FAILED_UNKNOWN       = 5;
}
