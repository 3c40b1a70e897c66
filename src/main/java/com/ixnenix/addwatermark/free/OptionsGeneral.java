/*
 * Runs the general settings screen: it reads stored preferences into public fields, builds the
 * tab_general layout, copies the fields into its widgets and writes the values back to the default
 * SharedPreferences when the screen pauses. Clicks, checks, seek-bar moves and text edits go to
 * separate listener objects, each built with this activity and an integer code that tells them
 * which control fired. loadSettings must fill the fields before updateViews copies them into the
 * widgets, and saveSettings reads the widgets, so it needs the views found in onCreate. Several
 * paid options are shown with trial warnings and their controls are disabled.
 */
package com.ixnenix.addwatermark.free;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * Each persisted public field is read under its own preference key in loadSettings, and every one
 * except sdCardCount and the two recent arrays is written back under the same key in saveSettings.
 */
public class OptionsGeneral extends AppCompatActivity
{
	public static final int UNSET_VALUE = 0;

	public String	sourceFileName;
	/**
	 * Stored default is 90; updateViews maps it onto a seek bar offset by 30, so useful values run
	 * from 30 to 100.
	 */
	public int		jpegQuality;
	public boolean	resizeEnabled;
	/**
	 * The auto-share box is checked only when this equals 2, which is also the stored default.
	 */
	public int		afterSaveOption;
	/**
	 * loadSettings always forces this to 1024; saveSettings takes it from the text field and
	 * clamps it to 1..9999.
	 */
	public int		downsizeTo;
	public boolean use32Bits;
	public boolean exifEnabled;
	public String	customFolder;
	public int		folderType;
	public String	nameAddition;
	/**
	 * 1 means text watermark and 2 means image watermark, matching the two radio buttons.
	 */
	public int		watermarkType;
	/**
	 * The auto-save box is checked only when this equals 1; loadSettings always resets it to 0.
	 */
	public int		shareMenuOption;
	public boolean	shareMenuConfirm;
	/**
	 * loadSettings always forces this to 1 whatever is stored, so the JPEG radio is the one
	 * checked.
	 */
	public int		targetFormat;		// auto = 0, jpeg = 1, png = 2
	public String	shareSubject;
	public boolean	useExifRotation;
	public boolean	clearCameraCacheOnExit;

	/**
	 * Ends as 0 or 1, because the scan in onCreate stops at the first secondary volume it finds.
	 */
	public int		sdCardCount;

	/**
	 * Code 0 goes with the document-creation contract and code 1 with the generic start-for-result
	 * contract, so the shared listener class can tell the two results apart.
	 */
	ActivityResultLauncher<String>	createBackupLauncher;
	ActivityResultLauncher<Intent>	openBackupLauncher;
	/**
	 * Twenty slots; onCreate fills the first ten from string resources and sets the other ten to
	 * empty strings.
	 */
	public String[]		recentTexts = new String[20];
	public String[]		recentSettings = new String[20];
	
	private RadioButton		textRadio;
	private RadioButton		imageRadio;

	TextView		jpegValueText;
	SeekBar			jpegSeekBar;
	private SeekBar.OnSeekBarChangeListener	jpegSeekBarListener;

	CheckBox 		resizeCheck;
	private EditText 		downsizeEdit;
	CheckBox 		autoShareCheck;
	CheckBox 		autoSaveCheck;
	CheckBox 		autoSaveConfirmCheck;
	
	EditText	renameEdit;
	
	RadioButton	bits32Radio;
	RadioButton	bits24Radio;

	CheckBox 		exifCheck;
	CheckBox		exifEnabledCheck;

	RadioButton	autoFormatRadio; // auto
	RadioButton	jpegFormatRadio;
	RadioButton	pngFormatRadio;
	
	private LinearLayout	resizeTrialWarning;
	private LinearLayout	autoSaveTrialWarning;
	private LinearLayout	autoShareTrialWarning;
	private LinearLayout	targetFormatTrialWarning;
	private LinearLayout	restoreSettingsTrialWarning;

	private ImageButton 	aboutButton;

