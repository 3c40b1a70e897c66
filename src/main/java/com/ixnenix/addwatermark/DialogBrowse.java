/*
 * Lets the user pick a folder by walking the file system, starting from the folder passed in the
 * "CustomTargetFolder" extra; if that path is not a directory, it shows a toast and starts at "/"
 * instead. loadDirectory fills two parallel lists, one of shown names and one of full paths, so
 * the position of a clicked row indexes its path directly. Clicking a readable directory reloads
 * the list and updates targetFolder and the path label, while plain files are ignored and
 * unreadable folders raise an alert.
 */
package com.ixnenix.addwatermark;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnenix.addwatermark.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DialogBrowse extends ListActivity {

	private String rootPath = "/";
	/**
	 * Kept index-aligned with filePaths: entry i is the text that row i shows.
	 */
	private List displayNames = null;
	private List filePaths = null;
	private TextView targetPathView; 
	public String targetFolder;

	private void loadDirectory(String path) {
		displayNames = new ArrayList();
		filePaths = new ArrayList();
		File f = new File(path);
		File[] files = f.listFiles();
		// The ".." row is added everywhere except "/" and holds the parent path; because it comes
		// first, each listed entry i moves to row i+1.
		if(!path.equals(rootPath))
		{
			displayNames.add("[ .. ]                ");
			filePaths.add(f.getParent());
		}
		// listFiles returns null for an unreadable or non-directory path, so files.length throws;
		// the catch swallows that, leaving only the ".." row, or an empty list at the root.
		try {
				for(int i=0; i < files.length; i++) {
					File file = files[i];
					filePaths.add(file.getPath());
					if(file.isDirectory()) { displayNames.add("   [ "+file.getName() + "/ ]"); } else { displayNames.add("   "+file.getName()); }
				}
		} catch (Exception e) {};
		ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this, R.layout.dialog_browse_row, displayNames);
		setListAdapter(directoryList);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
        // Main layout
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialog_browse);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_load);
        setTitle(getString(R.string.dialog_browse_title));      
        // Take custom target folder from caller
        Intent myIntent = getIntent();
        try {
        	targetFolder = myIntent.getStringExtra("CustomTargetFolder");
        } catch (Exception e){}
        // Check if this folder still exists
        File file = new File(targetFolder);
        if (!(file.isDirectory())) { 
        	Toast toast = Toast.makeText(this, String.format(getString(R.string.dialog_browse_warning_custom_folder_not_found),targetFolder), Toast.LENGTH_LONG);
        	// Keeps half of the toast's default horizontal offset and raises it above the centre
        	// by half of its default vertical offset.
        	toast.setGravity(Gravity.CENTER,(toast.getXOffset()/2),(-toast.getYOffset()/2));
        	toast.show(); 
        	targetFolder = rootPath;
        }
        // Display target path
        targetPathView = (TextView)findViewById(R.id.dialog_browse_tv_targetpath);
    	targetPathView.setText(targetFolder + "/");
        
        // OK button listener
        findViewById(R.id.dialog_browse_btn_ok).setOnClickListener(new DialogBrowseOkListener(DialogBrowse.this));
        // Display browse list
		loadDirectory(targetFolder);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = new File((String) filePaths.get(position));
		if(file.isDirectory())
		{
			if(file.canRead())
			{
				loadDirectory((String)filePaths.get(position));
				targetFolder = file.getPath();
				targetPathView.setText(targetFolder + "/");
			} else
			{
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.error))
					.setMessage(getString(R.string.error_folder_not_read))
					.setPositiveButton("OK", 
						new DialogBrowseErrorOkListener(this)
						)
					.show();
			}
		}
	}

}
