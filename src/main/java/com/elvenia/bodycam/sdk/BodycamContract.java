package com.elvenia.bodycam.sdk;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provider contract. AUTHORITY and every CONTENT_URI must match what the provider registers, or
 * queries resolve to no provider.
 */
public final class BodycamContract {
	
	
	public static final String AUTHORITY = "com.elvenia.mobileapp.OncallWiFiPro.provider.bodycamprovider";
	
	public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY);

	private static final String TAG = "BodycamContract";
	
	private BodycamContract() {}
	
	
	
	
	/**
	 * Column shared by Bodycams and BodycamEntity. DEFAULT_SORT_ORDER in Bodycams sorts by this
	 * column.
	 */
	protected interface BodycamColumns {

		
		/**
		 * displayname
		 * <P>Type: TEXT</P>
		 */
		public static final String BODYCAM_DISPLAY_NAME = "bodycam_displayName";
		
	
		
	}
	
	/**
	 * Column names and stored integer codes for the BodycamFiles table.
	 */
	protected interface BodycamFilesColumns {
	       /**
	         * The id of the event that this attendee is invited to.
	         */
	        public static final String EVENT_ID = "event_id";

	        /**
	         * The name of the attendee.
	         * <P>Type: TEXT</P>
	         */
	        public static final String ATTENDEE_NAME = "attendeeName";

	        /**
	         * The email address of the attendee.
	         * <P>Type: TEXT</P>
	         */
	        public static final String ATTENDEE_EMAIL = "attendeeEmail";

	        /**
	        * The relationship between the owner of the calendar and this
	        * attendee.  Should be one of the following:
	        *
	         * <li> {@link #RELATIONSHIP_ATTENDEE}</li>
	         * <li> {@link #RELATIONSHIP_ORGANIZER}</li>
	         * <li> {@link #RELATIONSHIP_PERFORMER}</li>
	         * <li> {@link #RELATIONSHIP_SPEAKER}</li>
	         * <li> {@link #RELATIONSHIP_NONE}</li>
	         * <P>Type: INTEGER</P>
	         */
	        public static final String ATTENDEE_RELATIONSHIP = "attendeeRelationship";

	        /**
	         * Integer values stored in ATTENDEE_RELATIONSHIP. Changing them changes the meaning of
	         * rows already stored.
	         */
	        public static final int RELATIONSHIP_NONE = 0;
	        public static final int RELATIONSHIP_ATTENDEE = 1;
	        public static final int RELATIONSHIP_ORGANIZER = 2;
	        public static final int RELATIONSHIP_PERFORMER = 3;
	        public static final int RELATIONSHIP_SPEAKER = 4;

	        /**
	        * The type of the attendee.  Should be one of the following:
	        *
	         * <li> {@link #TYPE_NONE}</li>
	         * <li> {@link #TYPE_OPTIONAL}</li>
	         * <li> {@link #TYPE_REQUIRED}</li>
	         * <li> {@link #TYPE_RESOURCE}</li>
	         *
	         * <P>Type: INTEGER</P>
	         */
	        public static final String ATTENDEE_TYPE = "attendeeType";
	        /**
	         * Values for ATTENDEE_TYPE. REQUIRED is 1 and OPTIONAL is 2, which differs from the
	         * order listed above. The numbers are what matters.
	         */
	        public static final int TYPE_NONE = 0;
	        public static final int TYPE_REQUIRED = 1;
	        public static final int TYPE_OPTIONAL = 2;
	        public static final int TYPE_RESOURCE = 3;

	        /**
	        * The attendance status of the attendee.  Valid values:
	        *
	         * <li> {@link #ATTENDEE_STATUS_NONE}</li>
	         * <li> {@link #ATTENDEE_STATUS_ACCEPTED}</li>
	         * <li> {@link #ATTENDEE_STATUS_DECLINED}</li>
	         * <li> {@link #ATTENDEE_STATUS_INVITED}</li>
	         * <li> {@link #ATTENDEE_STATUS_TENTATIVE}</li>
	         *
	         * <P>Type: INTEGER</P>
	         */
	        public static final String ATTENDEE_STATUS = "attendeeStatus";

	        /**
	         * The local identifier for the attendee.
	         * <P>Type: TEXT</P>
	         */
	        public static final String ATTENDEE_IDENTITY = "attendeeIdentity";

	        /**
	         * The namespace of the attendee ID.
	         * <P>Type: TEXT</P>
	         */
	        public static final String ATTENDEE_ID_NAMESPACE = "attendeeIdNamespace";

	        /**
	         * Values stored in ATTENDEE_STATUS.
	         */
	        public static final int ATTENDEE_STATUS_NONE = 0;
	        public static final int ATTENDEE_STATUS_ACCEPTED = 1;
	        public static final int ATTENDEE_STATUS_DECLINED = 2;
	        public static final int ATTENDEE_STATUS_INVITED = 3;
	        public static final int ATTENDEE_STATUS_TENTATIVE = 4;
		
	        
	        
	    }
	
	
	
	public static final class Bodycams implements BaseColumns,  BodycamColumns {
		
		
		
		/**
		 * The content URI to access bodycam data from the bodycam provider.
		 */
		public static final Uri CONTENT_URI =
				Uri.parse("content://" + AUTHORITY + "/bodycams");
		
		
		
		/**
		 * The default sort order for this table. Simply the same as the
		 * bodycam display name.
		 */
		public static final String DEFAULT_SORT_ORDER = BODYCAM_DISPLAY_NAME;
		
		
		
		
	
		/**
		 * The name of the bodycam
		 * Column name.
		 */
		public static final String NAME = "name";
		
		/**
		 * The location of the bodycam
		 * Column name.
		 */
		public static final String CALENDAR_LOCATION = "calendar_location";
		
		
		private Bodycams() {
			
		}

	}
	
	
	
	public static final class BodycamEntity implements BaseColumns,  BodycamColumns {
		
		/**
		 * The content URI to access bodycam data from the bodycam provider.
		 */
		public static final Uri CONTENT_URI =
				Uri.parse("content://" + AUTHORITY + "/bodycam_entities");
		
		private BodycamEntity() {
			
		}
	}
	
	
	public static final class BodycamFiles implements BaseColumns,  BodycamFilesColumns {
		
		public static final Uri CONTENT_URI =
				Uri.parse("content://" + AUTHORITY + "/attendees");
		
		/**
		 * The selection is on EVENT_ID, so query matches rows whose EVENT_ID equals the value
		 * passed as eventId.
		 */
		private static final String ATTENDEES_WHERE = EVENT_ID + "=?";
		
		private BodycamFiles() {
			
		}
		
		/**
		 * Returns the ContentResolver cursor, which may be null. The caller owns it and must close
		 * it.
		 */
		public final static Cursor query(ContentResolver cr, long eventId,
				String[] projection) {
		    // The id is bound as a string selection argument rather than joined into the SQL.
		    String[] wargs = new String[] {Long.toString(eventId)};
		    return cr.query(CONTENT_URI, projection, ATTENDEES_WHERE, wargs, null);
		}
		
	}
	
}
