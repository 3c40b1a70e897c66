/*
 * A list screen for picking a folder: it starts at the path in the "CustomTargetFolder" intent
 * extra, or at rootPath if that path is not a directory, and lists that folder's entries. Tapping
 * a readable folder lists it, and targetFolder and the header text then follow it. The accept,
 * root and SD card buttons get this activity through their listeners, so they can read
 * targetFolder and sdCardPath.
 */
package com.ixnenix.addwatermark.free;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DialogBrowse extends ListActivity {

	/**
	 * Folder currently listed, shown with a trailing slash in targetPathView.
	 */
	public String targetFolder;
	public int sdCardCount;
	public String sdCardPath;
	private String rootPath = "/";

	TextView targetPathView;

	/**
	 * Parallel lists: a label in displayNames sits at the same position as its path in filePaths,
	 * which lets onListItemClick turn a row position back into a path.
	 */
	private List displayNames = null;
	private List filePaths = null;


	public DialogBrowse() {
		super();
	}

	/**
	 * Rebuilds both lists for dirPath and sets a fresh adapter. Except at rootPath, row 0 is "[ ..
	 * ]" for the parent, so "/sdcard/DCIM" gets "/sdcard" first. Entries keep the order listFiles
	 * returns, and folders show as "[ name/ ]". If listFiles returns null, the loop throws and the
	 * catch leaves only the parent row.
	 */
	final void listFolder(String dirPath) {
		displayNames = new ArrayList();
		filePaths = new ArrayList();

		File f = new File(dirPath);
		File[] files = f.listFiles();

		// add parent directory
		if (!dirPath.equals(rootPath)) {
			displayNames.add("[ .. ]                ");
			filePaths.add(f.getParent());
		}

		// add other entries
		try {
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			filePaths.add(file.getPath());

			if (file.isDirectory())
				displayNames.add("   [ " + file.getName() + "/ ]");
			else
				displayNames.add("   " + file.getName());		
		}
		} catch (Exception e) {
		}
		
		// print to list
		setListAdapter( new ArrayAdapter<String>(this, R.layout.dialog_browse_row, displayNames));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// no status bar
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// no title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_browse);
		Intent intent = getIntent();

		try {
			targetFolder = intent.getStringExtra("CustomTargetFolder");
		} catch (Exception e) {
		}

		if (!(new File(targetFolder)).isDirectory()) {
			Toast toast = Toast.makeText(this, String.format(getString(R.string.dialog_browse_warning_custom_folder_not_found), targetFolder), Toast.LENGTH_LONG);
			// Centers the toast, shifted by half of its default offsets.
			toast.setGravity(Gravity.CENTER,	toast.getXOffset() / 2, -toast.getYOffset() / 2);
			toast.show(); 
			
			// Falls back to the root so the listing below still has a folder to show.
			targetFolder = rootPath;
		}

		targetPathView = (TextView) this.findViewById(R.id.dialog_browse_tv_targetpath);
		targetPathView.setText(targetFolder + "/");

		ImageButton acceptButton = (ImageButton) findViewById(R.id.ib_accept);
		acceptButton.setOnClickListener(new AcceptClickListener(this));

		// Root and SDCARD path shortcuts
		try { // Just preventing any crash
			// Only entries from index 1 on are checked, and the loop stops at the first non-null
			// one, so sdCardCount ends as 0 or 1. If the lookup throws, it stays 0 and the
			// shortcut button is hidden.
			sdCardCount = 0;
			sdCardPath = "";
			File[] externalStorageRoots = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
			for (int i = 1; i < externalStorageRoots.length; i++) {
				if (externalStorageRoots[i] != null) {
					sdCardCount++;
					sdCardPath = externalStorageRoots[i].getAbsolutePath(); 
					break;
				}
			}
		} catch (Exception ee) {
		}

		ImageButton rootButton = (ImageButton) findViewById(R.id.ib_root);
		rootButton.setOnClickListener(new RootClickListener(this));

		ImageButton sdcardButton = (ImageButton) findViewById(R.id.ib_sdcard);
		sdcardButton.setOnClickListener(new SdCardClickListener(this));
		// Without a secondary storage root the SD card shortcut is hidden.
		if (sdCardCount <= 0)
			sdcardButton.setVisibility(View.GONE);

		listFolder(targetFolder);
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only folders react, and a tap on a file does nothing. An unreadable folder brings up an
		// error dialog, and the current listing stays as it was.
		File f = new File((String) filePaths.get(position));
		if (f.isDirectory()) {
			if (f.canRead()) {
				listFolder((String) filePaths.get(position));
				targetFolder = f.getPath();
				targetPathView.setText(targetFolder + "/");
			} else {
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_action_warning)
				.setTitle(getString(R.string.error))
				.setMessage(getString(R.string.error_folder_not_read))
				.setPositiveButton("OK", new BrowseErrorOkListener(this))
				.show();
			}
			return;
		}
	}

}
