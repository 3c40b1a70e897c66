/*
 * Handles taps on history rows: the tapped position is stored as the activity's selectedIndex, and
 * only a non-empty slot opens the list's context menu, falling back to the missing-image dialog if
 * that call throws.
 */
package com.ixnenix.addwatermark.free;

import android.view.View;
import android.widget.AdapterView;

final class HistoryItemClickListener implements AdapterView.OnItemClickListener
{
	final OptionsHistory history;

	HistoryItemClickListener (OptionsHistory observedActivity)
	{
		history = observedActivity;
	}


	@Override
	public void onItemClick (AdapterView parent, View view, int position, long id)
	{
		history.selectedIndex = position;
		if (!"".equals(history.historyFileNames[history.selectedIndex]))
		{
			try
			{
				history.historyList.showContextMenu();
			}
			catch (Exception ex)
			{
				history.showMissingImageDialog();
			}
		}
	}
}
