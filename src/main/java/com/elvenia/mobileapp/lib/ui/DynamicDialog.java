/*
 * Builds a form at runtime from an XML string passed in the "MetadataXML" intent extra. onCreate
 * pull-parses item elements, whose type, name and default attributes become labelled text boxes,
 * check boxes or dropdown spinners, and records each one in m_ElementList. A DropDown item
 * consumes the listItem elements that follow it. Save and Cancel buttons are added, and the
 * content view is set, only when at least one element was built. Save turns each element's current
 * value into a metadata XML string and finishes the activity, while Cancel only finishes it.
 */
package com.elvenia.mobileapp.lib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DynamicDialog extends Activity implements View.OnClickListener {
	private static final String TAG = "DynamicDialog";

	public static final String METADATA_CHECK_BOX = "CheckBox";
	public static final String METADATA_DROP_DOWN = "DropDown";
	public static final String METADATA_TEXT_BOX = "TextBox";
	
	/**
	 * Shared by every row: full width, wrapped height, with 8 px side margins and 4 px vertical
	 * margins.
	 */
	LinearLayout.LayoutParams m_LayoutParams;
	/**
	 * Holds the elements in on-screen order, which is also the order they are saved in.
	 */
	ArrayList<DialogElement> m_ElementList = new ArrayList<DialogElement>();
	Button m_OKButton, m_CancelButton;
	String m_sMetadataContent;
	LinearLayout m_LinearLayout;
	ScrollView m_ScrollView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		m_LayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_LayoutParams.setMargins(8, 4, 8, 4);
		
		// If the intent or its extra is missing, no content view is set at all.
		if (intent != null) {
			m_sMetadataContent = intent.getStringExtra("MetadataXML");
			
			if (m_sMetadataContent != null) {
				m_ElementList.clear();
				
				m_ScrollView = new ScrollView(this);
				
				m_LinearLayout = new LinearLayout(this);
				m_LinearLayout.setOrientation(LinearLayout.VERTICAL);
				m_ScrollView.addView(m_LinearLayout);
				try {
					XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
					// With namespaces on, getAttributeName returns local names, so prefixes do not
					// affect the substring matches below.
					xmlFactoryObject.setNamespaceAware(true);
					XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
					xmlPullParser.setInput(new StringReader(m_sMetadataContent));
					
					int eventType = xmlPullParser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						 if (eventType == XmlPullParser.START_TAG) {
					     if (xmlPullParser.getName().equalsIgnoreCase("item")) {
							int attCount = xmlPullParser.getAttributeCount();
							// Items with fewer than three attributes are skipped entirely.
							if (attCount >= 3) {
								String type = "", name ="", default_value = "";
								for (int i=0; i<attCount; i++) {
									String att_name = xmlPullParser.getAttributeName(i);
									String att_value = xmlPullParser.getAttributeValue(i);
									
									// Attribute names are matched by substring in the order type,
									// name, default. For example, an attribute called
									// "default_type" is taken as the type.
									if (att_name.contains("type")) {
										type = att_value;
									}
									else if (att_name.contains("name")) {
										name = att_value;
									}
									else if (att_name.contains("default")) {
										default_value = att_value;
									}
								}
								
								// The type is also matched by substring, and TextBox is tested
								// before DropDown and CheckBox.
								if (type.contains(METADATA_TEXT_BOX)) {
									addTextBox(name,default_value);
								}
								else if (type.contains(METADATA_DROP_DOWN)) {
									// The helper has already advanced the parser past the list
									// items. The loop therefore reads the current event and skips
									// next(), so the tag that ended the list is still handled.
									ArrayList<String> items = parsingDropDownList(xmlPullParser);
									if (items != null) {
										addDropDown(name,items, default_value);
									}
									eventType = xmlPullParser.getEventType();
									continue;
								}
								else if (type.contains(METADATA_CHECK_BOX)) {
									addCheckBox(name, default_value);
								}
								else {
									// unsupported element types are skipped
								}
							}
					      } 
					   } 
					 eventType = xmlPullParser.next();
				    } 
				} catch(Exception e) {
					// malformed metadata: keep whatever was parsed so far
				}
				
				// With no elements there are no buttons and no content view.
				if (m_ElementList.size() > 0) {
					LinearLayout linearLayoutH = new LinearLayout(this);
					linearLayoutH.setOrientation(LinearLayout.HORIZONTAL);
		
					m_OKButton = new Button(this);
					m_OKButton.setText("Save");
					// Both buttons get weight 1, so they share the row equally.
					m_OKButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					linearLayoutH.addView(m_OKButton);
					m_OKButton.setOnClickListener(this);
					
					m_CancelButton = new Button(this);
					m_CancelButton.setText("Cancel");
					m_CancelButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					linearLayoutH.addView(m_CancelButton);
					m_CancelButton.setOnClickListener(this);
					
					m_LinearLayout.addView(linearLayoutH, m_LayoutParams);
					
					setContentView(m_ScrollView);
				}
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
	   super.onDestroy();
	}

	// Reads consecutive listItem elements following a DropDown item
	private ArrayList<String> parsingDropDownList(XmlPullParser xpp) throws Exception {  
		ArrayList<String> alItems = new ArrayList<String>();
		try{
			// depth counts open listItem tags. For <listItem name="a"/><listItem
			// name="b"/></item>, depth goes 1,0,1,0, and the closing item tag arrives at depth 0
			// and falls to the final else, ending the list.
			int depth = 0;
			int eventType = xpp.next();
			while (true)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					// A start tag other than listItem ends the list and stays as the current event
					// for the caller.
					if (!xpp.getName().equalsIgnoreCase("listItem"))
					{
						break;
					}
					depth++;
					// Only the first attribute is read, and it must contain "name".
					if(xpp.getAttributeName(0).contains("name")){
						alItems.add(xpp.getAttributeValue(0));
					}
				}
				else if (eventType == XmlPullParser.END_TAG && depth > 0)
				{
					depth--;
				}
				else if (eventType == XmlPullParser.TEXT && xpp.isWhitespace())
				{
					// whitespace between list items is ignored
				}
				else
				{
					break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e){
			// The exception propagates to onCreate's catch, so this dropdown is never added.
			throw e;
		}
		return alItems;
	}

	/**
	 * Adds a label, then an EditText prefilled with the default.
	 */
	private void addTextBox(String name, String value) {
		TextView textView = new TextView(this);
		textView.setText(name);
		m_LinearLayout.addView(textView, m_LayoutParams);
		EditText editText = new EditText(this);
		editText.setText(value);
		m_LinearLayout.addView(editText, m_LayoutParams);

		DialogElement newElement = new DialogElement();
		newElement.type = METADATA_TEXT_BOX;
		newElement.name= name;
		newElement.edittext = editText;
		m_ElementList.add(newElement);
	}

	private void addCheckBox(String name, String value) {
		CheckBox checkBox = new CheckBox(this);
		// The box is checked only when the default equals "true", ignoring case.
		checkBox.setChecked(value.equalsIgnoreCase("true"));
		checkBox.setText(name);
		m_LinearLayout.addView(checkBox, m_LayoutParams);

		DialogElement newElement = new DialogElement();
		newElement.type = METADATA_CHECK_BOX;
		newElement.name= name;
		newElement.checkbox = checkBox;
		m_ElementList.add(newElement);
	}

	private void addDropDown(String name, ArrayList<String> values, String selected) {
		TextView textView = new TextView(this);
		textView.setText(name);
		m_LinearLayout.addView(textView, m_LayoutParams);

		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);	
		spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner mSpinner = new Spinner(this, Spinner.MODE_DROPDOWN);
		mSpinner.setAdapter(spAdapter);

		// The first entry matching case-insensitively is selected. With no match, the first item
		// is selected.
		int selectedIndex = 0;
		for (int i=0; i<values.size(); i++) {
			if (values.get(i).equalsIgnoreCase(selected)) {
				selectedIndex = i;
				break;
			}
		}

		mSpinner.setSelection(selectedIndex);
		m_LinearLayout.addView(mSpinner, m_LayoutParams);

		DialogElement newElement = new DialogElement();
		newElement.type = METADATA_DROP_DOWN;
		newElement.name= name;
		newElement.spinner = mSpinner;
		m_ElementList.add(newElement);
	}
	
	/**
	 * Produces, for example, <metadata><item name="A" value="true"/></metadata>, with one item per
	 * element in list order. Nothing is written when the list is empty.
	 */
	private void SaveMetadata() {
		if (m_ElementList.size() > 0) {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("<metadata>");
			for (int i=0; i<m_ElementList.size(); i++) {
				DialogElement ele = m_ElementList.get(i);
				// The reference comparison holds because every add method assigns type from these
				// same constants.
				if (ele.type == METADATA_CHECK_BOX) {
					strBuilder.append("<item name=\"");
					strBuilder.append(ele.name);
					strBuilder.append("\" value=\"");
					strBuilder.append(ele.checkbox.isChecked() ? "true" : "false");
					strBuilder.append("\"/>");
				}
				else if (ele.type == METADATA_DROP_DOWN) {
					strBuilder.append("<item name=\"");
					strBuilder.append(ele.name);
					strBuilder.append("\" value=\"");
					// With no selection, an empty value is written.
					strBuilder.append(ele.spinner.getSelectedItem() != null ? ele.spinner.getSelectedItem().toString() : "");
					strBuilder.append("\"/>");
				}
				else if (ele.type == METADATA_TEXT_BOX) {
					strBuilder.append("<item name=\"");
					strBuilder.append(ele.name);
					strBuilder.append("\" value=\"");
					strBuilder.append(ele.edittext.getText());
					strBuilder.append("\"/>");
				}
			}
			strBuilder.append("</metadata>");
		}
	}
	
	@Override
	public void onClick(View v) {
		// OK is matched by reference. Cancel is matched by id, and because neither button is given
		// an id, this relies on the OK test coming first.
		if (v == m_OKButton) {
			SaveMetadata();
			finish();
		}
		else if (v.getId() == m_CancelButton.getId()) {
			finish();
		}
	}

	/**
	 * Only the widget field that matches type is set, and the other two stay null.
	 */
	public class DialogElement {
		public String type;
		public String name;
		public EditText edittext;
		public CheckBox checkbox;
		public Spinner spinner;
	}
	
}
