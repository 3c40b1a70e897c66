package com.ixnenix.addwatermark;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;

import com.ixnenix.addwatermark.free.R;

/**
 * Tab host for four child activities. The tab indices follow addTab order (0 general, 1 text, 2
 * image, 3 history), and both selectTab and the "tabIndex" extra depend on that order.
 */
public class Options extends TabActivity {
	
	private TabHost tabHost;
	
	// Used by OptionsGeneral to switch tabs
	public final void selectTab(int tabID) {
		tabHost.setCurrentTab(tabID);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.options);
        // The icon can only be set after the content view exists.
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_titlebar);

        // Pass on select tab from caller
        int tabToSelect = this.getIntent().getIntExtra("tabIndex",0);

        // Create tabs
        Resources res = getResources(); // Resource object to get Drawables
        tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch the General activity for the tab (to be reused)
        intent = new Intent().setClass(this, OptionsGeneral.class);
        
        // Initialize a TabSpec for general tab
        spec = tabHost.newTabSpec("general").setIndicator(getString(R.string.tab_general_title),res.getDrawable(R.drawable.ic_tab_general)).setContent(intent);
        tabHost.addTab(spec);

        // Do the same for the text settings tab
        intent = new Intent().setClass(this, OptionsText.class);
        spec = tabHost.newTabSpec("text").setIndicator(getString(R.string.tab_text_title),res.getDrawable(R.drawable.ic_tab_text)).setContent(intent);
        tabHost.addTab(spec);

        // ... and for the image settings tab
        intent = new Intent().setClass(this, OptionsImage.class);
        spec = tabHost.newTabSpec("image").setIndicator(getString(R.string.tab_image_title),res.getDrawable(R.drawable.ic_tab_image)).setContent(intent);
        tabHost.addTab(spec);

        // ... and also for the edit history tab
        intent = new Intent().setClass(this, OptionsHistory.class);
        spec = tabHost.newTabSpec("history").setIndicator(getString(R.string.tab_history_title),res.getDrawable(R.drawable.ic_tab_history)).setContent(intent);
        tabHost.addTab(spec);
  
        // Select the tab requested by calling activity
        tabHost.setCurrentTab(tabToSelect);
        
       }

	@Override
	protected void onPause() {
		super.onPause();
		
	}


}
