/*
 * Shows up to twenty saved image paths in a list and offers view, share and delete actions for one
 * of them. onCreate reads the paths from the default shared preferences keys HistoryFileName0 to
 * HistoryFileName19 into historyFiles, whose index matches the key suffix, and onPause writes all
 * twenty back. Edits made in between, such as clearing the history, are therefore saved only once
 * the activity pauses. The list adapter and the item click, delete and media scan helpers each
 * receive this activity. The context menu handlers act on historyFiles[selectedIndex], so
 * selectedIndex must name the chosen entry before a menu item runs.
 */
package com.ixnenix.addwatermark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.ixnenix.addwatermark.free.R;

import java.io.File;

public class OptionsHistory extends Activity {
	
	/**
	 * Holds twenty slots, one per preference key; once onCreate has loaded them, empty strings
	 * mark the unused slots.
	 */
	public String[] historyFiles = new String[20];
	ListView historyList;
	int selectedIndex;
	Uri selectedUri;
	MediaScannerConnection mediaScanner;
	
	public final void showMissingImageDialog() {
		// Builds the message from the entry at selectedIndex, so the index must already point at
		// the entry the user chose.
		String errorMessage = getString(R.string.image_not_found) + ":\n" + historyFiles[selectedIndex];
    	new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.sorry).setMessage(errorMessage).setPositiveButton(R.string.ok, null).show();
	}
	
	public final void refreshHistoryList() {
		try {
			// Clearing the adapter before setting a new one makes the list rebuild from the
			// current historyFiles; any failure is swallowed and the list stays as it was.
			historyList.setAdapter(null);
	        historyList.setAdapter(new HistoryAdapter(OptionsHistory.this, this));
		} catch (Exception ex) {
		}
	}
	
	public final void scanMedia() {
		try {
			// The connection is kept in mediaScanner rather than in a local, so it stays reachable
			// after connect() returns.
			mediaScanner = new MediaScannerConnection(this, new MediaScanClient(this));
	        mediaScanner.connect();
		} catch (Exception ex) {
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// The ids 0, 1 and 2 are the item ids that onCreateContextMenu gives to the view, share
		// and delete entries, in that order.
		if (aItem.getItemId() == 0) {
			try {
				Intent intent = new Intent();
	            intent.setAction(android.content.Intent.ACTION_VIEW);
	            intent.setDataAndType(Uri.fromFile(new File(historyFiles[selectedIndex])), "image/*");
	            startActivity(intent);
			} catch (Exception ex) {
    		}
		} else if (aItem.getItemId() == 1) {
			try {
				Uri shareUri = Uri.fromFile(new File(historyFiles[selectedIndex]));
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
	            // The MIME type is fixed to JPEG whatever the file's extension.
	            shareIntent.setType("image/jpeg");
	            startActivity(Intent.createChooser(shareIntent, getString(R.string.select_share_client)));
            } catch (Exception ex) {
    		}
		} else if (aItem.getItemId() == 2) {
			try {
				// Nothing is deleted here; the removal is left to DeleteConfirmListener when the
				// user presses yes.
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.delete_image).setMessage(R.string.really_delete).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DeleteConfirmListener(this)).show();
    		} catch (Exception ex) {
    		}
		}
		
		// Returns true for every item, unknown ids included, so the event always counts as
		// handled.
		return true;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// A missing key yields an empty string, so after a full load no slot is null; if a
			// read throws, the slots after it keep their earlier values.
			historyFiles[0] = sp.getString("HistoryFileName0", "");
			historyFiles[1] = sp.getString("HistoryFileName1", "");
			historyFiles[2] = sp.getString("HistoryFileName2", "");
			historyFiles[3] = sp.getString("HistoryFileName3", "");
			historyFiles[4] = sp.getString("HistoryFileName4", "");
			historyFiles[5] = sp.getString("HistoryFileName5", "");
			historyFiles[6] = sp.getString("HistoryFileName6", "");
			historyFiles[7] = sp.getString("HistoryFileName7", "");
			historyFiles[8] = sp.getString("HistoryFileName8", "");
			historyFiles[9] = sp.getString("HistoryFileName9", "");
			historyFiles[10] = sp.getString("HistoryFileName10", "");
			historyFiles[11] = sp.getString("HistoryFileName11", "");
			historyFiles[12] = sp.getString("HistoryFileName12", "");
			historyFiles[13] = sp.getString("HistoryFileName13", "");
			historyFiles[14] = sp.getString("HistoryFileName14", "");
			historyFiles[15] = sp.getString("HistoryFileName15", "");
			historyFiles[16] = sp.getString("HistoryFileName16", "");
			historyFiles[17] = sp.getString("HistoryFileName17", "");
			historyFiles[18] = sp.getString("HistoryFileName18", "");
			historyFiles[19] = sp.getString("HistoryFileName19", "");
		} catch (Exception e) {
		}
        
        setContentView(R.layout.tab_history);
   		
   		historyList = (ListView) findViewById(R.id.history_list);
        historyList.setAdapter(new HistoryAdapter(OptionsHistory.this, this));
   		historyList.setLongClickable(false);
        historyList.setOnItemClickListener(new HistoryItemClickListener(this));
        registerForContextMenu(historyList);
   		// registerForContextMenu makes the view long-clickable again, so long clicks are switched
   		// off once more after it and a long press does not open the menu.
   		historyList.setLongClickable(false);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.tab_history_contextmenu_title));
		menu.add(0, 0, 0, getString(R.string.tab_history_contextmenu_show));
		menu.add(0, 1, 0, getString(R.string.tab_history_contextmenu_email));
		menu.add(0, 2, 0, getString(R.string.tab_history_contextmenu_delete));
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_tab_history, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_clear_history:
            // Only the in-memory array is blanked; the preferences keep the old paths until
            // onPause writes these empty strings back.
            historyFiles[0] = "";
			historyFiles[1] = "";
			historyFiles[2] = "";
			historyFiles[3] = "";
			historyFiles[4] = "";
			historyFiles[5] = "";
			historyFiles[6] = "";
			historyFiles[7] = "";
			historyFiles[8] = "";
			historyFiles[9] = "";
			historyFiles[10] = "";
			historyFiles[11] = "";
			historyFiles[12] = "";
			historyFiles[13] = "";
			historyFiles[14] = "";
			historyFiles[15] = "";
			historyFiles[16] = "";
			historyFiles[17] = "";
			historyFiles[18] = "";
			historyFiles[19] = "";
			// Redraws the list so the cleared slots show at once.
			refreshHistoryList();
            break;
        case R.id.menu_back:
        	finish();
        	break;
        case R.id.menu_about:
        	startActivity(new Intent(this, DialogAbout.class));
        	break;
        }
        return true;
    }

	@Override
	protected void onPause() {
		super.onPause();
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OptionsHistory.this); 
			SharedPreferences.Editor editor = prefs.edit(); 
			editor.putString("HistoryFileName0", historyFiles[0]);
			editor.putString("HistoryFileName1", historyFiles[1]);
			editor.putString("HistoryFileName2", historyFiles[2]);
			editor.putString("HistoryFileName3", historyFiles[3]);
			editor.putString("HistoryFileName4", historyFiles[4]);
			editor.putString("HistoryFileName5", historyFiles[5]);
			editor.putString("HistoryFileName6", historyFiles[6]);
			editor.putString("HistoryFileName7", historyFiles[7]);
			editor.putString("HistoryFileName8", historyFiles[8]);
			editor.putString("HistoryFileName9", historyFiles[9]);
			editor.putString("HistoryFileName10", historyFiles[10]);
			editor.putString("HistoryFileName11", historyFiles[11]);
			editor.putString("HistoryFileName12", historyFiles[12]);
			editor.putString("HistoryFileName13", historyFiles[13]);
			editor.putString("HistoryFileName14", historyFiles[14]);
			editor.putString("HistoryFileName15", historyFiles[15]);
			editor.putString("HistoryFileName16", historyFiles[16]);
			editor.putString("HistoryFileName17", historyFiles[17]);
			editor.putString("HistoryFileName18", historyFiles[18]);
			editor.putString("HistoryFileName19", historyFiles[19]);
			// commit() writes synchronously on this thread; any error is swallowed and the stored
			// values then stay as they were.
			editor.commit();
		} catch (Exception e) {
		}
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
   
    
}
