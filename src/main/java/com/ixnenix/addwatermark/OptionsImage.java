/*
 * Lets the user pick a watermark image and previews it scaled into part of the screen. onCreate
 * reads the stored path from the WatermarkFileName preference into watermarkPath, copies it to
 * imagePath and draws the preview. loadPreview always works from imagePath and falls back to the
 * bundled sample watermark when no file exists there. The browse button is enabled only when
 * AddWatermarkMain.licensed is true; it leads through pickImage to onActivityResult, which
 * replaces imagePath only with a file that exists. onPause copies imagePath into watermarkPath and
 * saves it, so the last accepted choice survives a restart.
 */
package com.ixnenix.addwatermark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnenix.addwatermark.free.R;

import java.io.File;

/**
 * Performs actions for the options page.
 */
public class OptionsImage extends Activity {

	/**
	 * Last accepted watermark file path, stored under WatermarkFileName; imagePath reverts to it
	 * when a pick is rejected.
	 */
	public String watermarkPath;
	private ImageButton browseButton;
	private ImageButton aboutButton;
	private LinearLayout trialWarningLayout;
	private ImageView imageView;
	private TextView fileNameText;
	private String uriPath;
	private String pickedPath;
	/**
	 * Path of the image currently previewed; loadPreview reads it, so it must be set before each
	 * call.
	 */
	private String imagePath;

	private void loadPreview() {
		int displayWidth = 0;
		int displayHeight = 0;
		try {
			Display display = getWindowManager().getDefaultDisplay();
			displayWidth = display.getWidth();
			displayHeight = display.getHeight();
		} catch (Exception e) {
		}
		// The preview box is the full display width by half the display height, so a 480x800
		// portrait display gives 480x400; on a landscape or square display the width is halved
		// too, so 800x480 gives 400x240.
		int previewHeight = (int) Math.round(displayHeight * 0.5);
		int previewWidth = displayWidth;
		// Landscape screens only use half of the width
		if (displayWidth >= displayHeight) {
			previewWidth = (int) Math.round(displayWidth * 0.5);
		}

		File resourceFile = new File(this.imagePath);
		
		// Determine the real image size
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds=true;
		int realImageWidth;
		int realImageHeight;
		// Only the bounds are decoded here, so no pixels are loaded; without the file, the size of
		// the bundled sample is used.
		if (resourceFile.exists()) {
			BitmapFactory.decodeFile(imagePath,bmOptions);
			realImageWidth = bmOptions.outWidth;
			realImageHeight = bmOptions.outHeight;
		} else {
			BitmapFactory.decodeResource(getResources(), R.drawable.sample_watermark_600px, bmOptions);
			realImageWidth = bmOptions.outWidth;
			realImageHeight = bmOptions.outHeight;
		}

		int scaledWidth;
		int scaledHeight;
		// Fits the width first and then the height, keeping the aspect ratio with integer
		// division. For 1000x2000 in a 480x400 box, the width step gives 480x960, then 960 > 400
		// gives 200x400. An image that already fits keeps its size.
		if (realImageWidth > previewWidth) {
			scaledHeight = realImageHeight * previewWidth / realImageWidth;
			scaledWidth = previewWidth;
		} else {
			scaledHeight = realImageHeight;
			scaledWidth = realImageWidth;
		}

		if (scaledHeight > previewHeight) {
			scaledWidth = scaledWidth * previewHeight / scaledHeight;
			scaledHeight = previewHeight;
		}

		// Do not sampling when:
		// 1- Watermark resource is not a file;
		// 2- Watermark size is too small.
		if (!resourceFile.exists() || bmOptions.outWidth*bmOptions.outHeight*2 < 16384) {
			// NOP
		} else {
			//Calculate sample size
            // the general idea associated with this algorithm is that we want to sample such that we 
            // have dimensions equal to, or larger than our goal.
            int scaleInt = 0;
            int outWidth = bmOptions.outWidth;
            int outHeight = bmOptions.outHeight;
            if ((Math.abs(outHeight - scaledHeight)) < (Math.abs(outWidth - scaledWidth))) {
                scaleInt = outWidth / scaledWidth;
            } else {
               scaleInt = outHeight / scaledHeight;
            } 
            int lg2 = (int)Math.floor((Math.log(scaleInt))/(Math.log(2.0)));
            bmOptions.inSampleSize = (int) (Math.pow(2.0, lg2));
		}

		// Decode sampled image
		Bitmap image = null ;
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inJustDecodeBounds=true;
		// Any decoding or view error is swallowed, leaving the previous preview and text in place.
		try {
			if (resourceFile.exists()) {
				// Calculate sampling factor up to 1
				BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
				sampleOptions.inJustDecodeBounds=true;
				BitmapFactory.decodeFile(this.imagePath,sampleOptions);
				// The larger of the two rounded-up ratios is used so that both sides fit. For
				// 2400x1600 into 480x400, heightRatio = 4 and widthRatio = 5, so 5 is used; the decoder
				// may round it down to a power of two.
				int heightRatio = (int) Math.ceil((float) sampleOptions.outHeight / (float) scaledHeight);
				int widthRatio = (int) Math.ceil((float) sampleOptions.outWidth / (float) scaledWidth);
				// When both ratios are 1 or less, the default sample size of 1 stays and the image
				// is decoded at full size.
				if (heightRatio > 1 || widthRatio > 1) {
					if (heightRatio > widthRatio) {
						sampleOptions.inSampleSize = heightRatio;
					} else {
						sampleOptions.inSampleSize = widthRatio;
					}
				}
				// Leaving bounds-only mode makes this second decode load the pixels, shrunk by
				// inSampleSize when a ratio above 1 was set.
				sampleOptions.inJustDecodeBounds=false;
				image = BitmapFactory.decodeFile(this.imagePath,sampleOptions);
				// Set image on view
				this.imageView.setImageBitmap(image);
				// Lets the view take the bitmap's aspect ratio; the text shows the path with the
				// original, unsampled size.
				this.imageView.setAdjustViewBounds(true);
				fileNameText.setText(this.imagePath + " (" + realImageWidth + "x" + realImageHeight + ")");
			} else {
				BitmapFactory.decodeResource(getResources(), R.drawable.sample_watermark_600px, decodeOptions);
				// With no file, the bundled sample is shown as it is, and the text gives the
				// sample's own size.
				this.imageView.setImageResource(R.drawable.sample_watermark_600px);
				fileNameText.setText(getString(R.drawable.sample_watermark_600px) + " (" + realImageWidth + "x" + realImageHeight + ")");
			}
		} catch (Exception e) {
		}
	}

