/*
 * Lists up to 50 previously saved images and lets the user view, reopen for editing or share one
 * through a context menu. File names and URIs sit in two parallel slots indexed 0..49. Both are
 * loaded from default shared preferences in onCreate and written back in onPause. Context-menu
 * actions and the missing-image dialog act on the entry at selectedIndex. The options menu can
 * clear the whole history, and the cleared slots are persisted on the next pause.
 */
package com.ixnenix.addwatermark.free;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

import android.preference.PreferenceManager;

public class OptionsHistory extends AppCompatActivity {
	/**
	 * Fixed at 50 slots, and its length drives the load, save and clear loops.
	 */
	public String[] historyFileNames = new String[50];
	/**
	 * Raw list of Uri kept parallel to historyFileNames; an entry is null when parsing its stored
	 * string failed.
	 */
	public ArrayList historyUris = new ArrayList(50);
	ListView historyList;
	int selectedIndex;
	Uri selectedUri;

	// History Context Menu
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Ids 0-2 are the items added in onCreateContextMenu. Failures such as no app handling the
		// view intent are swallowed, and the item still counts as handled.
		if (itemId == 0) // show
		{
			try {
				Intent showImage = new Intent();
				showImage.setAction(Intent.ACTION_VIEW);
				showImage.setDataAndType((Uri) historyUris.get(selectedIndex), "image/*");
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					showImage.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				startActivity(showImage);
			} catch (Exception ex) {
			}
			return true;
		}
		if (itemId == 1) // edit
		{
			try
			{
				Uri fileUri = (Uri) historyUris.get(selectedIndex);
				Intent editImage = new Intent(this, AddWatermarkMain.class);
				editImage.setAction(Intent.ACTION_SEND);
				editImage.setType("image/*");
				editImage.putExtra(Intent.EXTRA_STREAM, fileUri);
				editImage.putExtra("ReopenFromHistory", 22);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    editImage.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
				startActivity(editImage);
			}
			catch (Exception ex)
			{
			}
			return true;
		}
		
		if (itemId == 2) // email
		{
			try {
				Uri fileUri = (Uri) historyUris.get(selectedIndex);
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		    	sharingIntent.setType("image/*");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
		    	// Wrapped in a chooser titled with select_share_client, so the user picks the
		    	// receiving app.
		    	startActivity(Intent.createChooser(sharingIntent, getString(R.string.select_share_client)));
			} catch (Exception ex)
			{
			}
			return true;
		}
		
		// Asks for confirmation first; the yes button hands off to ConfirmDialogListener with code
		// 2 and this activity.
		if (itemId == 3) { //delete
			try {
				new AlertDialog.Builder(this)
		    		.setIcon(R.drawable.ic_action_warning)
		    		.setTitle(R.string.delete_image)
		    		.setMessage(R.string.really_delete)
		    		.setNegativeButton(R.string.no, null)
		    		.setPositiveButton(R.string.yes, new ConfirmDialogListener(2, this))
		    		.show();
	    	}
		    catch(Exception ex)
		    { }
		}
		// Ids that match no branch are also reported as handled.
		return true;
	}
	
	/** Called when the activity is first created. */
	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags and the no-title feature are set before setContentView, which
        // requestWindowFeature requires.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Restore preferences
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // Cleared first so the list gets exactly one entry per slot, which keeps its indexes
            // aligned with historyFileNames.
            historyUris.clear();
            for (int i=0; i < historyFileNames.length;i++) {
                // Keys are formatted with Locale.US so the digits stay ASCII on any device locale;
                // a missing key yields an empty string.
                historyFileNames[i] = settings.getString(String.format(Locale.US, "HistoryFileName%d", i), "");
                try {
                    // If parsing throws, null is added instead, so each slot still gets one list
                    // entry.
                    historyUris.add(Uri.parse(settings.getString(String.format(Locale.US,  "HistoryFileUris[%d]", i), "")));
                } catch (Exception ex) {
                    historyUris.add(null);
                }
            }
        } catch( Exception ex) { }

        setContentView(R.layout.tab_history);

        historyList = (ListView)findViewById(R.id.history_list);

        HistoryAdapter historyAdapter = new HistoryAdapter(this, this);
        historyList.setAdapter(historyAdapter);
        historyList.setLongClickable(false);
        historyList.setOnItemClickListener(new HistoryItemClickListener(this));

		registerForContextMenu(historyList);
		// registerForContextMenu makes the view long-clickable, so long-click is turned off again
		// after it.
		historyList.setLongClickable(false);
    }

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.tab_history_contextmenu_title));
		menu.add(0, 0, 0, getString(R.string.tab_history_contextmenu_show));
		menu.add(0, 1, 0, getString(R.string.tab_history_contextmenu_open));
		menu.add(0, 2, 0, getString(R.string.tab_history_contextmenu_email));
	}

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_tab_history, menu);
        return true;
    }

	@Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Blanks every name and empties the URI list, then binds a fresh adapter so the list
        // redraws. On the next pause, get(i) on the empty list throws, so empty strings are stored
        // for every URI key.
        if (itemId == R.id.menu_clear_history) {
            for (int i=0; i < historyFileNames.length;i++)
            {
            	historyFileNames[i] = "";
            	historyUris.clear();
            }
            try
        	{
            	// The old adapter is detached before the new one is bound.
            	historyList.setAdapter(null);
        		HistoryAdapter historyAdapter = new HistoryAdapter(this, this);
        		historyList.setAdapter(historyAdapter);
        	}
            catch (Exception ex)
            { }
            return true;
        }
        if (itemId == R.id.menu_back) {
            // finish, go to previous activity
        	finish();
        } else if (itemId == R.id.menu_about) {
        	startActivity(new Intent(this, DialogAbout.class));
        }
        return true;
    }
    
    /** When the activity is paused, save the preferences */
    @Override
    protected final void onPause() {
        super.onPause();
        try {
	        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(this).edit();
            Uri fileUri = null;
            // All 50 slots are written on every pause. A null or missing URI entry throws inside
            // the inner try and is stored as an empty string, so onCreate finds a value under
            // every key.
            for (int i=0; i < historyFileNames.length;i++) {
                settings.putString(String.format(Locale.US, "HistoryFileName%d", i), historyFileNames[i]);
                try {
                    fileUri = (Uri)historyUris.get(i);
                    settings.putString(String.format(Locale.US, "HistoryFileUris[%d]", i), fileUri.toString());
                } catch (Exception ex) {
                    settings.putString(String.format(Locale.US, "HistoryFileUris[%d]", i), "");
                }
            }
                
	        // commit writes synchronously, so the history is stored before onPause returns.
	        settings.commit();
        }
        catch (Exception ex){}
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }
    
    /**
     * Reads historyFileNames at selectedIndex, so selectedIndex must be a valid slot (0..49)
     * before this is called.
     */
    public final void showMissingImageDialog() {
        new AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_action_warning)
            .setTitle(R.string.sorry)
            .setMessage(getString(R.string.image_not_found) + ":\n" + historyFileNames[selectedIndex])
            .setPositiveButton(R.string.ok, null)
            .show();
    }
}
