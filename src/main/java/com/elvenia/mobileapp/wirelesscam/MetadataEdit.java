/*
 * Lets the user edit metadata for one recording: evidence flag, location, suburb, description,
 * tags and one category from a tree. onCreate takes file name, start time, MAC id and web API
 * choice from the launching intent, loads any stored DBMetadata keyed by the start time, and fills
 * the form and category tree from it. Apply saves the form through MetadataManager under the same
 * start time, then a background task logs the action via WebAPI or WebService and finishes the
 * activity; Cancel finishes without saving. The location can also be chosen with the Places place
 * picker.
 */
package com.elvenia.mobileapp.wirelesscam;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.ApplicationObserver;
import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.TreeNode;
import com.elvenia.mobileapp.lib.WebAPI;
import com.elvenia.mobileapp.lib.WebService;
import com.elvenia.mobileapp.lib.ui.TreeView.InMemoryTreeStateManager;
import com.elvenia.mobileapp.lib.ui.TreeView.TreeBuilder;
import com.elvenia.mobileapp.lib.ui.TreeView.TreeNodeAdapter;
import com.elvenia.mobileapp.lib.ui.TreeView.TreeViewList;
import com.elvenia.mobileapp.lib.upload.DBMetadata;
import com.elvenia.mobileapp.lib.upload.MetadataManager;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MetadataEdit extends Activity implements View.OnClickListener {
    private static final String TAG = MetadataEdit.class.getSimpleName();
    private static final int PLACE_PICKER_REQUEST = 1;

    private CheckBox m_EvidenceCheckBox;
    private TextView m_Location;
    private AutoCompleteTextView m_Suburb;
    private TextView m_Description;

    private Button m_ApplyButton;
    private Button m_CancelButton;

    private TextView m_Tags;

    TreeNodeAdapter m_Adapter;
    InMemoryTreeStateManager m_StateManager;
    /**
     * Passed to the tree adapter in onCreate; saveMetadata takes the category from its first
     * element.
     */
    private final ArrayList<TreeNode> m_SelectedSet = new ArrayList<>(); //Selected category nodes
    /**
     * -1 means no category, both when nothing is stored and when nothing is selected on save.
     */
    private int m_CategoryIdx = -1;
    TreeViewList m_TreeViewList;

    private String m_sFilename;
    private String m_sStartTime;
    private String m_sMacId;
    /**
     * Selects WebAPI instead of WebService for the action log call.
     */
    private boolean m_bUseWebAPI = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null) {
            m_sFilename = intent.getStringExtra("Filename");
            m_sStartTime = intent.getStringExtra("StartTime");
            m_sMacId = intent.getStringExtra("MACId");
            // Without an intent or a StartTime extra no stored metadata is loaded and the form
            // starts empty.
            m_bUseWebAPI = intent.getBooleanExtra("UseWebAPI", false);
        }

        DBMetadata metadata = null;
        if(m_sStartTime != null) {
            metadata = MetadataManager.getInstance().getMetadata(m_sStartTime);
            if (metadata != null) {
                m_CategoryIdx = metadata.categoriesId;
            }
        }
        m_StateManager = new InMemoryTreeStateManager();
        // Each category is added to the tree in list order together with its level.
        ArrayList<TreeNode> categories = ApplicationObserver.getInstance().getCategories();
        final TreeBuilder<TreeNode> treeBuilder = new TreeBuilder<TreeNode>(
                m_StateManager);

        int levelNum = 0; //Number of levels
        boolean bCategories = false;
        if(categories != null && !categories.isEmpty()) {
            for (int i = 0; i < categories.size(); i++) {
                treeBuilder.sequentiallyAddNextNode(categories.get(i), categories.get(i).getLevel());

                // Any node whose id equals the stored category is preselected.
                if (categories.get(i).getNodeId() == m_CategoryIdx) {
                    m_SelectedSet.add(categories.get(i));
                }

                // Tracks the deepest level; with levels 0 to 2 levelNum ends at 2 and the adapter
                // is given 3.
                if(categories.get(i).getLevel() > levelNum)
                {
                    levelNum = categories.get(i).getLevel();
                }
            }
            bCategories = true;
        }

        setContentView(R.layout.metadata_police_cam);

        m_Adapter = new TreeNodeAdapter(
                this, m_SelectedSet,
                true, m_StateManager, levelNum + 1);

        // select layout
        m_Adapter.setLayoutIds(R.layout.categories_list_item, R.id.CategoryItemText,  R.id.CategoryItemCheckBox);
        m_Adapter.setLayoutElements(R.drawable.list_selector_background, R.id.treeview_list_item_image, R.id.treeview_list_item_image_layout, R.id.treeview_list_item_frame, R.layout.tree_list_item_wrapper);

        m_TreeViewList = (TreeViewList) findViewById(R.id.MetadataCategory);

        // With no categories the tree and its label are hidden, though the adapter is still
        // created and the list still registered for the context menu.
        if(!bCategories)
        {
            m_TreeViewList.setVisibility(View.INVISIBLE);
            TextView m_TextView = (TextView)findViewById(R.id.MetadataCategoryText);
            m_TextView.setVisibility(View.INVISIBLE);
        }
        else
        {
            m_TreeViewList.parseAttributes(R.styleable.TreeViewList, getResources().getDrawable(R.drawable.category_minus),
                                                                      getResources().getDrawable(R.drawable.category_add),
                                                                      2, 4, 3, 5, 0, 1 );
            m_TreeViewList.setAdapter(m_Adapter);
            m_TreeViewList.setCollapsible(true);
        }

        registerForContextMenu(m_TreeViewList);

        TextView m_TextView = (TextView)findViewById(R.id.MetadataFilename); // add text
        m_TextView.setText(m_sFilename);

        m_EvidenceCheckBox = (CheckBox)findViewById(R.id.MetadataEvidenceCheckBox);


        m_Location = (TextView)findViewById(R.id.MetadataLocation);
        m_Suburb = (AutoCompleteTextView)findViewById(R.id.MetadataSuburb);
        m_Description = (TextView) findViewById(R.id.MetadataDescription);
        m_Tags = (TextView) findViewById(R.id.MetadataTags);

        // Fields are filled only when stored metadata exists; a nonzero evidence value checks the
        // box.
        if(metadata != null) {
            m_Location.setText(metadata.location);
            m_Suburb.setText(metadata.suburb);
            m_Description.setText(metadata.description);
            m_Tags.setText(metadata.tags);
            m_EvidenceCheckBox.setChecked(metadata.evidence != 0);
        }

        // Each line of the raw post code resource becomes one suburb suggestion.
        ArrayAdapter<String> suburbAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_dropdown_item_1line, readPostCodeFile());
        m_Suburb.setAdapter(suburbAdapter);

        m_ApplyButton = (Button)findViewById(R.id.MetadataApplyButton);
        m_CancelButton = (Button)findViewById(R.id.MetadataCancelButton);
        m_ApplyButton.setOnClickListener(this);
        m_CancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.MetadataApplyButton: {
                // Saving runs synchronously before the log task starts, so the metadata is stored
                // even if the log call fails.
                saveMetadata();
                MetadataEdit.FileCoCLoggingTask job = new MetadataEdit.FileCoCLoggingTask();
                job.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }
            case R.id.MetadataCancelButton:{
                //Cancel metadata data changes
                finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds a new DBMetadata from the form and stores it under the start time key that onCreate
     * used to load.
     */
    private void saveMetadata()
    {
        //Save metadata here
        DBMetadata metadata = new DBMetadata();
        metadata.evidence = m_EvidenceCheckBox.isChecked() ? 1 : 0;
        metadata.location = m_Location.getText().toString();
        metadata.suburb = m_Suburb.getText().toString();
        metadata.tags = m_Tags.getText().toString();
        metadata.description = m_Description.getText().toString();
        // Only the first selected category is kept; an empty selection stores -1.
        if(m_SelectedSet.size() > 0) {
            m_CategoryIdx = m_SelectedSet.get(0).getNodeId();
        }
        else
        {
            m_CategoryIdx = -1;
        }
        metadata.categoriesId = m_CategoryIdx;

        MetadataManager manager = MetadataManager.getInstance();
        manager.addMetadata(m_sStartTime, metadata);
    }

    /**
     * The activity closes once the log call returns, whatever its result.
     */
    private class FileCoCLoggingTask extends AsyncTaskSafe<Void, Void, Boolean> {

        @Override
        protected void onPostExecuteSafe(Boolean result) {
            finish();
        }

        @Override
        protected Boolean doInBackgroundSafe(Void... params)
        {
            Boolean result = false;

            // Any exception from the call is printed and reported as false.
            try {
                if(m_bUseWebAPI) {
                    // Logs against the MAC id and start time with the current time formatted by
                    // g_DateFormater, on a pool thread off the UI thread.
                    result = WebAPI.getInstance().UpdateCOCActionLog(m_sMacId, m_sStartTime, 10, "", MviewConstant.g_DateFormater.format(new Date()));
                } else {
                    result = WebService.getInstance().UpdateCOCActionLog(m_sMacId, m_sStartTime, 10, "", MviewConstant.g_DateFormater.format(new Date()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Returns the lines read before any error, possibly none; the reader is closed in finally.
     */
    private List<String> readPostCodeFile()
    {
        ArrayList<String> array = new ArrayList<String>();

        try
        {
            BufferedReader csv = null;
            try {
                csv = new BufferedReader(new InputStreamReader(
                        this.getResources().openRawResource(R.raw.australian_post_codes)));

                String data = "";
                while ((data = csv.readLine()) != null) {
                    array.add(data);
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            } finally {
                if (csv != null) {
                    try {
                        csv.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Throwable ex) {

        }
        return array;
    }

    /**
     * Errors building or starting the picker are swallowed, so nothing happens if it cannot open.
     */
    public void onSelectLocation(View view) {
        final PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

        try
        {
            startActivityForResult(builder.build(this), PLACE_PICKER_REQUEST);

        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful place picker result is handled; cancelling leaves the location as it
        // was.
        if (requestCode == PLACE_PICKER_REQUEST && resultCode == Activity.RESULT_OK) {
            final Place place = PlacePicker.getPlace(data, this);
            // Fall back to coordinates when the place has no address
            if (place.getAddress().length() != 0)
            {
                m_Location.setText(place.getAddress());
            }
            else {
                // e.g. latitude -33.8 and longitude 151.2 give "-33.8,151.2".
                String sLatLong = place.getLatLng().latitude + "," + place.getLatLng().longitude;
                m_Location.setText(sLatLong);
            }

            // The toast shows the place name, which may differ from the address or coordinates
            // written to the field.
            String toastMsg = String.format("Place: %s", place.getName());
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
        }
    }
}