	public final void showAbout() {
		startActivity(new Intent(this, DialogAbout.class));
	}

	public final void pickImage() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 2 is the value onActivityResult checks, so the two must stay equal.
		startActivityForResult(Intent.createChooser(intent, getString(R.string.select_watermark_in_gallery)), 2);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and other request codes leave every path unchanged.
		if (resultCode == RESULT_OK && requestCode == 2) {
			Uri uri = data.getData(); 
			uriPath = uri.getPath();
			String[] proj = { MediaStore.Images.Media.DATA };
			// Without a cursor, a data column or a row, the raw Uri path is used as the file path.
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			String path = null;
			if (cursor != null && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0 && cursor.moveToFirst()) {
			    int column_index = cursor
			        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			    cursor.moveToFirst();
			    path = cursor.getString(column_index);
			}
			pickedPath = path;
			// The MediaStore path is preferred; the raw Uri path is used only when no row or
			// column gave one.
			if (pickedPath != null) {
				imagePath = pickedPath;
			} else {
				imagePath = uriPath;
			}
			if (imagePath == watermarkPath) {
				// nop
			} else {
				File file = new File(imagePath);
				// Only an existing file becomes the watermark. Otherwise an error dialog names the
				// path and imagePath falls back to watermarkPath, so onPause saves the last
				// accepted file, not the missing one.
				if (file.exists()) {
					watermarkPath = imagePath;
					loadPreview();
				} else {
					new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error).setMessage(getString(R.string.watermark_image_not_found) + ": '" + imagePath + "'").setPositiveButton(R.string.ok, null).show();
					imagePath = watermarkPath;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OptionsImage.this);
			// With no stored value the path is empty, no file exists for it, and loadPreview shows
			// the bundled sample.
			watermarkPath = sp.getString("WatermarkFileName", "");
		} catch (Exception e) {
		}

		// Setup GUI
		setContentView(R.layout.tab_image);
		fileNameText = (TextView) findViewById(R.id.tab_image_tv_filename);
		browseButton = (ImageButton) findViewById(R.id.tab_image_ib_browse);
		imageView = (ImageView) findViewById(R.id.tab_image_iv_image);
		trialWarningLayout = (LinearLayout) findViewById(R.id.tab_image_trial_warning);
		aboutButton = (ImageButton) findViewById(R.id.tab_general_ib_about);
		// Unlicensed users see the trial warning and cannot open the picker, so the stored or
		// sample watermark stays in use.
		if (AddWatermarkMain.licensed) {
			// Watermark feature is enabled
			trialWarningLayout.setVisibility(android.view.View.GONE);
			browseButton.setEnabled(true);
		} else {
			// Trial watermark is used.
			trialWarningLayout.setVisibility(android.view.View.VISIBLE);
			browseButton.setEnabled(false);
		}
		// loadPreview reads imagePath, so it is aligned with the stored path first.
		imagePath = watermarkPath;
		loadPreview();
		browseButton.setOnClickListener(new BrowseClickListener(this));
		aboutButton.setOnClickListener(new AboutClickListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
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
			// Copies the shown path into watermarkPath, so a file accepted in onActivityResult is
			// the one that gets stored.
			watermarkPath = imagePath;
		} catch (Exception e) {
		}
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
			SharedPreferences.Editor editor = prefs.edit(); 
			editor.putString("WatermarkFileName", watermarkPath);
			// commit() writes synchronously; a failure is swallowed and the old preference value
			// stays.
			editor.commit();
		} catch (Exception e) {
		}
	}

}
