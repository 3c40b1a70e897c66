/*
 * Browses folders in a grid, listing the readable subfolders and the .jpg or .png files of one
 * folder at a time. entries and selectedFlags are parallel lists of equal length, with one false
 * flag added per entry. navigateTo rebuilds both lists, resets the select-all state and the count,
 * and on success gives the grid a fresh ThumbnailAdapter. The start folder comes from the
 * PictureBrowserLastPath preference, "/" by default, and onPause stores the current folder there
 * for the next start.
 */
package com.ixnenix.addwatermark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.ixnenix.addwatermark.free.R;

import java.io.File;
import java.util.ArrayList;

public class PictureBrowser extends Activity {
  
	File currentDir;
	private TextView pathView;
	/**
	 * Each entry pairs with the flag at the same index in selectedFlags; index 0 is the parent
	 * folder whenever one exists.
	 */
	ArrayList entries;
  ArrayList selectedFlags;
  GridView gridView;
  private Button okButton;
  Button selectAllButton;
  TextView countView;
  int columnCount;
  int thumbnailSize;
  int selectedCount;
  boolean allSelected;
  static int FLAG_MASK_LOW = 0xffff8000;
  static int COLOR_BLACK_OPAQUE = 0xff000000;

  public PictureBrowser() {
		thumbnailSize = 150;
		allSelected = false;
	}
  
  /**
   * Synchronized so that two navigations cannot interleave while both lists are cleared and
   * refilled.
   */
  private synchronized void navigateTo(File dir) {
    currentDir = dir;
    String path = "/";
    if (currentDir != null) {
    	path = currentDir.getAbsolutePath();
    }
    pathView.setText("[" + path + "]");
    countView.setText("");
    countView.setVisibility(View.INVISIBLE);
    allSelected = false;
    selectAllButton.setText(getString(R.string.dialog_browse_btn_select_all));
    entries.clear();
    selectedFlags.clear();
    // The parent is added first so it becomes the first grid cell; a root folder has no parent and
    // gets no such cell.
    if (currentDir.getParentFile() != null) {
    	entries.add(currentDir.getParentFile());
    	selectedFlags.add(false);
    }
    // A folder that gives no listing is treated as unreadable.
    File[] infiles = currentDir.listFiles();
    if (currentDir.canRead() && infiles != null) {
      for (File file : infiles) {
        if (file.isDirectory() && file.canRead()) {
          entries.add(file);
          selectedFlags.add(false);
        }
        // Lowercasing lets names such as PHOTO.JPG match; other file types and unreadable folders
        // are left out.
        String name = file.getName().toLowerCase();
        if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".png"))) {
        	entries.add(file);
        	selectedFlags.add(false);
        }
      }
        // The adapter is replaced only after a successful listing.
        if(gridView != null) {
            gridView.setAdapter(new ThumbnailAdapter(this, this));
        }
    } else {
    	new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(getString(R.string.error))
		.setMessage(getString(R.string.error_folder_not_read))
		.setPositiveButton("OK", new ErrorDialogListener(this))
		.show();
    }
  }
  
  public final void showMessage(String message) {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(getString(R.string.app_name))
		.setMessage(message)
		.setPositiveButton(R.string.ok, null)
		.show();
	}

  @Override
  public void onCreate(Bundle icicle) {
	  super.onCreate(icicle);
	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	  // Window features must be requested before setContentView, and the left icon drawable can be
	  // set only after it.
	  requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.picturebrowser);
	  setFeatureDrawableResource(
				Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_load);
	  setTitle(getString(R.string.dialog_picture_browser_title));
	  // Both lists must exist before the adapter below and navigateTo use them.
	  entries = new ArrayList();
	  selectedFlags = new ArrayList();
	   
	   gridView = (GridView) findViewById(R.id.gridview);
			gridView.setAdapter(new ThumbnailAdapter(this, this));
			okButton = (Button) findViewById(R.id.dialog_browse_btn_ok);
			okButton.setOnClickListener(new OkClickListener(this));
			selectAllButton = (Button) findViewById(R.id.dialog_browse_btn_select_all);
			if (allSelected) {
				selectAllButton.setText(getString(R.string.dialog_browse_btn_select_all));
			} else {
				selectAllButton.setText(getString(R.string.dialog_browse_btn_deselect_all));
			}
			selectAllButton.setOnClickListener(new SelectAllClickListener(this));
			pathView = (TextView) this.findViewById(R.id.dialog_browse_tv_path);
			countView = (TextView) this.findViewById(R.id.dialog_browse_tv_count);
			gridView.setOnItemClickListener(new BrowserItemClickListener(this));

        Intent intent = getIntent();
        if (intent.getData() != null) {
        	intent.getDataString();
        }
        String startDir = PreferenceManager.getDefaultSharedPreferences(this).getString("PictureBrowserLastPath", "/");
        // Opens the last saved folder, or the root folder on first run.
        navigateTo(new File(startDir));
        
	}
  
  @Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PictureBrowser.this).edit();
		// The folder is saved on every pause, so the next onCreate reopens it.
		editor.putString("PictureBrowserLastPath", currentDir.getAbsolutePath());
		editor.commit();
	}
  
}
