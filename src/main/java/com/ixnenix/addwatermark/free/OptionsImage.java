/*
 * Lets the user choose an image watermark (a picked document, one of thirteen built-in stickers,
 * or a recent entry) and shows a scaled, optionally flipped preview of it. onCreate loads stored
 * settings from the default shared preferences, sizes a preview box from the screen, binds views
 * and listeners, then calls updateWatermarkPreview. Each selection path also calls
 * updateWatermarkPreview after setting the working fileName and fileUri. The preferences are the
 * shared state: onPause writes the working selection back through saveSettings, and onResume
 * reloads it through loadSettings. A sticker is stored as a name made of "000" followed by its
 * index, which getStickerResourceId maps back to a drawable.
 */
package com.ixnenix.addwatermark.free;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * The activity holds two copies of the selection: the stored watermark* fields, mirrored in
 * preferences, and the working fileName and fileUri that the preview reads. saveSettings copies
 * the working pair into the stored one.
 */
@SuppressLint("NewApi")
public class OptionsImage extends AppCompatActivity {

	/**
	 * Preview box in pixels, set in onCreate from the screen size and 0 until then. It bounds the
	 * preview decode and the size of the sticker thumbnails.
	 */
	private int maxBitmapHeight = 0;
	private int maxBitmapWidth = 0;
	/**
	 * Screen size read from the default display; it stays 0 if that read throws.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Loaded from preferences; it only chooses which error message appears when a picked image
	 * reports no size.
	 */
	public boolean userHasGrantedWritePermission;

