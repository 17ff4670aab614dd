/*
 * Turns XML text or HTTP response bodies into app objects and values using an XML pull parser.
 * Each document-level method builds its own namespace-aware parser and walks the events. It either
 * fills a model object from one element's attributes or reads the text of a single element, and it
 * catches parse errors itself, returning its default or what it built so far. parserPreset and
 * parserUserDetail instead read the element the caller's parser is on and do not catch anything.
 * The only state carried between calls is the UserDetail passed to parserPreset, whose preset
 * count grows with each accepted preset.
 */
package com.elvenia.mobileapp.lib;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser {
	public static String TAG = "XmlParser";
	
	/**
	 * Writes one preset's Name and Number into the slot of user's presetName and presetIdx arrays
	 * indexed by user.numPresets. Values are written before the count check, so a rejected preset
	 * leaves its value in that slot, and the next accepted preset overwrites it because numPresets
	 * did not advance.
	 */
	public static void parserPreset(XmlPullParser xpp, UserDetail user) {
		if (user == null) return;					
		int qualified_att = 0, att_cnt = xpp.getAttributeCount();
		// Fewer than two attributes can't hold both Name and Number, so the element is skipped
		// without touching user.
		if (att_cnt < 2) {							
			return;
		}

		// Attribute order doesn't matter: Number="3" followed by Name="Front" still reaches
		// qualified_att 2 and is accepted.
		for (int ii=0; ii < att_cnt; ++ii) {
			String value = xpp.getAttributeName(ii);
																    
			if (value.contentEquals("Name")) { 
				user.presetName[user.numPresets] = xpp.getAttributeValue(ii);
				++qualified_att;
			} else if (value.contentEquals("Number")) {
				user.presetIdx[user.numPresets] = xpp.getAttributeValue(ii);
				++qualified_att;
			}
		}

		// a preset counts only when it has both a name and a number
		if (qualified_att == 2) {
			++user.numPresets;
		}
	}
	
	/**
	 * Builds a new UserDetail from the attributes of the element the parser is on; unknown
	 * attributes are ignored and missing ones keep UserDetail's defaults. If the parser is not on
	 * a start tag, getAttributeCount returns -1, the loop does not run, and an empty UserDetail
	 * comes back.
	 */
	public static UserDetail parserUserDetail(XmlPullParser xpp) {
		UserDetail user = new UserDetail();
		
		int att_cnt = xpp.getAttributeCount();	
		for (int k=0; k < att_cnt; ++k) {
			String value = xpp.getAttributeName(k);
						        
			if (value.contentEquals("Username")) {
				user.username = xpp.getAttributeValue(k);				
			} else if (value.contentEquals("DisplayName")) {
				user.displayName = xpp.getAttributeValue(k);				
			} else if (value.contentEquals("LiveGPS")) {
				String liveGps = xpp.getAttributeValue(k);						
				// A flag is set only for the exact, case-sensitive value "True"; "true", "1" or
				// anything else leaves the default.
				if (liveGps != null && liveGps.contentEquals("True")) {
					user.liveGPS = true;
				}					               					            	
	        } else if (value.contentEquals("Type")) {
				user.type = xpp.getAttributeValue(k);
			} else if (value.contentEquals("Lat")) {
				// Coordinates and times are stored as the raw attribute strings; no number or date
				// parsing happens here.
				user.latitude = xpp.getAttributeValue(k);
			} else if (value.contentEquals("Long")) {
				user.longtitude = xpp.getAttributeValue(k);
			} else if (value.contentEquals("GPSTime")) {
				user.gpsTime = xpp.getAttributeValue(k);
			} else if (value.contentEquals("ServerTime")) {
				user.serverTime = xpp.getAttributeValue(k);
			} else if (value.contentEquals("IsPTZ")) {
				String is_ptz = xpp.getAttributeValue(k);						
				if (is_ptz != null && is_ptz.contentEquals("True")) {
					user.isPTZ = true;
				}
			} else if (value.contentEquals("IsDVR")) {
				String is_dvr = xpp.getAttributeValue(k);						
				if (is_dvr != null && is_dvr.contentEquals("True")) {
					user.isDVR = true;
				}
			} else if (value.contentEquals("IsDVROffline")) {
				String is_dvr_offline = xpp.getAttributeValue(k);						
				if (is_dvr_offline != null && is_dvr_offline.contentEquals("True")) {
					user.isDVROffline = true;
				}
			} else if (value.contentEquals("IsDVRRecording")) {
				String is_dvr_rec = xpp.getAttributeValue(k);						
				if (is_dvr_rec != null && is_dvr_rec.contentEquals("True")) {
					user.isDVRRecording = true;
				}
			}					
		} //end of attribute loop			
		
		return user;
	}
	
	/**
	 * Returns true only when a Result element's first attribute is ViewingLimitReached with the
	 * value "false" in any letter case. Otherwise, and on any parse error, it returns false.
	 */
	public static boolean parsingVerifyViewingAccount(String xmlString) {
		boolean result = false;
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			xpp.setInput( new StringReader (xmlString));
			int eventType = xpp.getEventType();
			// Each start tag is pushed and each end tag must match the top, so the walk follows
			// element nesting.
			Stack<String> tagStack = new Stack<String>();
			
		    String tag, cur_tag, value;
		    
		    while (eventType != XmlPullParser.END_DOCUMENT) {					    
				if (eventType == XmlPullParser.START_TAG) {
					tag = xpp.getName();					
					tagStack.push(tag);
					
					// Only attribute index 0 is checked, so ViewingLimitReached placed after
					// another attribute is not seen. Example: <Result
					// ViewingLimitReached="False"/> lowercases to "false" and sets result to true.
					if(tag.contentEquals("Result") && xpp.getAttributeCount() > 0 && xpp.getAttributeName(0).contentEquals("ViewingLimitReached")) {
						value = xpp.getAttributeValue(0);
						if(value.toLowerCase().contentEquals("false")) {
							result = true;
						} 						
					}					
					
				} else if (eventType == XmlPullParser.END_TAG) {
					tag = xpp.getName();					
					cur_tag = tagStack.peek();						            
					// stop on a malformed document whose end tag doesn't match the open one
					if (!cur_tag.contentEquals(tag)) {
						break;
					} else tagStack.pop();						            
				}
				
				eventType = xpp.next();
		    }
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Returns every Category element as a TreeNode in document order, in one flat list, and also
	 * links each node to its parent's child list. On a parse error the list built so far is
	 * returned; null comes back only if the parser can't be created.
	 */
	public static ArrayList<TreeNode> parsingCategories(String entity)
	{
		ArrayList<TreeNode> categories = null;
		
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			xmlPullParserFactory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
			
			xmlPullParser.setInput(new StringReader(entity));
			int eventType = xmlPullParser.getEventType();	
			String name, value;
			// These persist across Category tags. A missing ParentID reuses the previous category's
			// parent id, an empty one gives no parent (0), and a missing ID or Name reuses the previous value.
			int id = 0, parentId = 0, level = 0, att_cnt;
			TreeNode node = null;
			String nodeName = "";
			categories = new ArrayList<TreeNode>();
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if ((eventType == XmlPullParser.START_TAG) && xmlPullParser.getName().contentEquals("Category")) {
					//get category info from start tag
					att_cnt = xmlPullParser.getAttributeCount();
					
					// A Category with fewer than four attributes ends parsing early, returning the
					// categories gathered before it.
					if (att_cnt < 4) return categories;
					for (int i = 0; i < att_cnt; ++i) {
						name = xmlPullParser.getAttributeName(i);
						value = xmlPullParser.getAttributeValue(i);
						
						if (name.contentEquals("ID")) {
							// A non-numeric ID throws NumberFormatException, which is caught
							// below, so the partial list is returned.
							id = Integer.parseInt(value);
						} else if (name.contentEquals("ParentID")) {
							parentId = value.isEmpty() ? 0 : Integer.parseInt(value);
						} else if (name.contentEquals("Name")) {
							nodeName = value;
						}						
					} //end of attribute loop	
					
					// The level is one more than the parent's, found by a linear search of the
					// nodes already added. A parent id not yet in the list gives level 0; this
					// includes 0, unless some category has ID 0. Example: ID 1 with an empty
					// ParentID gets level 0, then ID 5 with ParentID 1 gets level 1.
					level = 0;
					for(int i = 0; i < categories.size(); i++) {
						if(categories.get(i).getNodeId() == parentId) {
							level = categories.get(i).getLevel() + 1;
							break;
						}
					}
					node = new TreeNode(id, parentId, nodeName, level);
					
					// The same search attaches the node to the first entry with the parent id, so
					// a child is linked only if its parent appears earlier in the document.
					for(int i = 0; i < categories.size(); i++) {
						if(categories.get(i).getNodeId() == parentId) {
							categories.get(i).addChild(node);	
							break;
						}
					}					
					// Every node goes into the flat list, whether it was linked or not, so nodes
					// whose parent wasn't found sit there at level 0.
					categories.add(node);					
				}
				eventType = xmlPullParser.next();
			}
			
		} catch (Exception e) {			
			e.printStackTrace();			
		}
		
		return categories;
	}
	
	/**
	 * Reads the attributes of the first ExternalCameras element into an ExternalCam and returns at
	 * once. Returns null when there is no such element, when it has fewer than four attributes, or
	 * on a parse error.
	 */
	public static MviewConstant.ExternalCam parsingExternalCam(String entity) {
		MviewConstant.ExternalCam cam = null;
		
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			xmlPullParserFactory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
			
			xmlPullParser.setInput(new StringReader(entity));
			int eventType = xmlPullParser.getEventType();	
			String name, value;
			int att_cnt;
			
			// Attributes absent from the element keep these empty defaults.
			String MacId = "";
			String ssid = "";
			String passw = "";
			// -1 when the type is not recognised
			int type = -1;
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if ((eventType == XmlPullParser.START_TAG) && xmlPullParser.getName().contentEquals("ExternalCameras")) {
					
					//get camera info from start tag
					att_cnt = xmlPullParser.getAttributeCount();					
					if (att_cnt < 4) return null;
					for (int i = 0; i < att_cnt; ++i) {
						name = xmlPullParser.getAttributeName(i);
						value = xmlPullParser.getAttributeValue(i);
						
						if (name.contentEquals("MacID")) {
							MacId = value;
						} else if (name.contentEquals("Type")) {
							// The type is matched by substring in the order shown, so the first
							// listed name contained in the value wins; a value matching none
							// leaves type at -1.
							if (value.contains("PoliceCamPro")){
								type = 1;
							}else if (value.contains("PoliceCamLite")){
								type = 0;
							}else if (value.contains("Firecam")){
								type = 2;
							}else if (value.contains("Matrix")){
								type = 4;
							}						
						} else if (name.contentEquals("CurrentSSID")) {
							ssid = value;						
						} else if (name.contentEquals("WifiPassword")) {
							passw = value;						
						}						
					} //end of attribute loop					
					cam = new MviewConstant.ExternalCam(MacId, type, ssid, passw);
					return cam;
				}
				eventType = xmlPullParser.next();
			}
			
		} catch (Exception e) {			
			e.printStackTrace();			
		}
		
		return cam;
	}
	
	/**
	 * Same pattern as the camera parser, for the first CameraSettings element, which needs at
	 * least eight attributes. Otherwise, or on any parse error, it returns null.
	 */
	public static MviewConstant.UserCamSettings parsingUserCamSettings(String entity) {
		MviewConstant.UserCamSettings settings = null;
		
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			xmlPullParserFactory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
			
			xmlPullParser.setInput(new StringReader(entity));
			int eventType = xmlPullParser.getEventType();	
			String name, value;
			int att_cnt;
			
			// -1 marks a setting that is unknown
			String ssid = "";
			String password = "";
			int wificonnectionmode = -1;
			String apssid = "";
			String appassword = "";
			String p2pdevicename = "";
			int appcreatehotspot = -1;			
			int currentcameraprovider = -1;
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if ((eventType == XmlPullParser.START_TAG) && xmlPullParser.getName().contentEquals("CameraSettings")) {
					
					//get usercamsettings info from start tag
					att_cnt = xmlPullParser.getAttributeCount();					
					if (att_cnt < 8) return null;
					for (int i = 0; i < att_cnt; ++i) {
						name = xmlPullParser.getAttributeName(i);
						value = xmlPullParser.getAttributeValue(i);
						
						if (name.contentEquals("ssid")) {
							ssid = value;
						} else if (name.contentEquals("password")) {
							password = value;
						} else if (name.contentEquals("WifiConnectionMode")) {
							// Only 0, 1 or 2 are kept; any other number leaves -1, while a
							// non-numeric value throws and makes the method return null.
							if (Integer.parseInt(value) == 0)
								wificonnectionmode = 0;
							else if (Integer.parseInt(value) == 1)
								wificonnectionmode = 1;
							else if (Integer.parseInt(value) == 2)
								wificonnectionmode = 2;
						} else if (name.contentEquals("APSsid")) {
							apssid = value;						
						} else if (name.contentEquals("APPassword")) {
							appassword = value;						
						} else if (name.contentEquals("P2PDeviceName")) {
							p2pdevicename = value;						
						} else if (name.contentEquals("AppCreateHotspot")) {
							// AppCreateHotspot takes any integer as given, unlike the two mode
							// fields, which are checked against a range.
							appcreatehotspot = Integer.parseInt(value);						
						} else if (name.contentEquals("CurrentCameraProvider")) {
							// Only 0 or 1 is kept for the provider; other numbers leave -1.
							if (Integer.parseInt(value) == 0)
								currentcameraprovider = 0;
							else if (Integer.parseInt(value) == 1)
								currentcameraprovider = 1;
						}						
					} //end of attribute loop					
					settings = new MviewConstant.UserCamSettings(ssid, password, wificonnectionmode, apssid, appassword, p2pdevicename, appcreatehotspot, currentcameraprovider);
					return settings;
				}
				eventType = xmlPullParser.next();
			}
			
		} catch (Exception e) {			
			e.printStackTrace();			
		}
		
		return settings;
	}	
	
	/**
	 * Reads an HTTP body that should be a single boolean element. It returns TRUE when a text
	 * event equals "true" ignoring case, and null otherwise; FALSE is never returned. A start tag
	 * with any other name stops the walk with the value so far, so the root must be that element.
	 * Every Throwable is swallowed.
	 */
	public static Boolean parsingMobileAsmxBooleanResponse(HttpEntity entity) {
		Boolean result = null;		
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
		    xmlPullParserFactory.setNamespaceAware(true);
		    XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
		    InputStream inputStream = entity.getContent();
		    // A null encoding lets the parser detect it from the document.
		    xmlPullParser.setInput(inputStream, null);
			
		    String name;
		    int eventType = xmlPullParser.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		    	if (eventType == XmlPullParser.START_TAG) {
		    		name = xmlPullParser.getName();		    		
		        	if (!name.equalsIgnoreCase("boolean"))
		        		return result;			        	
		        } else if (eventType == XmlPullParser.TEXT) {
					// Text is compared whole, so a value with surrounding whitespace such as "
					// true" doesn't match.
					if (xmlPullParser.getText().compareToIgnoreCase("true") == 0) {
						result = true;
					}
				}
				eventType = xmlPullParser.next();
		    }			    
		   	
		} catch (Exception e) {			
			
		} catch (Throwable e) {
			
		}
		
		return result;
	}
	
	/**
	 * Returns the first text inside a root element named guid in any case. Returns null when the
	 * root has another name, holds no text, or parsing fails.
	 */
	public static String parsingRegisterRecording(String entity) {
		String guid = null;
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
		    xmlPullParserFactory.setNamespaceAware(true);
		    XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
		    xmlPullParser.setInput(new StringReader(entity));
		    
		    String name;
		    int eventType = xmlPullParser.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		    	if (eventType == XmlPullParser.START_TAG) {
		    		name = xmlPullParser.getName();		    		
		        	if (!name.equalsIgnoreCase("guid"))
		        		return guid;			        	
		        } else if (eventType == XmlPullParser.TEXT) {
					return xmlPullParser.getText();
				}
				eventType = xmlPullParser.next();
		    }			    
		   	
		} catch (Exception e) {			
			
		} catch (Throwable e) {
			
		}
		
		return guid;
	}
	
	/**
	 * Same walk as the boolean reader, for a string element: the first text event is returned as
	 * is, and a differently named start tag gives null. Only Exception is caught here, not other
	 * Throwables.
	 */
	public static String parsingMobileAsmxStringResponse(HttpEntity entity) {
		String result = null;		
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
		    xmlPullParserFactory.setNamespaceAware(true);
		    XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
		    InputStream inputStream = entity.getContent();
		    xmlPullParser.setInput(inputStream, null);
			
		    String name;
		    int eventType = xmlPullParser.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		    	if (eventType == XmlPullParser.START_TAG) {
		    		name = xmlPullParser.getName();		    		
		        	if (!name.equalsIgnoreCase("string"))
		        		return result;			        	
		        } else if (eventType == XmlPullParser.TEXT) {
					result = xmlPullParser.getText();
					return result;
				}
				eventType = xmlPullParser.next();
		    }			    
		   	
		} catch (Exception e) {			
			
		}
		
		return result;
	}
	
	/**
	 * Reads a Function response by walking its child elements in order. A Cmd child must hold the
	 * expected command id, or the walk stops with -1; the first Status child's integer is returned
	 * at once. Returns -1 when the root isn't Function, no Status appears, or parsing fails.
	 */
	public static int parsingExternalCamFunctionType(HttpEntity entity) {	
		int result = -1;
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
		    xmlPullParserFactory.setNamespaceAware(true);
		    XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
		    InputStream inputStream = entity.getContent();
		    xmlPullParser.setInput(inputStream, null);
			
		    int eventType = xmlPullParser.getEventType();
		    // Skips the events before the root so the name check below sees the root element.
		    while (eventType != XmlPullParser.START_TAG) {
		    	eventType = xmlPullParser.next();
		    }
		    String name = xmlPullParser.getName();
		    if(name.equalsIgnoreCase("Function")) {
		    	// nextTag skips whitespace and lands on the next child's start tag or on the
		    	// root's end tag, which ends the loop.
		    	while (xmlPullParser.nextTag() == XmlPullParser.START_TAG) {
		    		String tag = xmlPullParser.getName();
		    		if(tag.contentEquals("Cmd")) {
		    			// nextText reads the element's text and leaves the parser on its end tag,
		    			// which require then checks.
		    			int cmdId = Integer.parseInt(xmlPullParser.nextText());
		    			// 9021: get-type command
		    			if(cmdId != NovatekConstant.WIFIAPP_CMD_GET_FUNCTION_TYPE) {
		    				break;
		    			}
		    		} else if(tag.contentEquals("Status")) {
		    			result = Integer.parseInt(xmlPullParser.nextText());
		    			return result;
		    		}	
		    		// For a child other than Cmd, the parser is still on that child's start tag,
		    		// so require throws and -1 is returned.
		    		xmlPullParser.require(XmlPullParser.END_TAG, null, tag); 
		    	}    				  
		    } 		   
		   	
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Same walk for a version response: Cmd must match the version command and Status must be 0,
	 * otherwise the walk stops. The text of the String child becomes the result; null means it
	 * never arrived or parsing failed.
	 */
	public static String parsingExternalCamVersion(HttpEntity entity) {	
		String result = null;
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
		    xmlPullParserFactory.setNamespaceAware(true);
		    XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
		    InputStream inputStream = entity.getContent();
		    xmlPullParser.setInput(inputStream, null);
			
		    int eventType = xmlPullParser.getEventType();
		    while (eventType != XmlPullParser.START_TAG) {
		    	eventType = xmlPullParser.next();
		    }
		    String name = xmlPullParser.getName();
		    if(name.equalsIgnoreCase("Function")) {
		    	while (xmlPullParser.nextTag() == XmlPullParser.START_TAG) {
		    		String tag = xmlPullParser.getName();
		    		if(tag.contentEquals("Cmd")) {
		    			int cmdId = Integer.parseInt(xmlPullParser.nextText());
		    			// 3012: get-version command
		    			if(cmdId != NovatekConstant.WIFIAPP_CMD_VERSION) {
		    				break;
		    			}
		    		} else if(tag.contentEquals("Status")) {
		    			// A non-numeric Status throws; the result keeps any String already read.
		    			int status = Integer.parseInt(xmlPullParser.nextText());
		    			// 0: success
		    			if(status != 0) {
		    				break;
		    			}		    			
		    		} else if(tag.contentEquals("String")){
		    			// The checks apply only as children arrive, so a String that comes before
		    			// a failing Cmd or Status is still returned.
		    			result = xmlPullParser.nextText();
		    		} 	
		    		// Only Cmd, Status and String leave the parser on an end tag; any other child
		    		// makes require throw, and the result read so far is returned.
		    		xmlPullParser.require(XmlPullParser.END_TAG, null, tag); 
		    	}
		    	    				  
		    } 		   
		   	
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		return result;
	}
}
