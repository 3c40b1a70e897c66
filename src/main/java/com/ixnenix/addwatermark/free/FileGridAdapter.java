/*
 * Feeds the picture browser's GridView from PictureBrowser's entries list and its parallel
 * selectedFlags list, both indexed by grid position. Two view types keep recycled cells apart, so
 * a TextView is only ever reused for a folder and an ImageView for a picture, which is what lets
 * getView cast convertView. Thumbnails load through Picasso, resized and centre-cropped to
 * thumbnailSize on both sides.
 */
package com.ixnenix.addwatermark.free;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Grid cells of the picture browser, one per entry: a folder shows its name, a picture a square
 * thumbnail of thumbnailSize pixels. Selected pictures are framed in the accent colour.
 */
final class FileGridAdapter extends BaseAdapter {

    final PictureBrowser browser;
    private final Context context;

    FileGridAdapter(PictureBrowser browser, Context context) {
        this.browser = browser;
        this.context = context;
    }

    @Override
    public int getCount() {
        return browser.entries.size();
    }

    @Override
    public Object getItem(int position) {
        return browser.entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a different entry once another folder is listed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * 0 for a folder cell, 1 for a picture cell. After a folder that cannot be read the lists are
     * shorter than the grid still assumes; such positions get an empty picture cell.
     */
    @Override
    public int getItemViewType(int position) {
        return position < browser.entries.size() && browser.entries.get(position).isDirectory() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        File entry = position < browser.entries.size() ? browser.entries.get(position) : null;
        int size = browser.thumbnailSize;
        View cell;
        if (getItemViewType(position) == 0) {
            TextView label = convertView != null ? (TextView) convertView : new TextView(context);
            label.setGravity(Gravity.CENTER);
            // The parent folder is listed first and shows as "..".
            label.setText(entry.equals(browser.currentFolder.getParentFile()) ? "[ .. ]" : "[ " + entry.getName() + " ]");
            cell = label;
        } else {
            ImageView thumbnail = convertView != null ? (ImageView) convertView : new ImageView(context);
            // A null entry clears the image so a recycled cell does not keep the thumbnail of an
            // earlier picture.
            if (entry != null)
                Picasso.with(context).load(entry).resize(size, size).centerCrop().into(thumbnail);
            else
                thumbnail.setImageDrawable(null);
            cell = thumbnail;
        }
        cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
        // The 6-pixel padding leaves the background colour showing as a frame around the
        // thumbnail.
        cell.setPadding(6, 6, 6, 6);
        // The entry check comes first, so selectedFlags is never read at a position past the end
        // of entries.
        cell.setBackgroundColor(entry != null && browser.selectedFlags.get(position) ? PictureBrowser.accentColor : Color.TRANSPARENT);
        return cell;
    }
}