	// Handles the image picked by the user as new watermark
	ActivityResultLauncher<Intent> imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
		// The launcher is registered as a field initializer so it exists before the activity
		// starts. A picked Uri becomes both the stored and the working selection, the flips are
		// reset and the preview is redrawn; any exception is swallowed.
		if (result.getResultCode() == RESULT_OK) {
			Intent data = result.getData();
			if (data != null) {
                Uri imageUri = data.getData();
                if (imageUri != null) {
                    try {
                        watermarkFileUri = imageUri;
                        String fileName = getFileNameFromUri(imageUri);

                        watermarkFileName = fileName;
                        fileUri = this.watermarkFileUri;
                        this.fileName = fileName;

                        // A newly picked image starts unflipped.
                        flipVertical = flipHorizontal = false;
                        updateWatermarkPreview();

                    } catch (Exception ex) {
                    }

                }
			}
		}
	});

	CheckBox flipHorizontalCheckBox;
	CheckBox flipVerticalCheckBox;
    private RadioButton textRadio;
    private RadioButton imageRadio;

    private TextView fileNameView;
    private ImageButton browseButton;
    private ImageView imageView;
    private LinearLayout trialWarningLayout;
    private ImageButton aboutButton;
    Button recentWatermarksButton;
    private Button predefinedWatermarksButton;
    public int watermarkType;
    public String watermarkFileName;
    private Uri watermarkFileUri;
    /**
     * These are boxed Booleans, so they are null until loadSettings runs, and unboxing them before
     * then throws.
     */
    public Boolean flipHorizontal;
    public Boolean flipVertical;
    /**
     * Stored layout values. In this class only loadSettings, saveSettings and a chosen recent
     * entry change them, through the same preference keys or the semicolon settings string.
     */
    public int watermarkTransparency;
    public int watermarkRotation;
    public int watermarkRelativeSize;
    public int watermarkAlignment;
    public float watermarkMargin;
    public float watermarkXPos;
    public float watermarkYPos;
    /**
     * onCreate fills thirteen of the twenty slots. The numeric part of a sticker name indexes both
     * this array and stickerNames.
     */
    public int[] stickerResourceIds = new int[20];
    public String[] stickerNames = new String[20];
    /**
     * The three recent arrays and the Uri list share one index per entry. loadSettings keeps the
     * Uri list at one element per name slot so the indices stay aligned.
     */
    public String[] recentFileNames = new String[20];
    public ArrayList recentFileUris = new ArrayList(20);
    public String[] recentSettings = new String[20];
    /**
     * Working selection read by updateWatermarkPreview. It can differ from watermarkFileName and
     * watermarkFileUri until saveSettings copies it over.
     */
    String fileName;
    Uri fileUri;

    /**
     * Modal alert titled with the app name. The OK button has no listener, so it only dismisses.
     */
    public final void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}

    /**
     * Shows the thirteen sticker thumbnails and lets the user pick one. A pick sets the working
     * name to the sticker name and clears fileUri, so updateWatermarkPreview takes its sticker
     * branch.
     */
    public final void showStickerDialog() {
		final Dialog dialog = new Dialog(this, R.style.number_dialog);

		dialog.setContentView(R.layout.dialog_stickers);
		dialog.setTitle(R.string.tab_image_btn_predefined_watermarks);

		dialog.setCancelable(true);

		// Each thumbnail is requested as a square as wide as the preview box. centerInside keeps
		// the aspect ratio within that square, so in a 1080-pixel box a 2:1 sticker fits as
		// 1080x540.
		int selectedImageSize = maxBitmapWidth;

		// Sticker 0
		ImageView stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_0);
		// Picasso loads and resizes in the background and sets the thumbnail when the image is
		// ready.
		RequestCreator request = Picasso.with(imageView.getContext()).load(stickerResourceIds[0]);
		request.resize(selectedImageSize, selectedImageSize);
		request.centerInside();
		request.into(stickerThumb);
		// Sticker 1
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_1);
		request = Picasso.with(imageView.getContext()).load(stickerResourceIds[1]);
		request.resize(selectedImageSize, selectedImageSize);
		request.centerInside();
		request.into(stickerThumb);
		// Sticker 2
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_2);
		request = Picasso.with(imageView.getContext()).load(stickerResourceIds[2]);
		request.resize(selectedImageSize, selectedImageSize);
		request.centerInside();
		request.into(stickerThumb);
		// Sticker 3
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_3);
		request = Picasso.with(imageView.getContext()).load(stickerResourceIds[3]);
		request.resize(selectedImageSize, selectedImageSize);
		request.centerInside();
		request.into(stickerThumb);
		// Sticker 4
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_4);
		request = Picasso.with(imageView.getContext()).load(stickerResourceIds[4]);
		request.resize(selectedImageSize, selectedImageSize);
		request.centerInside();
		request.into(stickerThumb);
		// Sticker 5
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_5);
		request = Picasso.with(imageView.getContext()).load(stickerResourceIds[5]);
		request.resize(selectedImageSize, selectedImageSize);
		request.centerInside();
		request.into(stickerThumb);
		// Sticker 6
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_6);
		request = Picasso.with(imageView.getContext()).load(stickerResourceIds[6]);
		request.resize(selectedImageSize, selectedImageSize);
		request.centerInside();
		request.into(stickerThumb);
		// Sticker 7
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_7);
		request = Picasso.with(imageView.getContext()).load(stickerResourceIds[7]);
		request.resize(selectedImageSize, selectedImageSize);
		request.centerInside();
		request.into(stickerThumb);
		// Sticker 8
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_8);
		request = Picasso.with(imageView.getContext()).load(stickerResourceIds[8]);
		request.resize(selectedImageSize, selectedImageSize);
		request.centerInside();
		request.into(stickerThumb);
		// Sticker 9
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_9);
		request = Picasso.with(imageView.getContext()).load(stickerResourceIds[9]);
		request.resize(selectedImageSize, selectedImageSize);
		request.centerInside();
		request.into(stickerThumb);
		// Sticker 10
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_10);
		request = Picasso.with(imageView.getContext()).load(stickerResourceIds[10]);
		request.resize(selectedImageSize, selectedImageSize);
		request.centerInside();
		request.into(stickerThumb);
		// Sticker 11
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_11);
		request = Picasso.with(imageView.getContext()).load(stickerResourceIds[11]);
		request.resize(selectedImageSize, selectedImageSize);
		request.centerInside();
		request.into(stickerThumb);
		// Sticker 12
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_12);
		request = Picasso.with(imageView.getContext()).load(stickerResourceIds[12]);
		request.resize(selectedImageSize, selectedImageSize);
		request.centerInside();
		request.into(stickerThumb);

		// Select sticker 0
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_0);
		// Each handler checks the image radio and stores the sticker name, such as 0000 for
		// sticker 0 or 00012 for sticker 12. It then drops the Uri and the flips, redraws the
		// preview and closes the dialog.
		stickerThumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageRadio.setChecked(true);
				fileName = "000" + String.valueOf(0);
				fileUri = null;
				flipHorizontal = false;
				flipVertical = false;

				updateWatermarkPreview();

				dialog.dismiss();
			}
		});
		// Select sticker 1
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_1);
		stickerThumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageRadio.setChecked(true);
				fileName = "000" + String.valueOf(1);
				fileUri = null;
				flipHorizontal = false;
				flipVertical = false;

				updateWatermarkPreview();

				dialog.dismiss();
			}
		});
		// Select sticker 2
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_2);
		stickerThumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageRadio.setChecked(true);
				fileName = "000" + String.valueOf(2);
				fileUri = null;
				flipHorizontal = false;
				flipVertical = false;

				updateWatermarkPreview();

				dialog.dismiss();
			}
		});
		// Select sticker 3
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_3);
		stickerThumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageRadio.setChecked(true);
				fileName = "000" + String.valueOf(3);
				fileUri = null;
				flipHorizontal = false;
				flipVertical = false;

				updateWatermarkPreview();

				dialog.dismiss();
			}
		});
		// Select sticker 4
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_4);
		stickerThumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageRadio.setChecked(true);
				fileName = "000" + String.valueOf(4);
				fileUri = null;
				flipHorizontal = false;
				flipVertical = false;

				updateWatermarkPreview();

				dialog.dismiss();
			}
		});
		// Select sticker 5
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_5);
		stickerThumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageRadio.setChecked(true);
				fileName = "000" + String.valueOf(5);
				fileUri = null;
				flipHorizontal = false;
				flipVertical = false;

				updateWatermarkPreview();

				dialog.dismiss();
			}
		});
		// Select sticker 6
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_6);
		stickerThumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageRadio.setChecked(true);
				fileName = "000" + String.valueOf(6);
				fileUri = null;
				flipHorizontal = false;
				flipVertical = false;

				updateWatermarkPreview();

				dialog.dismiss();
			}
		});
		// Select sticker 7
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_7);
		stickerThumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageRadio.setChecked(true);
				fileName = "000" + String.valueOf(7);
				fileUri = null;
				flipHorizontal = false;
				flipVertical = false;

				updateWatermarkPreview();

				dialog.dismiss();
			}
		});
		// Select sticker 8
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_8);
		stickerThumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageRadio.setChecked(true);
				fileName = "000" + String.valueOf(8);
				fileUri = null;
				flipHorizontal = false;
				flipVertical = false;

				updateWatermarkPreview();

				dialog.dismiss();
			}
		});
		// Select sticker 9
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_9);
		stickerThumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageRadio.setChecked(true);
				fileName = "000" + String.valueOf(9);
				fileUri = null;
				flipHorizontal = false;
				flipVertical = false;

				updateWatermarkPreview();

				dialog.dismiss();
			}
		});
		// Select sticker 10
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_10);
		stickerThumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageRadio.setChecked(true);
				fileName = "000" + String.valueOf(10);
				fileUri = null;
				flipHorizontal = false;
				flipVertical = false;

				updateWatermarkPreview();

				dialog.dismiss();
			}
		});
		// Select sticker 11
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_11);
		stickerThumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageRadio.setChecked(true);
				fileName = "000" + String.valueOf(11);
				fileUri = null;
				flipHorizontal = false;
				flipVertical = false;

				updateWatermarkPreview();

				dialog.dismiss();
			}
		});
		// Select sticker 12
		stickerThumb = (ImageView) dialog.findViewById(R.id.iv_sticker_12);
		stickerThumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageRadio.setChecked(true);
				fileName = "000" + String.valueOf(12);
				fileUri = null;
				flipHorizontal = false;
				flipVertical = false;

				updateWatermarkPreview();

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Selects the image type for the sticker whose name the caller put in fileName, with no file
	 * Uri and no flips, as the sticker dialog does.
	 */
	public final void setImageFromStickers() {
		imageRadio.setChecked(true);
		fileUri = null;
		flipHorizontal = false;
		flipVertical = false;
	}

	/**
	 * Decodes a content Uri in two passes. A bounds-only pass reads the size, then the pixel
	 * decode uses an inSampleSize taken from the larger of the two rounded-up ratios. For
	 * 4000x3000 into 1080x810, both ratios are ceil(3.7) = 4, so the decode is subsampled by 4.
	 * Returns null if the stream cannot be opened or decoding fails, because every exception is
	 * swallowed.
	 */
	public final Bitmap decodeSampledBitmap(Uri uri, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			InputStream inputStream = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			// Calculate inSampleSize
			int heightRatio = (int) Math.ceil(options.outHeight / (float) reqHeight);
			int widthRatio = (int) Math.ceil(options.outWidth / (float) reqWidth);

			// When both ratios are 1 or less, the image already fits and is decoded at full size.
			if (heightRatio > 1 || widthRatio > 1)
			{
				// The larger ratio wins so that both sides fit. An image 1000 wide and 3000 tall
				// into 1080x810 gives heightRatio 4 and widthRatio 1, so inSampleSize is 4.
				if (heightRatio > widthRatio)
				{
					options.inSampleSize = heightRatio;
				} else {
					options.inSampleSize = widthRatio;
				}
			}

			options.inJustDecodeBounds = false;
			// The bounds pass consumed the first stream, so a fresh one is opened for the pixel
			// decode.
			inputStream = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
		}
		catch (Exception e)
		{
		}

		return bitmap;
	}

	/**
	 * Returns a mirrored copy for direction 1 or 2 and the input bitmap itself for any other
	 * value. The size never changes: 200x100 stays 200x100.
	 */
	public final Bitmap flipBitmap(Bitmap bitmap, int direction)
	{
		Matrix m = new Matrix();
		if (direction == 1)
		{
			// Vertical flip
			m.preScale(1, -1);
		}
		else if (direction == 2)
		{
			// Horizontal flip
			m.preScale(-1, 1);
		}
		else
		{
			return bitmap;
		}
		// Drawing through the negative scale mirrors the whole bitmap, with filtering on for the
		// transform.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/**
	 * For content Uris, prefers the display name from the content provider. Otherwise, or when the
	 * query gives no row, it keeps the part of the path after the last slash:
	 * /storage/pics/logo.png gives logo.png, and a path with no slash is returned whole.
	 */
	public final String getFileNameFromUri(Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					int nameIndex = cursor.getColumnIndex("_display_name");
					cursor.getColumnIndex("_size");
					result = cursor.getString(nameIndex);
				}
			} finally {
				cursor.close();
			}
		}
		// Fall back to the last path segment
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	/**
	 * The order of steps matters. Window flags come before setContentView. Settings load before
	 * the checkboxes read the flip values. The sticker table and the views must be ready before
	 * updateWatermarkPreview, which reads both.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before the content view is set, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {
			Display display = getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();  // deprecated
			screenHeight = display.getHeight();  // deprecated
		} catch (Exception ex) {
		}

		try {
			// The preview box is half the screen each way, but uses the full width on a portrait
			// screen. A 1080x1920 screen gives a 1080x960 box; a 1920x1080 screen gives 960x540.
			maxBitmapHeight = (int) Math.round(this.screenHeight * 0.5);
			maxBitmapWidth = (int) Math.round(this.screenWidth * 0.5);
			if (screenWidth < screenHeight) {
				maxBitmapWidth = screenWidth;
			}
		} catch (Exception ex) {
		}

		// Fills the stored fields, including the flip values used further down.
		loadSettings();

		setContentView(R.layout.tab_image);

		// Index i here must match stickerNames[i] and the name 000i that the sticker dialog
		// builds.
		stickerResourceIds[0] = R.drawable.sample_watermark_800px;
		stickerResourceIds[1] = R.drawable.sample_watermark_mail;
		stickerResourceIds[2] = R.drawable.sample_watermark_protected;
		stickerResourceIds[3] = R.drawable.sample_watermark_flowers;
		stickerResourceIds[4] = R.drawable.sample_watermark_giftbox;
		stickerResourceIds[5] = R.drawable.sample_watermark_glasses;
		stickerResourceIds[6] = R.drawable.sample_watermark_mustache;
		stickerResourceIds[7] = R.drawable.sample_watermark_merrychristmas;
		stickerResourceIds[8] = R.drawable.sample_watermark_happynewyear;
		stickerResourceIds[9] = R.drawable.sample_watermark_christmashat;
		stickerResourceIds[10] = R.drawable.sample_watermark_specialoffer;
		stickerResourceIds[11] = R.drawable.sample_watermark_sale;
		stickerResourceIds[12] = R.drawable.sample_watermark_topsecret;

		stickerNames[0] = "Sticker: Add Watermark";
		stickerNames[1] = "Sticker: Mail stamp";
		stickerNames[2] = "Sticker: Protected";
		stickerNames[3] = "Sticker: Flowers";
		stickerNames[4] = "Sticker: Gift box";
		stickerNames[5] = "Sticker: Glasses";
		stickerNames[6] = "Sticker: Mustache";
		stickerNames[7] = "Sticker: Merry Christmas";
		stickerNames[8] = "Sticker: Happy new year";
		stickerNames[9] = "Sticker: Christmas hat";
		stickerNames[10] = "Sticker: Special offer";
		stickerNames[11] = "Sticker: Sale";
		stickerNames[12] = "Sticker: Top secret";


		textRadio = (RadioButton) findViewById(R.id.tab_general_rb_text);
		imageRadio = (RadioButton) findViewById(R.id.tab_general_rb_image);
		fileNameView = (TextView) findViewById(R.id.tab_image_tv_filename);
		browseButton = (ImageButton) findViewById(R.id.tab_image_ib_browse);
		imageView = (ImageView) findViewById(R.id.tab_image_iv_image);
		trialWarningLayout = (LinearLayout) findViewById(R.id.tab_image_trial_warning);
		aboutButton = (ImageButton) findViewById(R.id.tab_general_ib_about);
		flipHorizontalCheckBox = (CheckBox) findViewById(R.id.tab_image_cb_flip_horizontal);
		flipVerticalCheckBox = (CheckBox) findViewById(R.id.tab_image_cb_flip_vertical);
		recentWatermarksButton = (Button) findViewById(R.id.tab_image_btn_recent_watermarks);
		predefinedWatermarksButton = (Button) findViewById(R.id.tab_image_btn_predefined_watermarks);

		// The trial warning is always shown, and the browse button starts disabled here.
		trialWarningLayout.setVisibility(View.VISIBLE);
		browseButton.setEnabled(false);

		// The working selection starts as the stored one before the first preview.
		fileName = watermarkFileName;
		fileUri = watermarkFileUri;
		updateWatermarkPreview();

        // Each listener receives this activity and an integer code, and the code is the only thing
        // that tells the listeners apart.
        textRadio.setOnClickListener(new ImageOptionsClickListener(this,1));
        imageRadio.setOnClickListener(new ImageOptionsClickListener(this,2));

        browseButton.setOnClickListener(new ImageOptionsClickListener(this,3));

        trialWarningLayout.setOnClickListener(new ImageOptionsClickListener(this,4));

		aboutButton.setOnClickListener(new ImageOptionsClickListener(this,5));

		// The checkboxes show the loaded flips. loadSettings must have run first, or unboxing a
		// null Boolean throws.
		flipHorizontalCheckBox.setChecked(flipHorizontal);
		flipVerticalCheckBox.setChecked(flipVertical);

		flipHorizontalCheckBox.setOnClickListener(new ImageOptionsClickListener(this,6));
		flipVerticalCheckBox.setOnClickListener(new ImageOptionsClickListener(this,7));

		recentWatermarksButton.setOnClickListener(new ImageOptionsClickListener(this,8));
		predefinedWatermarksButton.setOnClickListener(new ImageOptionsClickListener(this,9));

		// The recent list is this button's context menu; long-press is then turned off on both
		// buttons.
		registerForContextMenu(recentWatermarksButton);
		recentWatermarksButton.setLongClickable(false);
		predefinedWatermarksButton.setLongClickable(false);

        final ImageButton acceptButton = (ImageButton) findViewById(R.id.ib_accept);
        acceptButton.setOnClickListener(new ImageOptionsClickListener(this, 0));

	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(v.getId() == R.id.tab_image_btn_recent_watermarks) {

			menu.setHeaderTitle(getString(R.string.tab_image_recent_watermarks_contextmenu_title));

			int noOfRecents = recentFileNames.length;
			if(recentFileNames.length > 2) {
				noOfRecents = 2;
			}
			for(int i=0; i<noOfRecents; i++) {
				if(!"".equals(recentFileNames[i])) {
					int stickerId = getStickerResourceId(recentFileNames[i]);
					try {
						String menuName;
						if(stickerId == -1) {
							recentFileNames[i].lastIndexOf("/");
							menuName = recentFileNames[i];
						} else {
							int stickerIndex = Integer.parseInt(recentFileNames[i]);
							menuName = stickerNames[stickerIndex];
						}
						menu.add(0, i, 0, menuName);
					} catch (Exception e) {
					}
				}
			}

		}
	}

	// context menu
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		// Restores the chosen recent slot, using the item id as the slot index set in
		// onCreateContextMenu.
		if(item.getGroupId() == 0) {
			watermarkFileName = recentFileNames[item.getItemId()];
			if(item.getGroupId()<recentFileUris.size())
			{
				watermarkFileUri = (Uri)recentFileUris.get(item.getItemId());
			}

			// Load settings
			String loadSettings = recentSettings[item.getItemId()];
			// An empty or absent settings string leaves every layout value unchanged.
			if (loadSettings != null && loadSettings.length() > 0) {
				// The field order is
				// transparency;relativeSize;rotation;alignment;margin;xPos;yPos;flipH;flipV.
				// Missing trailing fields keep their current values, so 40;60;15 sets only the
				// first three. A field that fails to parse stops the rest, and the fields before
				// it stay applied.
				String loadSettingsArray[] = loadSettings.split(";");
				try {
					if (loadSettingsArray.length > 0) {
						watermarkTransparency = Integer.valueOf(loadSettingsArray[0]);
					}
					if (loadSettingsArray.length > 1) {
						watermarkRelativeSize = Integer.valueOf(loadSettingsArray[1]);
					}
					if (loadSettingsArray.length > 2) {
						watermarkRotation = Integer.valueOf(loadSettingsArray[2]);
					}
					if (loadSettingsArray.length > 3) {
						watermarkAlignment = Integer.valueOf(loadSettingsArray[3]);
					}
					if (loadSettingsArray.length > 4) {
						// A comma decimal separator is accepted, so 3,5 reads as 3.5.
						watermarkMargin = Float.parseFloat(loadSettingsArray[4].replace(',', '.'));
					}
					if (loadSettingsArray.length > 5) {
						watermarkXPos = Float.parseFloat(loadSettingsArray[5].replace(',', '.'));
					}
					if (loadSettingsArray.length > 6) {
						watermarkYPos = Float.parseFloat(loadSettingsArray[6].replace(',', '.'));
					}
					if (loadSettingsArray.length > 7) {
						// Boolean.valueOf gives true only for the word true in any letter case;
						// anything else gives false.
						flipHorizontal = Boolean.valueOf(loadSettingsArray[7]);
					}
					if (loadSettingsArray.length > 8) {
						flipVertical = Boolean.valueOf(loadSettingsArray[8]);
					}
				} catch (Exception ex) {
				}
			}


			// The restored entry becomes the working selection, and the checkboxes follow the
			// restored flips before the redraw.
			fileName = watermarkFileName;
			fileUri = watermarkFileUri;
            flipHorizontalCheckBox.setChecked(flipHorizontal);
            flipVerticalCheckBox.setChecked(flipVertical);
			updateWatermarkPreview();
		}

		return true;
	}

	/**
	 * Inflates the settings menu whose items onOptionsItemSelected handles.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_settings, menu);
		return true;
	}

	/**
	 * Back finishes this activity and about opens DialogAbout. Every item is reported as handled,
	 * including one with no action here.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_back) {
			finish();
		} else if (itemId == R.id.menu_about) {
			startActivity(new Intent(this, DialogAbout.class));
		}
		return true;
	}

	/**
	 * Writes the working selection to preferences whenever the activity pauses, so the next
	 * onResume reloads the same choice.
	 */
	@Override
	protected final void onPause() {
		super.onPause();
		saveSettings();
	}

	/**
	 * Reloads the stored settings and sets the type radios from them. Type 1 checks the text radio
	 * and type 2 the image radio; any other value leaves both unchecked.
	 */
	@Override
	protected final void onResume() {
		super.onResume();

		loadSettings();

        textRadio.setChecked((watermarkType==1 ? true : false));
        imageRadio.setChecked((watermarkType==2 ? true : false));
	}

	// Sticker names are "000" followed by the index into stickerResourceIds
	public final int getStickerResourceId(String resourceName) {
		int result = -1;

		if(resourceName.length()>3 && resourceName.length()<=6 && resourceName.indexOf("000")==0) {
			int stickerIndex = 0;
			try {
				stickerIndex = Integer.parseInt(resourceName);
			} catch (NumberFormatException nfe)
			{}
			result = stickerResourceIds[stickerIndex];
		}
		return result;
	}

	/**
	 * Redraws the preview for the working selection. It decides whether fileUri is a document Uri,
	 * then reads the original size from the file, the sticker or the default watermark, and fits
	 * that size into the preview box. It decodes and flips the image and labels it with the name
	 * and original size. A sticker name takes the sticker branch whatever fileUri holds.
	 */
	public final void updateWatermarkPreview() {
        getContentResolver();
        boolean hasValidUri = false;
        if (fileUri != null) {
            try {
                // getDocumentId throws for a Uri that is not a document Uri, such as the empty Uri
                // that loadSettings gives when nothing was stored. That leaves hasValidUri false,
                // so the default watermark is used.
                String docId = DocumentsContract.getDocumentId(fileUri);
                hasValidUri = docId != null;
            } catch (Exception e) {
                hasValidUri = false;
            }
        }
        // Tries to keep read access across restarts. For a null or non-persistable Uri the calls
        // throw, and the exception is ignored.
        try {
            // Must set permission
            grantUriPermission(getPackageName(), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            getContentResolver().takePersistableUriPermission(fileUri, takeFlags);
        } catch (Exception e) {
        }

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // bmOptions starts as bounds-only, so the decodes below fill outWidth and outHeight
        // without allocating pixels.
        int stickerId = getStickerResourceId(fileName);

        int originalWidth = 0;
        int originalHeight = 0;
        boolean readFileSize = false;
        try {
            if (stickerId == -1) {
                if (hasValidUri) {
                    InputStream fileInputStream = getContentResolver().openInputStream(fileUri);
                    BitmapFactory.decodeStream(fileInputStream, null, bmOptions);
                    fileInputStream.close();
                    originalWidth = bmOptions.outWidth;
                    originalHeight = bmOptions.outHeight;

                    // Sometimes no exception is thrown but width/height are 0
                    if (originalWidth > 0 && originalHeight > 0) {
                        readFileSize = true;
                    } else {
						// The message depends on the stored permission flag: without it, the user
						// is told that access was not granted.
						showErrorDialog(!userHasGrantedWritePermission ? getString(R.string.access_not_granted) : getString(R.string.error_loading_watermark_image));
                    }
                }
                // Covers a Uri that is not a document and a file that reported no size; in both
                // cases the size comes from the default watermark drawable.
                if (!hasValidUri || !readFileSize) {
                    // Use the size of the default watermark
                    BitmapFactory.decodeResource(getResources(), R.drawable.sample_watermark_800px, bmOptions);
                    originalWidth = bmOptions.outWidth;
                    originalHeight = bmOptions.outHeight;
                }
            } else {
                BitmapFactory.decodeResource(getResources(), stickerId, bmOptions);
                originalWidth = bmOptions.outWidth;
                originalHeight = bmOptions.outHeight;
            }
        } catch (Exception ex) {
			// After a failure here the sizes stay 0, so the fitting below keeps 0x0 and the label
			// shows 0x0.
			Log.e("____DEBUG", "Determine original logo size: " + ex.toString());
        }

        // Fit the preview size into the maximum bitmap size
        int scaledWidth;
        int scaledHeight;
        // An image wider than the box takes the box width and keeps its aspect ratio. For example,
        // 2000x500 in a 1080x960 box gives 1080x270. Smaller images keep their own size.
        if (originalWidth > maxBitmapWidth) {
            scaledHeight = originalHeight * maxBitmapWidth / originalWidth;
            scaledWidth = maxBitmapWidth;
        } else {
            scaledWidth = originalWidth;
            scaledHeight = originalHeight;
        }
        // Neither side of the target may exceed the box: a target too tall shrinks to the box
        // height with its aspect ratio. The target only limits the decode in decodeSampledBitmap.
        if (scaledHeight > maxBitmapHeight) {
            // A 1000x1500 image in a 1080x960 box passes the width step unchanged; this step gives
            // 1000*960/1500 = 640, so the target is 640x960.
            scaledWidth = scaledWidth * maxBitmapHeight / scaledHeight;
            scaledHeight = maxBitmapHeight;
        }

        if (hasValidUri) {
            // For document images where width times height times 2 is at least 16384, a
            // power-of-two sample size is derived. With an 3000-pixel height against an 810 target
            // the ratio is 3, log2 of 3 floors to 1, and the sample size is 2.
            if (bmOptions.outWidth * bmOptions.outHeight * 2 >= 16384) {
                // Power of two sample size based on the dimension that differs most
                int ratio;
                if (Math.abs(bmOptions.outHeight - scaledHeight) >= Math.abs(bmOptions.outWidth - scaledWidth)) {
                    ratio = bmOptions.outHeight / scaledHeight;
                } else {
                    ratio = bmOptions.outWidth / scaledWidth;
                }
                bmOptions.inSampleSize = (int) Math.pow(2d, Math.floor(Math.log((float) ratio) / Math.log(2d)));
            }
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;

        try {
            if (stickerId == -1) {
                Bitmap bitmap;

                // Only a document whose size was read is decoded from its Uri. The label shows the
                // original size, not the decoded one.
                if (hasValidUri && readFileSize) {
                    bitmap = decodeSampledBitmap(fileUri, scaledWidth, scaledHeight);

                    Bitmap flippedBitmap = null;
                    // Mirrors horizontally first, then vertically; both together turn the image by
                    // half a turn.
                    if(flipHorizontal) {
                        flippedBitmap = flipBitmap(bitmap, 2);
                        bitmap = flippedBitmap != null ? flippedBitmap : bitmap;
                    }
                    if(flipVertical) {
                        flippedBitmap = flipBitmap(bitmap, 1);
                        bitmap = flippedBitmap != null ? flippedBitmap : bitmap;
                    }

                    imageView.setImageBitmap(bitmap);

                    imageView.setAdjustViewBounds(true);

                    fileNameView.setText(fileName + " (" + originalWidth + "x" + originalHeight + ")");
                } else {
                    // Default watermark
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sample_watermark_800px);
                    Bitmap flippedBitmap = null;
                    if(flipHorizontal) {
                        flippedBitmap = flipBitmap(bitmap, 2);
                        bitmap = flippedBitmap != null ? flippedBitmap : bitmap;
                    }
                    if(flipVertical) {
                        flippedBitmap = flipBitmap(bitmap, 1);
                        bitmap = flippedBitmap != null ? flippedBitmap : bitmap;
                    }
                    imageView.setImageBitmap(bitmap);

                    fileNameView.setText(getString(R.drawable.sample_watermark_800px) + " (" + originalWidth + "x" + originalHeight + ")");

                }

            } else {
                // Stickers are decoded from the resource without a sample size, then flipped the
                // same way.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), stickerId);
                Bitmap flippedBitmap = null;
                if(flipHorizontal) {
                    flippedBitmap = flipBitmap(bitmap, 2);
                    bitmap = flippedBitmap != null ? flippedBitmap : bitmap;
                }
                if(flipVertical) {
                    flippedBitmap = flipBitmap(bitmap, 1);
                    bitmap = flippedBitmap != null ? flippedBitmap : bitmap;
                }
                imageView.setImageBitmap(bitmap);

                fileNameView.setText(getString(stickerId) + " (" + originalWidth + "x" + originalHeight + ")");
            }
        } catch (Exception ex) {
            // Any failure while decoding, flipping or labelling shows a centered long toast
            // instead.
            Toast toast = Toast.makeText(this, getString(R.string.error_loading_watermark_image), Toast.LENGTH_LONG);
            // The toast is centered, and its default offsets are halved, with the vertical one
            // also negated.
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, -toast.getYOffset() / 2);
            toast.show();
		}

	}

	/**
	 * Reads each stored setting, with a default for any missing key. Any failure stops the
	 * remaining reads silently and leaves the fields not yet read at their previous values.
	 */
	public final void loadSettings() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			watermarkType = prefs.getInt("WatermarkType", 1);

			try {
				// A missing key gives an empty Uri rather than null, which updateWatermarkPreview
				// later treats as not a document.
				watermarkFileUri = Uri.parse(prefs.getString("WatermarkFileUri", ""));
			} catch (Exception ex) {
				watermarkFileUri = null;
			}
			watermarkFileName = prefs.getString("WatermarkFileName", "");

			int applicationBuild = prefs.getInt("ApplicationBuild", -1);
			boolean use32bitsForBitmaps = prefs.getBoolean("Use32BitsForBitmaps", true);

			int lastGoodImageWidth = prefs.getInt("LastGoodImageWidth", 0);
			int lastGoodImageHeight = prefs.getInt("LastGoodImageHeight", 0);
			int lastBadImageWidth = prefs.getInt("LastBadImageWidth", 0);
			int lastBadImageHeight = prefs.getInt("LastBadImageHeight", 0);

			watermarkTransparency = prefs.getInt("WatermarkTransparency", 50);
			watermarkRotation = prefs.getInt("WatermarkRotation", 0);
			watermarkRelativeSize = prefs.getInt("WatermarkRelativeSize", 50);
			watermarkAlignment = prefs.getInt("WatermarkAlignment", -1);
			watermarkMargin = prefs.getFloat("WatermarkMargin", (float) 3.0);
			watermarkXPos = prefs.getFloat("WatermarkXPos", (float) 50.0);
			watermarkYPos = prefs.getFloat("WatermarkYPos", (float) 50.0);

            flipHorizontal = prefs.getBoolean("ImageWatermarkFlipHorizontal", false);
            flipVertical = prefs.getBoolean("ImageWatermarkFlipVertical", false);

			// Clearing first keeps exactly one Uri per slot, twenty in all, so
			// recentFileUris.get(i) matches recentFileNames[i]. A Uri that fails to parse still
			// takes its slot, as null.
			recentFileUris.clear();
			for (int fileNumber = 0; fileNumber < recentFileNames.length; fileNumber++) {
				// Keys carry the slot number in brackets, formatted with Locale.US digits as in
				// WatermarkImageFileNameRecent[3], the same way saveSettings writes them.
				recentFileNames[fileNumber] = prefs.getString(String.format(Locale.US, "WatermarkImageFileNameRecent[%d]", fileNumber), "");
				try {
					recentFileUris.add(Uri.parse(prefs.getString(
							String.format(Locale.US, "WatermarkImageFileUriRecent[%d]", fileNumber), "")));
				} catch (Exception ex) {
					recentFileUris.add(null);
				}
				recentSettings[fileNumber] = prefs.getString(
						String.format(Locale.US, "WatermarkImageSettingsRecent[%d]", fileNumber), "");
			}

			userHasGrantedWritePermission = prefs.getBoolean("UserHasGrantedWritePermissionApi23", false);
		} catch (Exception ex) {
		}
	}

	/**
	 * Copies the working selection into the stored fields, then writes every setting to the
	 * default preferences. commit writes synchronously.
	 */
	public final void saveSettings() {
		try {
            watermarkFileName = fileName;
            watermarkFileUri = fileUri;
            // A sticker checks the image radio without a click, so the type follows the radio.
            if (imageRadio.isChecked()) watermarkType = 2;
        }catch (Exception ex) {}
		try {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

			editor.putInt("WatermarkType", watermarkType);
			try {
				// A null Uri throws on toString and is stored as an empty string, which
				// loadSettings reads back as an empty Uri.
				editor.putString("WatermarkFileUri", watermarkFileUri.toString());
			} catch (Exception ex) {
				editor.putString("WatermarkFileUri", "");
			}
			editor.putString("WatermarkFileName", watermarkFileName);

            editor.putBoolean("ImageWatermarkFlipHorizontal", flipHorizontal);
            editor.putBoolean("ImageWatermarkFlipVertical", flipVertical);

			editor.putInt("WatermarkTransparency", watermarkTransparency);
			editor.putInt("WatermarkRotation", watermarkRotation);
			editor.putInt("WatermarkRelativeSize", watermarkRelativeSize);
			editor.putInt("WatermarkAlignment", watermarkAlignment);
			editor.putFloat("WatermarkMargin", watermarkMargin);
			editor.putFloat("WatermarkXPos", watermarkXPos);
			editor.putFloat("WatermarkYPos", watermarkYPos);

			// Writes each recent slot under the indexed keys that loadSettings reads; a missing or
			// null Uri is stored as an empty string.
			for (int fileNumber = 0; fileNumber < recentFileNames.length; fileNumber++) {
				editor.putString(String.format(Locale.US, "WatermarkImageFileNameRecent[%d]", fileNumber), recentFileNames[fileNumber]);
				try {
					editor.putString(
							String.format(Locale.US, "WatermarkImageFileUriRecent[%d]", fileNumber), ((Uri) recentFileUris.get(fileNumber)).toString());
				} catch(Exception ex) {
					editor.putString(
							String.format(Locale.US, "WatermarkImageFileUriRecent[%d]", fileNumber), "");
				}
				editor.putString(String.format(Locale.US, "WatermarkImageSettingsRecent[%d]", fileNumber), recentSettings[fileNumber]);
			}

			editor.commit();
		} catch (Exception ex) {
		}
	}

}
