/*
 * Backs the General tab of Options: it loads watermark, output and folder settings from the
 * default shared preferences into public working fields, shows them in the tab's widgets, and
 * saves them back in onPause. When AddWatermarkMain.licensed is false, resizing is forced on at
 * 800 and shareMenuOption is forced to 0. In that case the resize, downsize, auto-save and
 * auto-share widgets are disabled and trial warnings are shown. Most widgets get a separate
 * listener class that is handed this activity. browseFolder starts DialogBrowse with request code
 * 4, and onActivityResult takes the chosen folder back. The downsize size, watermark type and name
 * suffix are read from the widgets only when the activity pauses.
 */
package com.ixnenix.addwatermark;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixnenix.addwatermark.free.R;

public class OptionsGeneral extends Activity {
	
	//
	// Layout items shared between functions
	//
	private RadioButton textRadio;
	private RadioButton imageRadio;
	private ImageButton editTextButton;	
	private ImageButton editImageButton;
	private SeekBar jpegSeekBar;
	CheckBox resizeCheck;
	CheckBox autoShareCheck;
	private EditText downsizeEdit;
	private ImageButton browseButton;
	private ImageButton aboutButton;
	private ImageButton aboutButton1;
	private ImageButton aboutButton2;
	private ImageButton aboutButton3;
	private EditText renameEdit;
	RadioButton defaultFolderRadio;
	RadioButton customFolderRadio;
	RadioButton bits32Radio;
	RadioButton bits24Radio;
	CheckBox exifCheck;
	CheckBox exifEnabledCheck;
	private TextView targetPathText;
	CheckBox autoSaveCheck;
	private LinearLayout resizeWarning;
	private LinearLayout autoSaveWarning;
	private LinearLayout autoShareWarning;
	TextView jpegValueText;
	
	//
	// Working variables local to this dialog 
	public boolean watermarkAsText;
	/**
	 * 1 means a text watermark and 2 an image watermark, matching the two radio buttons; 0 is only
	 * the stored default, which onCreate replaces.
	 */
	public int watermarkType; 
	public int jpegQuality;
	public boolean targetResized;
	/**
	 * The auto-share box is ticked exactly when this is 2, which is also the stored default.
	 */
	public int afterSaveOption;
	/**
	 * Target size taken from the downsize field, clamped to the range 1–9999 in onPause.
	 */
	public int downsizeTo;
	public boolean customFolderEnabled;
	public String nameAddition;
	public String customFolder;
	public boolean use32Bits;
	public boolean useExifRotation;
	public boolean exifEnabled; 
	/**
	 * Set to true in onCreate and never loaded from or saved to preferences in this class.
	 */
	public boolean saveAllowed;
	public boolean shareAllowed;
	/**
	 * Read and written back as loaded; this class never changes it.
	 */
	public String sourceFileName;
	/**
	 * The auto-save box is ticked exactly when this is 1; the value is forced to 0 when
	 * unlicensed.
	 */
	public int shareMenuOption;
	
	//
	// Seek bar listener for the JPEG quality
	//
	private SeekBar.OnSeekBarChangeListener jpegSeekListener = new OptionsGeneralSeekListener(this);  

	//
	// Helpers called from the click listeners
	//
	public final void openAbout() { 
		Intent aboutIntent = new Intent(OptionsGeneral.this, DialogAbout.class);
		startActivity(aboutIntent); 
	}
	/**
	 * Works only while this activity is hosted by Options, because getParent is cast to that
	 * class; Options passes the index straight to its TabHost.
	 */
	public final void selectTab(int tab) { 
		((Options)this.getParent()).selectTab(tab); 
	} // Go from here to Options.java to get this to work.
	
	public final void browseFolder() {
		Intent browseFolderIntent = new Intent(OptionsGeneral.this, DialogBrowse.class);
		// Hands the current folder to DialogBrowse under the key it reads; request code 4 is the
		// code onActivityResult checks.
		browseFolderIntent.putExtra("CustomTargetFolder", customFolder);
		startActivityForResult(browseFolderIntent,4);	}

