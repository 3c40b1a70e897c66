/*
 * Builds a tabbed settings screen of four tabs, each hosting its own activity, then opens the tab
 * whose index comes in the "tabIndex" extra, defaulting to the first. When all four are added the
 * order is general, text, image, history, so index 2 opens the image tab.
 */
package com.ixnenix.addwatermark.free;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;

public class Options extends TabActivity {

	private TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// no status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// title bar icon
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.options);
		// The left icon can only be set after the feature is requested and the content view is in
		// place.
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,	R.drawable.ic_titlebar);

		// get tab number
		int defaultTabIndex = getIntent().getIntExtra("tabIndex", 0);

		// Everything.. icons, get it
		Resources res = getResources();

		tabHost = getTabHost();
		TabHost.TabSpec spec;
		Intent intent;

		// Tab for general
		try {
			intent = new Intent().setClass(this, OptionsGeneral.class);
			spec = tabHost.newTabSpec("general").setIndicator(getString(R.string.tab_general_title), res.getDrawable(R.drawable.ic_tab_general)).setContent(intent);
			tabHost.addTab(spec);
		} catch (Exception ee) {
		}

		// Tab for text watermark
		try {
			intent = new Intent().setClass(this, OptionsText.class);
			spec = tabHost.newTabSpec("text").setIndicator(getString(R.string.tab_text_title), res.getDrawable(R.drawable.ic_tab_text)).setContent(intent);
			tabHost.addTab(spec);
		} catch (Exception ee) {
		}

		// Tab for image
		try {
			intent = new Intent().setClass(this, OptionsImage.class);
			spec = tabHost.newTabSpec("image").setIndicator(getString(R.string.tab_image_title), res.getDrawable(R.drawable.ic_tab_image)).setContent(intent);
			tabHost.addTab(spec);
		} catch (Exception ee) {
		}

		// Tab for history
		try {
			intent = new Intent().setClass(this, OptionsHistory.class);
			spec = tabHost.newTabSpec("history").setIndicator(getString(R.string.tab_history_title), res.getDrawable(R.drawable.ic_tab_history)).setContent(intent);
			tabHost.addTab(spec);
		} catch (Exception ee) {
		}

		// go to tab
		tabHost.setCurrentTab(defaultTabIndex);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

}