	private LinearLayout	aboutLayout;
	private LinearLayout	historyLayout;

	private LinearLayout	writeAccessLayout;
	private TextView		sdCardStateText;
	private Button			enableWriteAccessButton;

	private EditText 		sharingSubjectEdit;

	private ImageButton 	aboutButton1;
	private ImageButton 	aboutButton2;
	private ImageButton 	aboutButton3;
	private ImageButton 	aboutButton4;
	private ImageButton 	aboutButton5;

	/**
	 * Result launchers must be registered before the activity reaches the started state, and
	 * registering them in the constructor meets that on every creation, including re-creation.
	 */
	public OptionsGeneral()
	{
		createBackupLauncher = registerForActivityResult(new ActivityResultContracts.CreateDocument(), new SettingsBackupListener(this, 0));
		openBackupLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new SettingsBackupListener(this, 1));
		jpegSeekBarListener = new SeekBarListener(this, 4);
	}
	
	/** Called when the activity is first created. */
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestWindowFeature throws once content has been added, so both window calls come
		// before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// set default recent texts
		recentTexts[0] = getString(R.string.recent_text_default_0);
		recentTexts[1] = getString(R.string.recent_text_default_1);
		recentTexts[2] = getString(R.string.recent_text_default_2);
		recentTexts[3] = getString(R.string.recent_text_default_3);
		recentTexts[4] = getString(R.string.recent_text_default_4);
		recentTexts[5] = getString(R.string.recent_text_default_5);
		recentTexts[6] = getString(R.string.recent_text_default_6);
		recentTexts[7] = getString(R.string.recent_text_default_7);
		recentTexts[8] = getString(R.string.recent_text_default_8);
		recentTexts[9] = getString(R.string.recent_text_default_9);
		recentTexts[10] = "";
		recentTexts[11] = "";
		recentTexts[12] = "";
		recentTexts[13] = "";
		recentTexts[14] = "";
		recentTexts[15] = "";
		recentTexts[16] = "";
		recentTexts[17] = "";
		recentTexts[18] = "";
		recentTexts[19] = "";
		
		// set default recent text settings
		recentSettings[0] = getString(R.string.recent_text_settings_default_0);
		recentSettings[1] = getString(R.string.recent_text_settings_default_1);
		recentSettings[2] = getString(R.string.recent_text_settings_default_2);
		recentSettings[3] = getString(R.string.recent_text_settings_default_3);
		recentSettings[4] = getString(R.string.recent_text_settings_default_4);
		recentSettings[5] = getString(R.string.recent_text_settings_default_5);
		recentSettings[6] = getString(R.string.recent_text_settings_default_6);
		recentSettings[7] = getString(R.string.recent_text_settings_default_7);
		recentSettings[8] = getString(R.string.recent_text_settings_default_8);
		recentSettings[9] = getString(R.string.recent_text_settings_default_9);
		recentSettings[10] = "";
		recentSettings[11] = "";
		recentSettings[12] = "";
		recentSettings[13] = "";
		recentSettings[14] = "";
		recentSettings[15] = "";
		recentSettings[16] = "";
		recentSettings[17] = "";
		recentSettings[18] = "";
		recentSettings[19] = "";

		// Runs before the layout exists because it only touches preferences and fields, never
		// views.
		loadSettings();

		setContentView(R.layout.tab_general);

		textRadio			= (RadioButton)findViewById(R.id.tab_general_rb_text);
		imageRadio			= (RadioButton)findViewById(R.id.tab_general_rb_image);
		ImageButton	editTextButton	= (ImageButton)findViewById(R.id.tab_general_ib_edittext);
		ImageButton	editImageButton	= (ImageButton)findViewById(R.id.tab_general_ib_editimage);
		jpegValueText		= (TextView)findViewById(R.id.tab_general_tv_jpeg_value);
		jpegSeekBar			= (SeekBar)findViewById(R.id.tab_general_sb_jpeg);
		resizeCheck			= (CheckBox)findViewById(R.id.tab_general_cb_resize);
		autoShareCheck		= (CheckBox)findViewById(R.id.tab_general_cb_autoshare);
		downsizeEdit		= (EditText)findViewById(R.id.tab_general_et_downsizeto);
		RadioButton	defaultFolderRadio	= (RadioButton)findViewById(R.id.tab_general_rb_default_folder);
		RadioButton	customFolderRadio	= (RadioButton)findViewById(R.id.tab_general_rb_custom_folder);
		TextView	targetPathText		= (TextView)findViewById(R.id.tab_general_tv_targetpath);

		autoFormatRadio		= (RadioButton)findViewById(R.id.tab_general_rb_target_format_auto);
		jpegFormatRadio		= (RadioButton)findViewById(R.id.tab_general_rb_target_format_jpeg);
		pngFormatRadio		= (RadioButton)findViewById(R.id.tab_general_rb_target_format_png);
		
		ImageButton	browseButton		= (ImageButton)findViewById(R.id.tab_general_ib_browse);
		renameEdit			= (EditText)findViewById(R.id.tab_general_et_rename);
		bits32Radio			= (RadioButton)findViewById(R.id.tab_general_rb_32bits);
		bits24Radio			= (RadioButton)findViewById(R.id.tab_general_rb_24bits);
		autoSaveCheck		= (CheckBox)findViewById(R.id.tab_general_cb_autosave);
		autoSaveConfirmCheck= (CheckBox)findViewById(R.id.tab_general_cb_autosave_confirm);
		
		resizeTrialWarning	= (LinearLayout)findViewById(R.id.tab_general_trial_warning_resize);
		autoSaveTrialWarning = (LinearLayout)findViewById(R.id.tab_general_trial_warning_auto_save);
		autoShareTrialWarning = (LinearLayout)findViewById(R.id.tab_general_trial_warning_autoshare);
		targetFormatTrialWarning = (LinearLayout)findViewById(R.id.tab_general_trial_warning_target_format);
		restoreSettingsTrialWarning = (LinearLayout)findViewById(R.id.tab_general_trial_warning_restore_settings);
		
		exifCheck			= (CheckBox)findViewById(R.id.tab_general_cb_exif);
		exifEnabledCheck		= (CheckBox)findViewById(R.id.tab_general_cb_exif_enabled);

		aboutButton			= (ImageButton)findViewById(R.id.tab_general_ib_about);
		aboutButton1		= (ImageButton)findViewById(R.id.tab_general_ib_about_1);
		aboutButton2		= (ImageButton)findViewById(R.id.tab_general_ib_about_2);
		aboutButton3		= (ImageButton)findViewById(R.id.tab_general_ib_about_3);
		aboutButton4		= (ImageButton)findViewById(R.id.tab_general_ib_about_4);
		aboutButton5		= (ImageButton)findViewById(R.id.tab_general_ib_about_5);

		ImageButton	historyButton		= (ImageButton)findViewById(R.id.tab_general_ib_history);
		
		writeAccessLayout	= (LinearLayout)findViewById(R.id.tab_general_write_access);
		sdCardStateText		= (TextView)findViewById(R.id.tab_general_tv_sdcard_state);
		
		enableWriteAccessButton= (Button)findViewById(R.id.tab_general_btn_enable_write_access);
		TextView	writeAccessHintText	= (TextView)findViewById(R.id.tab_general_tv_write_access_hint);
		
		sharingSubjectEdit	= (EditText)findViewById(R.id.tab_general_et_sharing_subject);
		
		historyLayout		= (LinearLayout)findViewById(R.id.tab_general_ll_history);
		aboutLayout			= (LinearLayout)findViewById(R.id.tab_general_ll_about);
		
		Button	backupButton	= (Button)findViewById(R.id.tab_general_btn_backup);
		Button	restoreButton	= (Button)findViewById(R.id.tab_general_btn_restore);

		// look for an external storage volume (entry 0 is the primary storage)
		try {
			// The library returns one directory per storage volume, and entries can be null for a
			// volume that is not mounted, so the null check decides whether a secondary volume
			// counts. Any exception leaves the count at 0.
			File[] files = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
			sdCardCount = 0;
			for(int fileNo=1; fileNo < files.length; fileNo++) {
				File file = files[fileNo];
				if(file != null) {
					sdCardCount++;
					file.getAbsolutePath();
					break;
				}
			}
		}
		catch(Exception ex)
		{
		}

		// With one volume found, the format string gets the number 1; otherwise a fixed not-found
		// message is shown instead.
		if(sdCardCount > 0)
			sdCardStateText.setText(String.format(getString(R.string.tab_general_tv_sdcard_state), sdCardCount));
		else
			sdCardStateText.setText(getString(R.string.external_sd_card_not_found));
		
		// show the trial warnings and disable the restricted options
		writeAccessLayout.setVisibility(View.GONE);
		// The warning layouts get click listeners below, so tapping a warning still reaches a
		// listener even though the option itself is disabled.
		resizeTrialWarning.setVisibility(View.VISIBLE);
		autoSaveTrialWarning.setVisibility(View.VISIBLE);
		targetFormatTrialWarning.setVisibility(View.VISIBLE);
		restoreSettingsTrialWarning.setVisibility(View.VISIBLE);
		resizeCheck.setEnabled(false);
		downsizeEdit.setEnabled(false);
		autoSaveCheck.setEnabled(false);
		autoSaveConfirmCheck.setEnabled(false);
		autoFormatRadio.setEnabled(false);
		jpegFormatRadio.setEnabled(false);
		pngFormatRadio.setEnabled(false);
		restoreButton.setEnabled(false);
			
		// Must come after loadSettings and after every findViewById above, since it reads the
		// fields and writes into these widgets.
		updateViews();
		
		// set listeners
		textRadio.setOnClickListener(new OptionsClickListener(this, 10));
		imageRadio.setOnClickListener(new OptionsClickListener(this, 21));
		editTextButton.setOnClickListener(new OptionsClickListener(this, 28));
		editImageButton.setOnClickListener(new OptionsClickListener(this, 29));
		// The rename field is watched on every text change rather than on click; code 3 identifies
		// it to the watcher.
		renameEdit.addTextChangedListener(new FieldTextWatcher(this, 3));
		jpegSeekBar.setOnSeekBarChangeListener(jpegSeekBarListener);
		resizeCheck.setOnClickListener(new OptionsCheckListener(this, 0));
		autoShareCheck.setOnClickListener(new OptionsCheckListener(this, 1));
		bits32Radio.setOnClickListener(new OptionsCheckListener(this, 2));
		bits24Radio.setOnClickListener(new OptionsCheckListener(this, 3));
		autoSaveCheck.setOnClickListener(new OptionsClickListener(this, 0));
		autoSaveConfirmCheck.setOnClickListener(new OptionsClickListener(this, 1));
		defaultFolderRadio.setOnClickListener(new OptionsClickListener(this, 2));
		customFolderRadio.setOnClickListener(new OptionsClickListener(this, 3));
		exifCheck.setOnClickListener(new OptionsClickListener(this, 4));
		exifEnabledCheck.setOnClickListener(new OptionsClickListener(this, 5));
		resizeTrialWarning.setOnClickListener(new OptionsClickListener(this, 6));
		aboutButton1.setOnClickListener(new OptionsClickListener(this, 7));
		autoSaveTrialWarning.setOnClickListener(new OptionsClickListener(this, 8));
		aboutButton2.setOnClickListener(new OptionsClickListener(this, 9));
		autoShareTrialWarning.setOnClickListener(new OptionsClickListener(this, 11));
		aboutButton3.setOnClickListener(new OptionsClickListener(this, 12));
		targetFormatTrialWarning.setOnClickListener(new OptionsClickListener(this, 13));
		aboutButton4.setOnClickListener(new OptionsClickListener(this, 14));
		restoreSettingsTrialWarning.setOnClickListener(new OptionsClickListener(this, 15));
		aboutButton5.setOnClickListener(new OptionsClickListener(this, 16));
		aboutLayout.setOnClickListener(new OptionsClickListener(this, 17));
		aboutButton.setOnClickListener(new OptionsClickListener(this, 18));
		historyLayout.setOnClickListener(new OptionsClickListener(this, 19));
		autoFormatRadio.setOnClickListener(new OptionsClickListener(this, 20));
		jpegFormatRadio.setOnClickListener(new OptionsClickListener(this, 22));
		pngFormatRadio.setOnClickListener(new OptionsClickListener(this, 23));
		enableWriteAccessButton.setOnClickListener(new OptionsClickListener(this, 24));
		backupButton.setOnClickListener(new OptionsClickListener(this, 25));
		restoreButton.setOnClickListener(new OptionsClickListener(this, 26));
		((ImageButton)findViewById(R.id.ib_accept)).setOnClickListener(new OptionsClickListener(this, 27));
	}



	/** Called to create the options menu. */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu_settings resource supplies the items handled in onOptionsItemSelected.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_settings, menu);
		return true;
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so even ids not handled here count as consumed.
		switch (item.getItemId()) {
		case R.id.menu_back:
			finish();
			break;
		case R.id.menu_about:
			openAbout();
			break;
		}
	
		return true;
	}

	
	@Override
	protected final void onPause()
	{
		// Persisting on pause means edits survive whenever the screen leaves the foreground, not
		// only when it is closed on purpose.
		super.onPause();
		saveSettings();
	}
	
	@Override
	protected final void onResume()
	{
		super.onResume();
		// Reloads every field from preferences, but only the two watermark-type radios are
		// refreshed; the other widgets keep what they already show. On first start this follows
		// onCreate, so settings load twice.
		loadSettings();
		textRadio.setChecked(watermarkType == 1);
		imageRadio.setChecked(watermarkType == 2);
	}


	// Load settings from preferences and set defaults
	public final void loadSettings()
	{
		try
		{
			// The default preference file is shared by the whole application, so these keys are
			// the same ones other screens read.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			// read parameters
			sourceFileName		= prefs.getString("SourceFileName", "");
			prefs.getBoolean("WatermarkAsText", true);
			// Defaults apply only when a key is missing. If a stored value has a different type,
			// the getter throws and the catch below leaves this field and all later ones
			// unchanged.
			watermarkType		= prefs.getInt("WatermarkType", 1);
			jpegQuality			= prefs.getInt("TargetJpegQuality", 90);
			resizeEnabled		= prefs.getBoolean("TargetResized", false);
			afterSaveOption		= prefs.getInt("TargetAfterSaveOption", 2);
			downsizeTo			= prefs.getInt("TargetDownsizeTo", 1024);
			exifEnabled			= prefs.getBoolean("TargetExifEnabled", true);
			customFolder		= prefs.getString("CustomTargetFolder", "");
			folderType			= prefs.getInt("TargetFolderType", 1);
			nameAddition		= prefs.getString("TargetNameAddition", "_wm");
			use32Bits			= prefs.getBoolean("Use32BitsForBitmaps", true);
			useExifRotation		= prefs.getBoolean("UseExifRotation", true);
			shareMenuConfirm	= prefs.getBoolean("ShareMenuConfirmOption", true);
			targetFormat		= prefs.getInt("TargetFileFormat", 0);
			shareSubject		= prefs.getString("ShareIntentSubject", getString(R.string.share_intent_subject));
			shareMenuOption 	= prefs.getInt("ShareMenuOption", 0);
			
			// These overrides ignore the stored values and pin resize on at 1024, share option 0
			// and JPEG output, the same options whose controls onCreate disables.
			resizeEnabled		= true;
			downsizeTo			= 1024;
			shareMenuOption		= 0;
			targetFormat		= 1;
			
			// Read after the overrides, so this option still comes from the stored value.
			clearCameraCacheOnExit = prefs.getBoolean("ClearCameraCacheOnExit", true);
			
			Log.i("ADD_WM.Main", "Settings loaded");
		} catch (Exception ex) {
			Log.e("ADD_WM.Main", "Load settings: " + ex.toString());
		}
	}
	
	// Save the settings to preferences
	public final void saveSettings()
	{
		try {
			// Integer.valueOf throws on an empty or non-numeric field, and then the rest of this
			// block is skipped, leaving watermarkType, nameAddition and shareSubject at their
			// previous values. Example: "0" becomes 1 and "12000" becomes 9999.
			downsizeTo = Integer.valueOf(downsizeEdit.getText().toString());
			if(downsizeTo < 1)
			{
				downsizeTo = 1;
			}
			if(downsizeTo > 9999)
			{
				downsizeTo = 9999;
			}
			
			// If neither radio is checked, the previous watermarkType is kept.
			if(textRadio.isChecked())
				watermarkType = 1;
			else if(imageRadio.isChecked())
				watermarkType = 2;
			
			nameAddition = renameEdit.getText().toString();
			shareSubject = sharingSubjectEdit.getText().toString();
		} catch (Exception ignored) { }

		
		// A separate try, so a bad value in the first block still lets everything else be written.
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("SourceFileName", sourceFileName);
			ed.putInt("WatermarkType", watermarkType);
			
			ed.putInt("TargetJpegQuality", jpegQuality);
			ed.putBoolean("TargetResized", resizeEnabled);
			ed.putInt("TargetAfterSaveOption", afterSaveOption);
			ed.putInt("TargetDownsizeTo", downsizeTo);
			ed.putString("CustomTargetFolder", customFolder);
			ed.putInt("TargetFolderType", folderType);
			ed.putString("TargetNameAddition", nameAddition);
			ed.putBoolean("TargetExifEnabled", exifEnabled);
			ed.putBoolean("Use32BitsForBitmaps", use32Bits);
			ed.putInt("ShareMenuOption", shareMenuOption);
			ed.putBoolean("UseExifRotation", useExifRotation);
			ed.putBoolean("ClearCameraCacheOnExit", clearCameraCacheOnExit);
			ed.putBoolean("ShareMenuConfirmOption", shareMenuConfirm);
			ed.putInt("TargetFileFormat", targetFormat);
			ed.putString("ShareIntentSubject", shareSubject);
			
			// commit writes synchronously and returns a success flag, which is ignored here;
			// failures only show up through the catch below.
			ed.commit();
			
			Log.i("ADD_WM.Main", "Settings saved");
		} catch (Exception ex) {
			Log.e("ADD_WM.Main", "Save settings: " + ex.toString());
		}
	}

	public final void openAbout() {
		// Opens DialogAbout as a separate activity, reached from the menu here and possibly from
		// the about listeners.
		Intent intent = new Intent(OptionsGeneral.this, DialogAbout.class);
		startActivity(intent);
	}
	
	// updates the fields with new values
	public final void updateViews()
	{
		try {
			textRadio.setChecked(watermarkType == 1);
			imageRadio.setChecked(watermarkType == 2);
			
			// The bar spans 0 to 70 and stores quality minus 30: quality 90 gives progress 60, and
			// quality 100 gives 70 at the far right.
			jpegValueText.setText(jpegQuality + "%");
			jpegSeekBar.setMax(100 - 30);
			jpegSeekBar.setProgress(jpegQuality - 30);
			
			resizeCheck.setChecked(resizeEnabled);
			// Any afterSaveOption other than 2 leaves this box unchecked.
			autoShareCheck.setChecked(afterSaveOption == 2);
			// Concatenating with an empty string turns the int into text for the field.
			downsizeEdit.setText("" + downsizeTo);
			
			autoSaveCheck.setChecked(shareMenuOption == 1);
			autoSaveConfirmCheck.setChecked(shareMenuConfirm);
			
			renameEdit.setText("" + nameAddition);
			bits32Radio.setChecked(use32Bits);
			bits24Radio.setChecked(!use32Bits);
			exifCheck.setChecked(useExifRotation);
			exifEnabledCheck.setChecked(exifEnabled);

			sharingSubjectEdit.setText("" + shareSubject);
			
			// Exactly one format radio is checked for values 0, 1 or 2; any other value leaves all
			// three unchecked.
			autoFormatRadio.setChecked(targetFormat == 0);
			jpegFormatRadio.setChecked(targetFormat == 1);
			pngFormatRadio.setChecked(targetFormat == 2);
		} catch (Exception ignored) { }
	}

}
