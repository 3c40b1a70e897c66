/*
 * Feeds the history list with one row per entry of the activity's historyFileNames array,
 * including empty entries. Each row shows a 1-based number and the file name, plus a 48x48
 * thumbnail that Picasso loads from the entry of historyUris with the same index. Rows are
 * recycled through a HistoryRowHolder kept in each view's tag, and a slot whose name is empty is
 * drawn with the empty icon and label instead.
 */
package com.ixnenix.addwatermark.free;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

final class HistoryAdapter extends BaseAdapter
{
	/**
	 * Shared with the activity: row data is read from it and selectedUri is written back into it.
	 */
	final OptionsHistory history;
	private LayoutInflater inflater;
	private Context context;

	public HistoryAdapter (OptionsHistory historyActivity, Context context)
	{
		history = historyActivity;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}


	@Override
	public int getCount ()
	{
		// The count follows the array length, so empty slots still get a row.
		return history.historyFileNames.length;
	}


	@Override
	public Object getItem (int idx)
	{
		return Integer.valueOf(idx);
	}


	@Override
	public long getItemId (int idx)
	{
		return idx;
	}


	@Override
	public View getView (int idx, View convertView, ViewGroup parent)
	{
		HistoryRowHolder holder = null;
		// A new row is inflated and its child views looked up once; a recycled row reuses the
		// holder stored in its tag, so findViewById is not repeated.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.tab_history_row, null);
			holder = new HistoryRowHolder();
			holder.thumbnail = (ImageView)convertView.findViewById(R.id.history_image);
			holder.filenameLabel = (TextView)convertView.findViewById(R.id.history_filename);
			convertView.setTag(holder);
		}
		else
		holder = (HistoryRowHolder)convertView.getTag();    
		if (!"".equals(history.historyFileNames[idx]))
		{
			try
			{
				// The not-found icon is set first, so it stays if the Picasso load fails or an
				// exception ends this block early.
				holder.thumbnail.setImageResource(R.drawable.ic_history_notfound);
				// Index 0 is shown as "1. name" and index 4 as "5. name".
				holder.filenameLabel.setText(((idx + 1) + ". " + history.historyFileNames[idx]));
				// Every row drawn overwrites history.selectedUri, so after a pass it holds the URI
				// of the last row rendered.
				history.selectedUri = (Uri)history.historyUris.get(idx);
				// Load a 48x48 thumbnail of the saved image
				RequestCreator request = Picasso.with(context).load(history.selectedUri);
				// With no placeholder, the not-found icon stays until the image arrives; resize
				// followed by centerCrop fills the square without stretching.
				request.noPlaceholder();
				request.resize(48, 48);
				request.centerCrop();
				request.into(holder.thumbnail);

				holder.filenameLabel.setText(((idx + 1) + ". " + history.historyFileNames[idx]));
			}
			catch (Exception ex) {}
		}
		else
		{
			holder.thumbnail.setImageResource(R.drawable.ic_history_empty);
			holder.filenameLabel.setText((idx + 1) + ". [" + history.getString(R.string.empty)+"]");
		}
		    return convertView;
	}
}