	//
	// Receive extras from file browser
	//
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
    	// Only an OK result for request 4 is applied, so a cancel leaves the folder settings
    	// unchanged; a null data intent throws inside the try and is ignored.
    	if(resultCode == Activity.RESULT_OK  && requestCode == 4){
         	try {
         		// A missing flag defaults to false, which checks the default-folder radio button.
         		customFolderEnabled = data.getBooleanExtra("CustomTargetFolderIsEnabled", false);
            	customFolder = data.getStringExtra("CustomTargetFolder");
            	targetPathText.setText(customFolder + "/");
            	defaultFolderRadio.setChecked(!customFolderEnabled);
            	customFolderRadio.setChecked(customFolderEnabled);
            } catch (Exception e) {}
    	}
    }

	//
	// onCreate runs first. It creates the layout and sets up listeners.
	//
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
	    super.onCreate(savedInstanceState);
	    //
	    // Restore preferences
	    // 
	    try {
	    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    	sourceFileName = settings.getString("SourceFileName", "");
	    	watermarkAsText = settings.getBoolean("WatermarkAsText", true);
	    	watermarkType =  settings.getInt("WatermarkType", 0);
	    	// Derive the watermark type from WatermarkAsText when no type is stored
	    	if (watermarkType == 0) { 
	    		// Once onPause has written a nonzero WatermarkType, this fallback no longer runs,
	    		// since WatermarkAsText is only read here and never written.
	    		if (watermarkAsText == true) { watermarkType = 1; } else {watermarkType = 2; }
	    	}
	    	jpegQuality = settings.getInt("TargetJpegQuality", 90);
	    	targetResized = settings.getBoolean("TargetResized", false);
	    	afterSaveOption = settings.getInt("TargetAfterSaveOption", 2);
	    	downsizeTo = settings.getInt("TargetDownsizeTo", 800);
	    	exifEnabled = settings.getBoolean("TargetExifEnabled", true);
	    	customFolder = settings.getString("CustomTargetFolder", "");
	    	customFolderEnabled = settings.getBoolean("CustomTargetFolderIsEnabled", false);
	    	nameAddition = settings.getString("TargetNameAddition", "_wm");
	    	use32Bits = settings.getBoolean("Use32BitsForBitmaps", true);
	    	useExifRotation = settings.getBoolean("UseExifRotation", true);
	    	shareMenuOption = settings.getInt("ShareMenuOption", 0);
	    	// Trial limits override the stored values, and because onPause writes these fields
	    	// back, the forced values replace the stored ones on the next pause.
	    	if (AddWatermarkMain.licensed == false) { 
	    		targetResized = true;
	    		downsizeTo = 800;
	    		shareMenuOption = 0;
	    	}
	    	saveAllowed = true;
	    	shareAllowed = true;
	    } catch (Exception e) {}

	    
	    //
	    // Layout items 
	    //
	    setContentView(R.layout.tab_general);
	    textRadio = (RadioButton) findViewById(R.id.tab_general_rb_text);
	    imageRadio = (RadioButton) findViewById(R.id.tab_general_rb_image);
	    editTextButton = (ImageButton) findViewById(R.id.tab_general_ib_edittext);
	    editImageButton = (ImageButton) findViewById(R.id.tab_general_ib_editimage);
	    jpegValueText = (TextView)findViewById(R.id.tab_general_tv_jpeg_value);
	    jpegSeekBar = (SeekBar) findViewById(R.id.tab_general_sb_jpeg);
	    resizeCheck = (CheckBox) findViewById(R.id.tab_general_cb_resize);
	    autoShareCheck = (CheckBox) findViewById(R.id.tab_general_cb_autoshare);
	    downsizeEdit = (EditText) findViewById(R.id.tab_general_et_downsizeto);
	    defaultFolderRadio = (RadioButton) findViewById(R.id.tab_general_rb_default_folder);
	    customFolderRadio = (RadioButton) findViewById(R.id.tab_general_rb_custom_folder);
	    targetPathText = (TextView)findViewById(R.id.tab_general_tv_targetpath);
	    browseButton = (ImageButton) findViewById(R.id.tab_general_ib_browse);
		renameEdit = (EditText) findViewById(R.id.tab_general_et_rename);
	    bits32Radio = (RadioButton) findViewById(R.id.tab_general_rb_32bits);
	    bits24Radio = (RadioButton) findViewById(R.id.tab_general_rb_24bits);
	    autoSaveCheck = (CheckBox) findViewById(R.id.tab_general_cb_autosave);
	    resizeWarning = (LinearLayout) findViewById(R.id.tab_general_trial_warning_resize);
	    autoSaveWarning = (LinearLayout) findViewById(R.id.tab_general_trial_warning_auto_save);
	    autoShareWarning = (LinearLayout) findViewById(R.id.tab_general_trial_warning_autoshare);
	    exifCheck = (CheckBox) findViewById(R.id.tab_general_cb_exif);
	    exifEnabledCheck = (CheckBox) findViewById(R.id.tab_general_cb_exif_enabled);
	    aboutButton = (ImageButton) findViewById(R.id.tab_general_ib_about);
	    aboutButton1 = (ImageButton) findViewById(R.id.tab_general_ib_about_1);
	    aboutButton2 = (ImageButton) findViewById(R.id.tab_general_ib_about_2);
	    aboutButton3 = (ImageButton) findViewById(R.id.tab_general_ib_about_3);
	    
	    //
	    // Show trial warnings and disable licensed-only items when unlicensed
	    //
	    if (AddWatermarkMain.licensed) { 
	    	resizeWarning.setVisibility(View.GONE); 
	    	autoSaveWarning.setVisibility(View.GONE); 
	    	autoShareWarning.setVisibility(View.GONE);
	    	resizeCheck.setEnabled(true);
	    	autoShareCheck.setEnabled(true);
	    	downsizeEdit.setEnabled(true);
	    	autoSaveCheck.setEnabled(true);
	    }
	    else if (AddWatermarkMain.licensed==false) {
	    	resizeWarning.setVisibility(View.VISIBLE); 
	    	autoSaveWarning.setVisibility(View.VISIBLE);
	    	autoShareWarning.setVisibility(View.VISIBLE);
	    	resizeCheck.setEnabled(false);
	    	autoShareCheck.setEnabled(false);
	    	downsizeEdit.setEnabled(false);
	    	autoSaveCheck.setEnabled(false);
	    }
	   
	    //
	    // Set layout according to preferences
	    //
	    textRadio.setChecked(watermarkType == 1);
	    imageRadio.setChecked(watermarkType == 2);
	    jpegValueText.setText(jpegQuality + "%");
	    // The bar spans 0–70 and is offset by 30, so qualities 30–100 fit on it; the default of 90
	    // puts the thumb at 60.
	    jpegSeekBar.setMax(70);
	    jpegSeekBar.setProgress((jpegQuality -30));
	    resizeCheck.setChecked(targetResized);
	    // The box states come from integer options: afterSaveOption 2 ticks auto-share, and
	    // shareMenuOption 1 ticks auto-save.
	    autoShareCheck.setChecked(afterSaveOption == 2);
	    downsizeEdit.setText(""+downsizeTo);
	    autoSaveCheck.setChecked(shareMenuOption == 1);
	    defaultFolderRadio.setChecked(!customFolderEnabled);
	    customFolderRadio.setChecked(customFolderEnabled);
	    // With the default empty folder, the label reads just "/".
	    targetPathText.setText(customFolder + "/");
	    renameEdit.setText(nameAddition + "");
	    bits32Radio.setChecked(use32Bits);
	    bits24Radio.setChecked(!use32Bits);
	    exifCheck.setChecked(useExifRotation);
	    exifEnabledCheck.setChecked(exifEnabled);
	    
	    //
	    // Listen to changes in UI objects
	    //
		textRadio.setOnClickListener(new OptionsGeneralTextRadioListener(this));
		imageRadio.setOnClickListener(new OptionsGeneralImageRadioListener(this));
		editTextButton.setOnClickListener(new OptionsGeneralEditTextListener(this));
		editImageButton.setOnClickListener(new OptionsGeneralEditImageListener(this));
		jpegSeekBar.setOnSeekBarChangeListener(jpegSeekListener);
		resizeCheck.setOnClickListener(new OptionsGeneralResizeListener(this));
		autoShareCheck.setOnClickListener(new OptionsGeneralAutoShareListener(this));
		bits32Radio.setOnClickListener(new OptionsGeneralBits32Listener(this));
		bits24Radio.setOnClickListener(new OptionsGeneralBits24Listener(this));
		autoSaveCheck.setOnClickListener(new OptionsGeneralAutoSaveListener(this));
		defaultFolderRadio.setOnClickListener(new OptionsGeneralDefaultFolderListener(this));
		customFolderRadio.setOnClickListener(new OptionsGeneralCustomFolderListener(this));
		browseButton.setOnClickListener(new OptionsGeneralBrowseListener(this));
		targetPathText.setOnClickListener(new OptionsGeneralTargetPathListener(this));
		exifCheck.setOnClickListener(new OptionsGeneralExifListener(this));
		exifEnabledCheck.setOnClickListener(new OptionsGeneralExifEnabledListener(this));
		aboutButton.setOnClickListener(new OptionsGeneralAboutListener(this));
		aboutButton1.setOnClickListener(new OptionsGeneralAbout1Listener(this));
		aboutButton2.setOnClickListener(new OptionsGeneralAbout2Listener(this));
	    
	}	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) { 
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
		return true; 
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        // menu_about opens the same About screen as openAbout, and menu_back closes this tab's
	        // activity; every item, handled or not, returns true.
	        switch (item.getItemId()) {
            case R.id.menu_about:
                    Intent aboutIntent = new Intent(OptionsGeneral.this, DialogAbout.class);
                    startActivity(aboutIntent);
                    break;
            case R.id.menu_back:
                    finish();
                    break;
            
	        }
	        return true;
	}

	//
	// Runs on pause. Save settings to be read again after instance is terminated.
	//
	@Override
	protected void onPause() {
		
		super.onPause();
		
	    //
	    // Get values back from UI
	    //
	    try {
			// Integer.valueOf throws on empty or non-numeric text; the catch then skips the rest
			// of this block, so watermarkType and nameAddition keep their earlier values and the
			// previous downsizeTo is saved.
			downsizeTo = Integer.valueOf(downsizeEdit.getText().toString());
			// Clamps to 1–9999: "0" or "-5" becomes 1, and "12000" becomes 9999.
			if (downsizeTo <= 0) { downsizeTo = 1; }	
			if (downsizeTo > 9999) { downsizeTo = 9999; }	
			// If neither radio button is checked, the current type is kept.
			if (textRadio.isChecked() == true ) { watermarkType = 1; } else if (imageRadio.isChecked()) {watermarkType = 2; }
			nameAddition = renameEdit.getText().toString();
		} catch (Exception e) {}
	    

		//
        // Save preferences
	    //
		try {
			// The keys mirror those read in onCreate, except WatermarkAsText, which is only read;
			// saveAllowed and shareAllowed are not stored.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("SourceFileName", sourceFileName);
			editor.putInt("WatermarkType", watermarkType);
			editor.putInt("TargetJpegQuality", jpegQuality);
			editor.putBoolean("TargetResized", targetResized);
			editor.putInt("TargetAfterSaveOption", afterSaveOption);
			editor.putInt("TargetDownsizeTo", downsizeTo);
			editor.putString("CustomTargetFolder", customFolder);
			editor.putBoolean("CustomTargetFolderIsEnabled", customFolderEnabled);
			editor.putString("TargetNameAddition", nameAddition);
			editor.putBoolean("TargetExifEnabled", exifEnabled);
			editor.putBoolean("Use32BitsForBitmaps", use32Bits);
			editor.putInt("ShareMenuOption",shareMenuOption);
			editor.putBoolean("UseExifRotation", useExifRotation);
			// commit writes synchronously, so the values are stored before onPause returns.
			editor.commit();
	      } catch (Exception e) {}
	}

}
