/*
 * Keeps one process-wide table from a start-time string to its DBMetadata, created lazily on the
 * first getInstance call. Callers add, look up and remove entries by that key.
 */
package com.elvenia.mobileapp.lib.upload;

import java.util.Hashtable;

public class MetadataManager
{
	private static MetadataManager instance = null;
	private Hashtable<String, DBMetadata> m_MetadataTable = new Hashtable<String, DBMetadata>();
	
	public static MetadataManager getInstance()
	{
		if( instance == null )
		{
			instance = new MetadataManager();
		}
		return instance;
	}
	
	protected MetadataManager()
	{
	}
	
	public void addMetadata( String starttime, DBMetadata metadata )
	{
		m_MetadataTable.put(starttime, metadata);
	}
	
	public DBMetadata getMetadata( String starttime )
	{
		// A key that is absent gives null instead of an entry.
		if( m_MetadataTable.containsKey(starttime) )
			return m_MetadataTable.get(starttime); 
		else
			return null;
	}
	
	public void removeMetadata( String starttime )
	{
		m_MetadataTable.remove(starttime);
	}
}
