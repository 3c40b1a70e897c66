/*
 * Holds one history row's thumbnail and label views, kept in the row's tag.
 */
package com.ixnenix.addwatermark.free;

import android.widget.ImageView;
import android.widget.TextView;

final class HistoryRowHolder
{
    ImageView thumbnail = null;
	TextView filenameLabel = null;
}
