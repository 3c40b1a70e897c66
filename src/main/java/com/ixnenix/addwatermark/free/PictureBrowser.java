/*
 * A grid picker for images. browseFolder fills two parallel lists, entries and selectedFlags, with
 * the parent folder, then readable subfolders, then .jpg, .jpeg and .png files, and sets a new
 * grid adapter over them. The adapter and listeners get this activity and work on these shared
 * lists and fields. The folder last shown is saved in default shared preferences under
 * "PictureBrowserLastPath" on pause and reopened on the next create, starting at "/" the first
 * time.
 */
package com.ixnenix.addwatermark.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PictureBrowser extends Activity {

	public int sdCardCount;
	public String sdCardPath;
	File currentFolder;

	/**
	 * Parallel lists: selectedFlags holds the selection state of the entry at the same position,
	 * so both lists are always filled together.
	 */
	ArrayList<File> entries;
	ArrayList<Boolean> selectedFlags;

	GridView gridView;
	Button selectAllButton;
	TextView pathView;
	TextView countView;

	int thumbnailSize = 150;
	boolean allSelected = false;

	private Button okButton;

	static int unsetIndex = -1;
	static int accentColor = 0xFFFF66FF;

	public PictureBrowser() {
		super();
	}

	/**
	 * Shows folder, clearing any earlier selection, and resets the path header, the hidden count
	 * and the select-all label.
	 */
	final synchronized void browseFolder(File folder) {

		currentFolder = folder;
		String folderName = "/";
		if (currentFolder != null)
			folderName = currentFolder.getAbsolutePath();

		pathView.setText("[" + folderName + "]");
		countView.setText("");
		countView.setVisibility(TextView.INVISIBLE);

		allSelected = false;
		selectAllButton.setText(getString(R.string.dialog_browse_btn_select_all));

		entries.clear();
		selectedFlags.clear();
		
		// add parent directory
		if (currentFolder.getParentFile() != null) {
			entries.add(currentFolder.getParentFile());
			selectedFlags.add(false);
		}

		// A folder that gives no listing, such as a path that now names a file, is unreadable too.
		File[] files = currentFolder.listFiles();
		if (currentFolder.canRead() && files != null) {
			try {
				// Sorting is by path name, so each group below comes out in name order.
				Arrays.sort(files);
			} catch (Exception ex) {
			}

			// folders first
			for (File file : files) {
				if (file.isDirectory() && file.canRead()) {
					entries.add(file);
					selectedFlags.add(false);
				}
			}
			// then supported images
			for (File file : files) {
				String fName = file.getName().toLowerCase();
				if (file.isFile() && (fName.endsWith(".jpg") || fName.endsWith(".jpeg") || fName.endsWith(".png"))) {
					entries.add(file);
					selectedFlags.add(false);
				}
			}

			if (gridView != null)
				gridView.setAdapter(new FileGridAdapter(this, this));
		}
		else {
			// The dialog's OK listener gets this activity to handle the unreadable folder.
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_action_warning)
			.setTitle(getString(R.string.error))
			.setMessage(getString(R.string.error_folder_not_read))
			.setPositiveButton("OK", new PictureErrorOkListener(this))
			.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// no status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// no title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.picturebrowser);


		// The lists have to exist before the first adapter is built over them.
		entries = new ArrayList<File>();
		selectedFlags = new ArrayList<Boolean>();
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new FileGridAdapter(this, this));

		okButton = (Button) findViewById(R.id.dialog_browse_btn_ok);
		okButton.setOnClickListener(new PictureOkClickListener(this));

		selectAllButton = (Button) findViewById(R.id.dialog_browse_btn_select_all);
		if (allSelected)
			selectAllButton.setText(getString(R.string.dialog_browse_btn_select_all));
		else
			selectAllButton.setText(getString(R.string.dialog_browse_btn_deselect_all));
		selectAllButton.setOnClickListener(new SelectAllClickListener(this));
		
		pathView = (TextView) this.findViewById(R.id.dialog_browse_tv_path);
		countView = (TextView) this.findViewById(R.id.dialog_browse_tv_count);


		gridView.setOnItemClickListener(new GridItemClickListener(this));	

		// Determine starting target folder
		Intent intent = getIntent();

		if (intent.getData() != null) {
			intent.getDataString();
		}

		SharedPreferences settings_file = PreferenceManager.getDefaultSharedPreferences(this);
		// A folder saved by onPause on an earlier visit, or "/" when none is stored.
		String lastPath = settings_file.getString("PictureBrowserLastPath", "/");

		// Root and SDCARD path shortcuts
		try { // Just preventing any crash
			// Only entries from index 1 on count, and the loop stops at the first non-null one, so
			// sdCardCount is 0 or 1. If the lookup throws, it stays 0 and the shortcut is
			// hidden.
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
		rootButton.setOnClickListener(new PictureRootClickListener(this));

		ImageButton sdcardButton = (ImageButton) findViewById(R.id.ib_sdcard);
		sdcardButton.setOnClickListener(new PictureSdCardClickListener(this));
		if (sdCardCount <= 0)
			sdcardButton.setVisibility(View.GONE);

		// Browsing comes last because it writes to pathView, countView, selectAllButton and the
		// lists set up above.
		File startFolder = new File(lastPath);
		browseFolder(startFolder);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences settings_file = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings_file.edit();
		// Saved here so the next onCreate reopens this same folder.
		editor.putString("PictureBrowserLastPath", currentFolder.getAbsolutePath());
		editor.commit();

	}

}
