/*
 * Edits the settings of a text watermark (the text, the font, the fill, stroke and shadow colours,
 * and the stroke and shadow sizes) and shows the result on a small preview bitmap. onCreate loads
 * every setting from the default SharedPreferences, builds the font table and wires the views to
 * listener classes that each receive this activity. onPause parses and clamps the numeric fields
 * and writes every setting back. A colour-picker dialog edits one of the three colours through the
 * shared hue, saturation, brightness and currentColor fields, which its hue bar, gradient square
 * and swatches read and redraw. Two context menus append placeholder tokens to the text or restore
 * a recently used text.
 */
package com.ixnenix.addwatermark;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnenix.addwatermark.free.R;

import java.io.File;

public class OptionsText extends Activity {

	/* UI elements */
	private ImageView previewView;
	private ImageButton strokeWidthPlusButton, strokeWidthMinusButton, shadowRadiusPlusButton, 
			shadowRadiusMinusButton, shadowOffsetXPlusButton, shadowOffsetXMinusButton, shadowOffsetYPlusButton, 
			shadowOffsetYMinusButton;
	private TextView fontColorCaption, fontColorBox, strokeColorCaption, strokeColorBox, shadowColorCaption, 
			shadowColorBox, newColorBox, colorSwatch1, colorSwatch2, colorSwatch3, colorSwatch4, colorSwatch5;
	private ImageView hueArrow, gradientView, spyglassView;
	private Button colorCodeButton;
	/**
	 * Package-private so the listener classes in this package can read the typed values and toggle
	 * the option panels.
	 */
	EditText textField, strokeWidthField, shadowRadiusField, shadowOffsetXField, shadowOffsetYField, colorCodeField;
	Button placeholderButton, recentTextsButton;
	private Spinner fontSpinner;
	CheckBox strokeCheckBox, shadowCheckBox;
	LinearLayout strokeLayout, shadowLayout;

	/* Object references */
	private Bitmap previewBitmap;
	/**
	 * Draws into previewBitmap; it stays null if the bitmap could not be created, and
	 * redrawPreview then does nothing.
	 */
	private Canvas previewCanvas;

	/* Regular variables */
	public String watermarkText;
	/**
	 * Colours are packed ARGB ints; fontIndex is a slot in typefaces and also the spinner
	 * position.
	 */
	public int watermarkColor, shadowColor, strokeColor, fontIndex;
	/**
	 * Sizes are percentages of the rendered text size; redrawPreview multiplies each by textSize /
	 * 100.
	 */
	public float shadowRadius, shadowOffsetX, shadowOffsetY, strokeWidth;
	public boolean shadowEnabled, strokeEnabled;
	/**
	 * targetColor holds the colour the picker was opened with; the cursor sizes are raw pixel
	 * values set each time the picker opens.
	 */
	private int previewWidth, previewHeight, targetColor = Color.WHITE, cursorWidth, cursorHeight;
	/**
	 * The colour being edited in the picker, which the swatches, the colour-code button and the
	 * colour-code dialog show.
	 */
	int currentColor = Color.WHITE;
	/**
	 * Hue is in degrees from 0 to 360, as Color.colorToHSV gives it; saturation and brightness run
	 * from 0 to 1. The hue bar width and the gradient side are in pixels.
	 */
	float hue, saturation, brightness, hueBarWidth, gradientSize;
	/**
	 * Pixel offsets that centre the cursor images on the hue bar and the gradient square, derived
	 * from the one-dp dimension.
	 */
	private float hueMarginLeft, gradientMarginTop, oneDp;
	/**
	 * Slots 0 to 66 hold the built-in fonts in the same order as the spinner entries. Custom fonts
	 * from external storage fill slots from 67 upward, and unfilled slots stay null.
	 */
	Typeface typefaces[] = new Typeface[87];

	/* Recent texts */
	private static final int recentTextsCount = 20;
	/**
	 * Most recent first; slot 0 is the newest and the last slot is dropped when a new text is
	 * pushed in.
	 */
	private String recentTexts[] = new String[recentTextsCount];

	/* Arrays */
	float[] hsvValues = new float[3];
	/**
	 * Separate from hsvValues, so drawing the gradient at full saturation and brightness does not
	 * overwrite the picker's working values.
	 */
	private float[] gradientHsvValues = new float[3];



	/* Update when changing the color */
	final void updateHsvFromColor(int newColor) {
		// hsvValues is scratch space shared with colorFromHsv; the copies in hue, saturation and
		// brightness are what the picker reads. For example, white gives hue 0, saturation 0 and
		// brightness 1.
		Color.colorToHSV(newColor, hsvValues);
		hue = hsvValues[0];
		saturation = hsvValues[1];
		brightness = hsvValues[2];
	}



	/* Returns the color built from the current hue, saturation and brightness */
	static int colorFromHsv(OptionsText optionsText) {
		// Copies the three fields into the shared array before converting, so whatever earlier
		// call left in hsvValues is ignored. Alpha comes out fully opaque.
		optionsText.hsvValues[0] = optionsText.hue;
		optionsText.hsvValues[1] = optionsText.saturation;
		optionsText.hsvValues[2] = optionsText.brightness;
		return Color.HSVToColor(optionsText.hsvValues);
	}



	/* Stores the typed watermark text to the list of recently-used texts, if needed */
	private void addRecentText() {
		// Compares the current watermarkText with every slot, so a text already in the list keeps
		// its position and is not added twice.
		boolean savedAlready = false;
		for (int i = 0; i < recentTexts.length; i++)
			if (recentTexts[i].equals(watermarkText)) {
				savedAlready = true;
				break;
			}
		if (savedAlready == false) {
			// Shifts each entry one slot toward the end, dropping the oldest, then puts the new
			// text at the front. With ["A","B",…,"T"] and a new text "X", the list becomes
			// ["X","A",…,"S"].
			for (int i = recentTexts.length - 1; i > 0; i--)
				recentTexts[i] = recentTexts[i - 1];
			recentTexts[0] = watermarkText;
		}
	}



	/* Update the preview image */
	public final void redrawPreview() {
		if (previewCanvas != null) {
			// Clears the whole bitmap to transparent, so text from the previous draw does not
			// remain under the new one.
			try { previewCanvas.drawColor(0, PorterDuff.Mode.CLEAR); } catch (Exception e) { }
			try {
				Paint p = new Paint();
				p.setAntiAlias(true);
				// Empty font slots fall back to the Paint's default typeface.
				if (typefaces[fontIndex] != null) p.setTypeface(typefaces[fontIndex]);
				// For the 72-pixel preview, the text size is 54 pixels.
				float textSize = previewHeight * 0.75f;
				p.setTextSize(textSize);
				Rect bounds = new Rect();
				// getTextBounds measures the glyph box of the whole string, and only its width is
				// used to centre the text.
				p.getTextBounds(watermarkText, 0, watermarkText.length(), bounds);
				int textW = bounds.width();
				// Centres the text horizontally. A text 200 pixels wide starts at (480 - 200) / 2
				// = 140. Text wider than the preview is pinned to the left edge instead of
				// starting at a negative x.
				int posX = (int) (((float) previewWidth - (float) textW) / 2.0f);
				if (posX < 0) posX = 0;
				// The baseline sits a quarter of the height above the bottom: 72 - 18 = 54.
				int posY = previewHeight - (int) (previewHeight * 0.25f);
				// Shadow values scale with the text size. The default radius of 5 gives 5 × 54 /
				// 100 = 2.7 pixels, and offsets of 3 give 1.62 pixels each way.
				if (shadowEnabled == true) 
					p.setShadowLayer(shadowRadius * textSize / 100.0f, shadowOffsetX * textSize / 100.0f, 
							shadowOffsetY * textSize / 100.0f, shadowColor);
				// The outline is drawn first, so the fill drawn afterward covers the inner half of
				// the stroke. A stroke width of 3 gives a stroke of 1.62 pixels.
				if (strokeEnabled == true) { 
					p.setStrokeWidth(strokeWidth * textSize / 100.0f); 
					p.setColor(strokeColor); 
					p.setStyle(Paint.Style.STROKE); 
					previewCanvas.drawText(watermarkText, posX, posY, p);
				}
				p.setStyle(Paint.Style.FILL); 
				p.setColor(watermarkColor);
				// When an outline was drawn, its pass already cast the shadow, so the fill pass
				// clears the shadow layer to avoid a second shadow over the outline. Without an
				// outline, the fill pass keeps the shadow.
				if (strokeEnabled == true) p.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
				previewCanvas.drawText(watermarkText, posX, posY, p);
				// The bitmap was changed in place, so the ImageView must be told to redraw.
				previewView.invalidate();
			} catch (Exception e) { }
		}
	}



	/* Show the color picker */
	public final void showColorDialog(final int colorType) {
		// Each call builds a fresh dialog and reassigns the shared picker view fields, so the
		// helper methods always act on the dialog currently open.
		final Dialog dialog = new Dialog(OptionsText.this);
		dialog.setContentView(R.layout.dialog_color);
		dialog.setTitle(R.string.dialog_color_title);
		dialog.setCancelable(true);

		ImageView hueView = (ImageView)dialog.findViewById(R.id.dialog_color_iv_hue);
		gradientView = (ImageView)dialog.findViewById(R.id.dialog_color_iv_gradient);
		colorCodeButton = (Button)dialog.findViewById(R.id.dialog_color_btn_colorcode);
		newColorBox = (TextView)dialog.findViewById(R.id.dialog_color_tv_new_box);
		hueArrow = (ImageView)dialog.findViewById(R.id.dialog_color_iv_arrow);
		spyglassView = (ImageView)dialog.findViewById(R.id.dialog_color_iv_spyglass);
		colorSwatch1 = (TextView)dialog.findViewById(R.id.dialog_color_tv_color_1);
		colorSwatch2 = (TextView)dialog.findViewById(R.id.dialog_color_tv_color_2);
		colorSwatch3 = (TextView)dialog.findViewById(R.id.dialog_color_tv_color_3);
		colorSwatch4 = (TextView)dialog.findViewById(R.id.dialog_color_tv_color_4);
		colorSwatch5 = (TextView)dialog.findViewById(R.id.dialog_color_tv_color_5);
		// These values and the dp-based sizes must be set before positionHueArrow, drawGradient
		// and positionSpyglass run, since those methods read them.
		cursorWidth = 11;
		cursorHeight = 15;
		oneDp = getResources().getDimension(R.dimen.addwatermark_onedp);
		hueBarWidth = oneDp * 256.0f;
		gradientSize = oneDp * 192.0f;
		// Shifts the cursor left by half its width (11 / 2 = 5.5 pixels) from a 10 dp inset, so
		// the arrow's centre marks the hue.
		hueMarginLeft = oneDp * 10.0f - cursorWidth / 2.0f;
		gradientMarginTop = oneDp * 10.0f - cursorHeight / 2.0f;

		// Retrieve the target color
		switch (colorType) {
		case 1:
		default:
			targetColor = watermarkColor;
			break;
		case 2:
			targetColor = strokeColor;
			break;
		case 3:
			targetColor = shadowColor;
			break;
		}
		// The picker edits a working copy, so the chosen field changes only when the OK listener
		// applies it.
		currentColor = targetColor;
		updateHsvFromColor(currentColor);
		
		// Draw the UI
		positionHueArrow();
		drawGradient();
		positionSpyglass();
		updateColorSwatches();
		// Subtraction binds tighter than &, so the alpha byte is removed before formatting. For
		// opaque white, 0xFFFFFFFF - 0xFF000000 = 0x00FFFFFF gives "#FFFFFF".
		colorCodeButton.setText(String.format("#%06X", (0xFFFFFFFF & currentColor - 0xFF000000)));
		colorCodeButton.setOnClickListener(new ColorCodeClickListener(OptionsText.this));
		
		// Assign event handlers
		hueView.setOnTouchListener(new HueTouchListener(OptionsText.this));
		gradientView.setOnTouchListener(new GradientTouchListener(OptionsText.this));
		colorSwatch1.setOnClickListener(new ColorSwatch1ClickListener(OptionsText.this));
		colorSwatch2.setOnClickListener(new ColorSwatch2ClickListener(OptionsText.this));
		colorSwatch3.setOnClickListener(new ColorSwatch3ClickListener(OptionsText.this));
		colorSwatch4.setOnClickListener(new ColorSwatch4ClickListener(OptionsText.this));
		colorSwatch5.setOnClickListener(new ColorSwatch5ClickListener(OptionsText.this));

		Button confirmButton = (Button)dialog.findViewById(R.id.dialog_color_btn_ok);
		// The listener receives colorType so it knows which colour field to apply the result to,
		// and the dialog so it can close it.
		confirmButton.setOnClickListener(new ColorDialogOkListener(OptionsText.this, colorType, dialog));
		dialog.show();
	}



	/* Update the font color view */
	public final void updateFontColorView() {
		fontColorBox.setBackgroundColor(watermarkColor);
		// Shows the colour as six hex digits without alpha, computed the same way as the picker's
		// colour-code button.
		fontColorCaption.setText(String.format("#%06X", (0xFFFFFFFF & watermarkColor - 0xFF000000)));
	}



	/* Update the stroke color view */
	public final void updateStrokeColorView() {
		strokeColorBox.setBackgroundColor(strokeColor);
		strokeColorCaption.setText(String.format("#%06X", (0xFFFFFFFF & strokeColor - 0xFF000000)));
	}



	/* Update the shadow color view */
	public final void updateShadowColorView() {
		shadowColorBox.setBackgroundColor(shadowColor);
		shadowColorCaption.setText(String.format("#%06X", (0xFFFFFFFF & shadowColor - 0xFF000000)));
	}



	/* Show the color code dialog */
	public final void showColorCodeDialog() {
		final Dialog dialog = new Dialog(OptionsText.this);
		dialog.setContentView(R.layout.dialog_colorcode);
		dialog.setTitle(R.string.dialog_colorcode_title);
		dialog.setCancelable(true);
		
		// Get the color code
		colorCodeField = (EditText)dialog.findViewById(R.id.dialog_colorcode_et_code);
		// Pre-filled without the "#" that the colour-code button shows, so the user edits only the
		// six hex digits.
		colorCodeField.setText(String.format("%06X", (0xFFFFFFFF & currentColor - 0xFF000000)));

		// Attach to the OK button click event
		Button confirmButton = (Button)dialog.findViewById(R.id.dialog_colorcode_btn_ok);
		// The listener receives this dialog; colorCodeField is the shared field it can read the
		// typed code from.
		confirmButton.setOnClickListener(new ColorCodeDialogOkListener(OptionsText.this, dialog));
		dialog.show();
	}



	/* Color and arrows position from the hue value */
	protected final void positionHueArrow() {
		try {
			// Simplifies to hueBarWidth × hue / 360. Hue 180 on a 256 dp bar gives 128 dp.
			float arrowPos = hueBarWidth - hueBarWidth * (360.0f - hue) / 360.0f;
			// Hue 360 would put the arrow past the bar's end; it is wrapped to 0, the same red as
			// hue 0.
			if (arrowPos == hueBarWidth) arrowPos = 0.0f;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)hueArrow.getLayoutParams();
			// Each layout exception is swallowed, so a picker view that is missing or has other
			// layout params leaves the arrow where it was.
			params.leftMargin = (int) (hueMarginLeft + arrowPos);
			params.topMargin = 0;
			hueArrow.setLayoutParams(params);
		} catch (Exception e) { ; }
	}



	/* New spyglass position from the saturation and brightness values */
	protected final void positionSpyglass() {
		try {
			// Saturation runs left to right and brightness from top to bottom, matching the
			// gradient drawn in drawGradient. Saturation 0.5 and brightness 1 on a 192 dp square
			// give x = 96 dp and y = 0.
			float glassPosX = gradientSize * saturation;
			float glassPosY = gradientSize * (1.0f - brightness);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)spyglassView.getLayoutParams();
			// Both the horizontal and the vertical margin use gradientMarginTop.
			params.leftMargin = (int) (gradientMarginTop + glassPosX);
			params.topMargin = (int) (gradientMarginTop + glassPosY);
			spyglassView.setLayoutParams(params);
		} catch (Exception e) { ; }
	}



	/* Update the current color display and predefined colors as per the current color */
	protected final void updateColorSwatches() {
		try {
			// Refreshes the preview box and the code button after every hue, gradient or swatch
			// change.
			newColorBox.setBackgroundColor(currentColor);
			colorCodeButton.setText(String.format("#%06X", (0xFFFFFFFF & currentColor - 0xFF000000)));

			// The cursor marker appears only on the swatch whose preset equals currentColor
			// exactly; any other colour, including one a single unit away, clears all five
			// markers.
			switch (currentColor) {
			case Color.WHITE:
				colorSwatch1.setText(getString(R.string.dialog_color_cursor)); 
				colorSwatch2.setText(""); 
				colorSwatch3.setText(""); 
				colorSwatch4.setText(""); 
				colorSwatch5.setText("");
				break;
			case 0xFFC0C0C0:
				colorSwatch1.setText(""); 
				colorSwatch2.setText(getString(R.string.dialog_color_cursor)); 
				colorSwatch3.setText(""); 
				colorSwatch4.setText(""); 
				colorSwatch5.setText("");
				break;
			case 0xFF808080:
				colorSwatch1.setText(""); 
				colorSwatch2.setText(""); 
				colorSwatch3.setText(getString(R.string.dialog_color_cursor)); 
				colorSwatch4.setText(""); 
				colorSwatch5.setText("");
				break;
			case 0xFF404040:
				colorSwatch1.setText(""); 
				colorSwatch2.setText(""); 
				colorSwatch3.setText(""); 
				colorSwatch4.setText(getString(R.string.dialog_color_cursor)); 
				colorSwatch5.setText("");
				break;
			case Color.BLACK:
				colorSwatch1.setText(""); 
				colorSwatch2.setText(""); 
				colorSwatch3.setText(""); 
				colorSwatch4.setText(""); 
				colorSwatch5.setText(getString(R.string.dialog_color_cursor));
				break;
			default:
				colorSwatch1.setText(""); 
				colorSwatch2.setText(""); 
				colorSwatch3.setText(""); 
				colorSwatch4.setText(""); 
				colorSwatch5.setText("");
				break;
			}
		} catch (Exception e) { ; }
	}



	/* Draw or redraw the gradient */
	protected final void drawGradient() {
		Paint p;
		Shader shader;
		Bitmap bitmap = null;
		Canvas canvas = null;
		LinearGradient horizontal, vertical;
		try {
			// Create the canvas bitmap to draw on
			p = new Paint();
			// A new square bitmap of gradientSize pixels is made on each call, so the hue bar can
			// redraw the square as the hue changes.
			bitmap = Bitmap.createBitmap((int) gradientSize, (int) gradientSize, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			// The corner colour is the current hue at full saturation and brightness, whatever the
			// picker's own saturation and brightness are.
			gradientHsvValues[2] = 1.0f;
			gradientHsvValues[1] = 1.0f;
			gradientHsvValues[0] = hue;

			// Draw the gradient
			int hueColor = Color.HSVToColor(gradientHsvValues);
			horizontal = new LinearGradient(0, 0, gradientSize, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP);
			vertical = new LinearGradient(0, 0, 0, gradientSize, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
			// Multiplying the white-to-black vertical ramp by the white-to-hue horizontal ramp
			// gives white at the top left, the pure hue at the top right and black along the
			// bottom. This is the saturation-by-brightness square positionSpyglass maps into.
			shader = new ComposeShader(vertical, horizontal, PorterDuff.Mode.MULTIPLY);
			p.setShader(shader);
			canvas.drawRect(0, 0, gradientSize, gradientSize, p);
			gradientView.setImageBitmap(bitmap);
		} catch (Exception e) { ; }
	}



	/* Processes the clicked context menu */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String currentStr = "";
		// Group 0 comes from the placeholder menu and group 1 from the recent-texts menu;
		// onCreateContextMenu assigns both groups.
		switch (item.getGroupId()) {
		case 0: // Placeholder context menu
			currentStr = textField.getText().toString();
			// Adds a separating space when the field holds text not already ending in a space.
			// "Hello" becomes "Hello %date%", while an empty field gives just "%date%".
			if (currentStr.endsWith(" ") == false && currentStr.length() > 0) currentStr = currentStr + " ";
			// Item ids 0 to 26 match the ids added in onCreateContextMenu, each appending one
			// placeholder token. An unmatched id leaves watermarkText unchanged, and it is written
			// back into the field below.
			switch (item.getItemId()) {
			case 0:
				watermarkText = currentStr + "%date%";
				break;
			case 1:
				watermarkText = currentStr + "%date-usa%";
				break;
			case 2:
				watermarkText = currentStr + "%date-bri%";
				break;
			case 3:
				watermarkText = currentStr + "%date-iso%";
				break;
			case 4:
				watermarkText = currentStr + "%time%";
				break;
			case 5:
				watermarkText = currentStr + "%time-12%";
				break;
			case 6:
				watermarkText = currentStr + "%time-hm-24%";
				break;
			case 7:
				watermarkText = currentStr + "%time-hm-12%";
				break;
			case 8:
				watermarkText = currentStr + "%filename%";
				break;
			case 9:
				watermarkText = currentStr + "%filepath%";
				break;
			case 10:
				watermarkText = currentStr + "%filename-x%";
				break;
			case 11:
				watermarkText = currentStr + "%filepath-x%";
				break;
			case 12:
				watermarkText = currentStr + "%dirpath%";
				break;
			case 13:
				watermarkText = currentStr + "%dirname%";
				break;
			case 14:
				watermarkText = currentStr + "%width%";
				break;
			case 15:
				watermarkText = currentStr + "%height%";
				break;
			case 16:
				watermarkText = currentStr + "%lat%";
				break;
			case 17:
				watermarkText = currentStr + "%lat-dms%";
				break;
			case 18:
				watermarkText = currentStr + "%lon%";
				break;
			case 19:
				watermarkText = currentStr + "%lon-dms%";
				break;
			case 20:
				watermarkText = currentStr + "%camera%";
				break;
			case 21:
				watermarkText = currentStr + "%fnumber%";
				break;
			case 22:
				watermarkText = currentStr + "%exptime%";
				break;
			case 23:
				watermarkText = currentStr + "%iso%";
				break;
			case 24:
				watermarkText = currentStr + "%foclen%";
				break;
			case 25:
				watermarkText = currentStr + "%shutter%";
				break;
			case 26:
				watermarkText = currentStr + "%aperture%";
				break;
			}
			textField.setText(watermarkText);
			redrawPreview();
			break;
		case 1: // Recent texts context menu
			// The item id is the array index, because onCreateContextMenu keeps each entry's index
			// as its id even when empty slots are skipped.
			textField.setText(recentTexts[item.getItemId()]);
			// addRecentText and redrawPreview then work from the current value of watermarkText.
			addRecentText();
			redrawPreview();
			break;
		}
		return true;
	}



	/* Initialize the form */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetch the saved settings
		try {
			// Every value has a default, so a first run without saved preferences still fills all
			// fields; any exception leaves the remaining fields at their Java defaults.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			watermarkText = prefs.getString("WatermarkText", "Sample text");
			watermarkColor = prefs.getInt("WatermarkColor", Color.WHITE);
			shadowEnabled = prefs.getBoolean("WatermarkShadowed", false);
			shadowRadius = prefs.getFloat("WatermarkShadowRadius", 5.0f); 
			shadowOffsetX = prefs.getFloat("WatermarkShadowOffsetX", 3.0f);
			shadowOffsetY = prefs.getFloat("WatermarkShadowOffsetY", 3.0f); 
			shadowColor = prefs.getInt("WatermarkShadowColor", Color.GRAY);
			fontIndex = prefs.getInt("WatermarkFont", 0);
			strokeColor = prefs.getInt("WatermarkStrokeColor", Color.GRAY);
			strokeEnabled = prefs.getBoolean("WatermarkStroked", true);
			strokeWidth = prefs.getFloat("WatermarkStrokeWidth", 3.0f);
			// The first ten recent slots get example texts and the rest default to empty, which
			// onCreateContextMenu leaves out of the menu.
			recentTexts[0] = prefs.getString("WatermarkTextRecent[0]", "Sample text");
			recentTexts[1] = prefs.getString("WatermarkTextRecent[1]", "Firm logo");
			recentTexts[2] = prefs.getString("WatermarkTextRecent[2]", "Protected");
			recentTexts[3] = prefs.getString("WatermarkTextRecent[3]", "\u00a9 Copyright");
			recentTexts[4] = prefs.getString("WatermarkTextRecent[4]", "2013 \u00a9 Your name");
			recentTexts[5] = prefs.getString("WatermarkTextRecent[5]", "www.yourname.com");
			recentTexts[6] = prefs.getString("WatermarkTextRecent[6]", "Created: %date%");
			recentTexts[7] = prefs.getString("WatermarkTextRecent[7]", "Camera: %camera%");
			recentTexts[8] = prefs.getString("WatermarkTextRecent[8]", "Size: %width%x%height%");
			recentTexts[9] = prefs.getString("WatermarkTextRecent[9]", "Multiline\nLine 2\nLine 3");
			recentTexts[10] = prefs.getString("WatermarkTextRecent[10]", "");
			recentTexts[11] = prefs.getString("WatermarkTextRecent[11]", "");
			recentTexts[12] = prefs.getString("WatermarkTextRecent[12]", "");
			recentTexts[13] = prefs.getString("WatermarkTextRecent[13]", "");
			recentTexts[14] = prefs.getString("WatermarkTextRecent[14]", "");
			recentTexts[15] = prefs.getString("WatermarkTextRecent[15]", "");
			recentTexts[16] = prefs.getString("WatermarkTextRecent[16]", "");
			recentTexts[17] = prefs.getString("WatermarkTextRecent[17]", "");
			recentTexts[18] = prefs.getString("WatermarkTextRecent[18]", "");
			recentTexts[19] = prefs.getString("WatermarkTextRecent[19]", "");
		} catch (Exception e) { ; }
		// The layout must be inflated before the findViewById calls below, or they return null.
		setContentView(R.layout.tab_text);

		// Assign the interface elements
        previewView = (ImageView)findViewById(R.id.tab_text_iv_preview);
        textField = (EditText)findViewById(R.id.tab_text_et_text); 
        placeholderButton = (Button)findViewById(R.id.tab_text_btn_placeholder);
        recentTextsButton = (Button)findViewById(R.id.tab_text_btn_recent_texts);
        fontColorCaption = (TextView)findViewById(R.id.tab_text_tv_fontcolor_caption);
        fontColorBox = (TextView)findViewById(R.id.tab_text_tv_fontcolor_box);
		shadowCheckBox = (CheckBox)findViewById(R.id.tab_text_cb_shadow);
        shadowRadiusField = (EditText)findViewById(R.id.tab_text_et_shadowradius);
        shadowOffsetXField = (EditText)findViewById(R.id.tab_text_et_shadowoffsetx);
        shadowOffsetYField = (EditText)findViewById(R.id.tab_text_et_shadowoffsety);
        shadowColorCaption = (TextView)findViewById(R.id.tab_text_tv_shadowcolor_caption);
        shadowColorBox = (TextView)findViewById(R.id.tab_text_tv_shadowcolor_box);
        shadowRadiusPlusButton = (ImageButton)findViewById(R.id.tab_text_ib_shadowradius_plus);
        shadowRadiusMinusButton = (ImageButton)findViewById(R.id.tab_text_ib_shadowradius_minus);
        shadowOffsetXPlusButton = (ImageButton)findViewById(R.id.tab_text_ib_shadowoffsetx_plus);
        shadowOffsetXMinusButton = (ImageButton)findViewById(R.id.tab_text_ib_shadowoffsetx_minus);
        shadowOffsetYPlusButton = (ImageButton)findViewById(R.id.tab_text_ib_shadowoffsety_plus);
        shadowOffsetYMinusButton = (ImageButton)findViewById(R.id.tab_text_ib_shadowoffsety_minus);
        shadowLayout = (LinearLayout)findViewById(R.id.tab_text_layout_shadow);
        strokeLayout = (LinearLayout)findViewById(R.id.tab_text_layout_stroke);
        strokeCheckBox = (CheckBox)findViewById(R.id.tab_text_cb_stroke);
        strokeColorCaption = (TextView)findViewById(R.id.tab_text_tv_strokecolor_caption);
        strokeColorBox = (TextView)findViewById(R.id.tab_text_tv_strokecolor_box);
        strokeWidthField = (EditText)findViewById(R.id.tab_text_et_strokewidth);
        strokeWidthPlusButton = (ImageButton)findViewById(R.id.tab_text_ib_strokewidth_plus);
        strokeWidthMinusButton = (ImageButton)findViewById(R.id.tab_text_ib_strokewidth_minus);
        fontSpinner = (Spinner)findViewById(R.id.tab_text_spn_font);

        // Assign fonts
        FontAdapter adapter = new FontAdapter(this, OptionsText.this);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(adapter);
        adapter.add(getString(R.string.font_name_00));
        adapter.add(getString(R.string.font_name_01));
        adapter.add(getString(R.string.font_name_02));
        adapter.add(getString(R.string.font_name_03));
        adapter.add(getString(R.string.font_name_04));
        adapter.add(getString(R.string.font_name_05));
        adapter.add(getString(R.string.font_name_06));
        adapter.add(getString(R.string.font_name_07));
        adapter.add(getString(R.string.font_name_08));
        adapter.add(getString(R.string.font_name_09));
        adapter.add(getString(R.string.font_name_10));
        adapter.add(getString(R.string.font_name_11));
        adapter.add(getString(R.string.font_name_12));
        adapter.add(getString(R.string.font_name_13));
        adapter.add(getString(R.string.font_name_14));
        adapter.add(getString(R.string.font_name_15));
        adapter.add(getString(R.string.font_name_16));
        adapter.add(getString(R.string.font_name_17));
        adapter.add(getString(R.string.font_name_18));
        adapter.add(getString(R.string.font_name_19));
        adapter.add(getString(R.string.font_name_20));
        adapter.add(getString(R.string.font_name_21));
        adapter.add(getString(R.string.font_name_22));
        adapter.add(getString(R.string.font_name_23));
        adapter.add(getString(R.string.font_name_24));
        adapter.add(getString(R.string.font_name_25));
        adapter.add(getString(R.string.font_name_26));
        adapter.add(getString(R.string.font_name_27));
        adapter.add(getString(R.string.font_name_28));
        adapter.add(getString(R.string.font_name_29));
        adapter.add(getString(R.string.font_name_30));
        adapter.add(getString(R.string.font_name_31));
        adapter.add(getString(R.string.font_name_32));
        adapter.add(getString(R.string.font_name_33));
        adapter.add(getString(R.string.font_name_34));
        adapter.add(getString(R.string.font_name_35));
        adapter.add(getString(R.string.font_name_36));
        adapter.add(getString(R.string.font_name_37));
        adapter.add(getString(R.string.font_name_38));
        adapter.add(getString(R.string.font_name_39));
        adapter.add(getString(R.string.font_name_40));
        adapter.add(getString(R.string.font_name_41));
        adapter.add(getString(R.string.font_name_42));
        adapter.add(getString(R.string.font_name_43));
        adapter.add(getString(R.string.font_name_44));
        adapter.add(getString(R.string.font_name_45));
        adapter.add(getString(R.string.font_name_46));
        adapter.add(getString(R.string.font_name_47));
        adapter.add(getString(R.string.font_name_48));
        adapter.add(getString(R.string.font_name_49));
        adapter.add(getString(R.string.font_name_50));
        adapter.add(getString(R.string.font_name_51));
        adapter.add(getString(R.string.font_name_52));
        adapter.add(getString(R.string.font_name_53));
        adapter.add(getString(R.string.font_name_54));
        adapter.add(getString(R.string.font_name_55));
        adapter.add(getString(R.string.font_name_56));
        adapter.add(getString(R.string.font_name_57));
        adapter.add(getString(R.string.font_name_58));
        adapter.add(getString(R.string.font_name_59));
        adapter.add(getString(R.string.font_name_60));
        adapter.add(getString(R.string.font_name_61));
        adapter.add(getString(R.string.font_name_62));
        adapter.add(getString(R.string.font_name_63));
        adapter.add(getString(R.string.font_name_64));
        adapter.add(getString(R.string.font_name_65));
        adapter.add(getString(R.string.font_name_66));

        // Initialize the fonts
        typefaces[0] = Typeface.DEFAULT;
        typefaces[1] = Typeface.DEFAULT_BOLD;
        typefaces[2] = Typeface.MONOSPACE;
        typefaces[3] = Typeface.SERIF;
        typefaces[4] = Typeface.createFromAsset(getAssets(), "fonts/cartogothic.otf");
        typefaces[5] = Typeface.createFromAsset(getAssets(), "fonts/leaguegothic.otf");
        typefaces[6] = Typeface.createFromAsset(getAssets(), "fonts/learningcurve.otf");
        typefaces[7] = Typeface.createFromAsset(getAssets(), "fonts/quicksand.otf");
        typefaces[8] = Typeface.createFromAsset(getAssets(), "fonts/serifbeta.otf");
        typefaces[9] = Typeface.createFromAsset(getAssets(), "fonts/amaranth.otf");
        typefaces[10] = Typeface.createFromAsset(getAssets(), "fonts/bergamostd.otf");
        typefaces[11] = Typeface.createFromAsset(getAssets(), "fonts/chunkfive.otf");
        typefaces[12] = Typeface.createFromAsset(getAssets(), "fonts/lmmonolt.otf");
        typefaces[13] = Typeface.createFromAsset(getAssets(), "fonts/orbitron.otf");
        typefaces[14] = Typeface.createFromAsset(getAssets(), "fonts/chunky.ttf");
        typefaces[15] = Typeface.createFromAsset(getAssets(), "fonts/erikaormig.ttf");
        typefaces[16] = Typeface.createFromAsset(getAssets(), "fonts/plainblack.ttf");
        typefaces[17] = Typeface.createFromAsset(getAssets(), "fonts/artbrush.ttf");
        typefaces[18] = Typeface.createFromAsset(getAssets(), "fonts/alexbrush.otf");
        typefaces[19] = Typeface.createFromAsset(getAssets(), "fonts/oldstamper.ttf");
        typefaces[20] = Typeface.createFromAsset(getAssets(), "fonts/england.ttf");
        typefaces[21] = Typeface.createFromAsset(getAssets(), "fonts/arimo.ttf");
        typefaces[22] = Typeface.createFromAsset(getAssets(), "fonts/cambo.otf");
        typefaces[23] = Typeface.createFromAsset(getAssets(), "fonts/qlassiktb.otf");
        typefaces[24] = Typeface.createFromAsset(getAssets(), "fonts/cuprum.otf");
        typefaces[25] = Typeface.createFromAsset(getAssets(), "fonts/journal.ttf");
        typefaces[26] = Typeface.createFromAsset(getAssets(), "fonts/vtypewriter.ttf");
        typefaces[27] = Typeface.createFromAsset(getAssets(), "fonts/snickles.ttf");
        typefaces[28] = Typeface.createFromAsset(getAssets(), "fonts/vanilla.ttf");
        typefaces[29] = Typeface.createFromAsset(getAssets(), "fonts/blackjack.ttf");
        typefaces[30] = Typeface.createFromAsset(getAssets(), "fonts/broken15.ttf");
        typefaces[31] = Typeface.createFromAsset(getAssets(), "fonts/creditvalley.ttf");
        typefaces[32] = Typeface.createFromAsset(getAssets(), "fonts/days.otf");
        typefaces[33] = Typeface.createFromAsset(getAssets(), "fonts/distantgalaxy.ttf");
        typefaces[34] = Typeface.createFromAsset(getAssets(), "fonts/greenfuz.otf");
        typefaces[35] = Typeface.createFromAsset(getAssets(), "fonts/harabara.ttf");
        typefaces[36] = Typeface.createFromAsset(getAssets(), "fonts/judson.otf");
        typefaces[37] = Typeface.createFromAsset(getAssets(), "fonts/luxiserif.ttf");
        typefaces[38] = Typeface.createFromAsset(getAssets(), "fonts/truecrimes.ttf");
        typefaces[39] = Typeface.createFromAsset(getAssets(), "fonts/vollkorn.ttf");
        typefaces[40] = Typeface.createFromAsset(getAssets(), "fonts/alegreya.otf");
        typefaces[41] = Typeface.createFromAsset(getAssets(), "fonts/amadeus.ttf");
        typefaces[42] = Typeface.createFromAsset(getAssets(), "fonts/arvoregular.ttf");
        typefaces[43] = Typeface.createFromAsset(getAssets(), "fonts/carousel.ttf");
        typefaces[44] = Typeface.createFromAsset(getAssets(), "fonts/eastmarket.ttf");
        typefaces[45] = Typeface.createFromAsset(getAssets(), "fonts/edmunds.otf");
        typefaces[46] = Typeface.createFromAsset(getAssets(), "fonts/flavorsregular.ttf");
        typefaces[47] = Typeface.createFromAsset(getAssets(), "fonts/hartingplain.ttf");
        typefaces[48] = Typeface.createFromAsset(getAssets(), "fonts/justoldfashion.ttf");
        typefaces[49] = Typeface.createFromAsset(getAssets(), "fonts/kingthings.ttf");
        typefaces[50] = Typeface.createFromAsset(getAssets(), "fonts/komtxtti.ttf");
        typefaces[51] = Typeface.createFromAsset(getAssets(), "fonts/kulminoituva.ttf");
        typefaces[52] = Typeface.createFromAsset(getAssets(), "fonts/magenta.ttf");
        typefaces[53] = Typeface.createFromAsset(getAssets(), "fonts/metrophobic.otf");
        typefaces[54] = Typeface.createFromAsset(getAssets(), "fonts/paulmaul.ttf");
        typefaces[55] = Typeface.createFromAsset(getAssets(), "fonts/piedraregular.otf");
        typefaces[56] = Typeface.createFromAsset(getAssets(), "fonts/playtime.ttf");
        typefaces[57] = Typeface.createFromAsset(getAssets(), "fonts/pusab.otf");
        typefaces[58] = Typeface.createFromAsset(getAssets(), "fonts/redressed.ttf");
        typefaces[59] = Typeface.createFromAsset(getAssets(), "fonts/riesling.ttf");
        typefaces[60] = Typeface.createFromAsset(getAssets(), "fonts/sfarchery.ttf");
        typefaces[61] = Typeface.createFromAsset(getAssets(), "fonts/spicyrice.otf");
        typefaces[62] = Typeface.createFromAsset(getAssets(), "fonts/telegramaraw.otf");
        typefaces[63] = Typeface.createFromAsset(getAssets(), "fonts/titanone.ttf");
        typefaces[64] = Typeface.createFromAsset(getAssets(), "fonts/trocchi.otf");
        typefaces[65] = Typeface.createFromAsset(getAssets(), "fonts/wcmanonegrabta.otf");
        typefaces[66] = Typeface.createFromAsset(getAssets(), "fonts/otfpoc.otf");

	    // Load the custom fonts from external storage
        try {
        	// Scan the directory for custom fonts
        	final File sdDirectory = new File(Environment.getExternalStorageDirectory() + "/addwatermark/custom_fonts");
        	// Creates the custom font folder if missing; afterward only files ending in .ttf or
        	// .otf are used.
        	if (sdDirectory.exists() == false) sdDirectory.mkdir();
        	if (sdDirectory.canRead() == true) {
        		// Custom fonts are numbered from 1, so the first one goes into slot 67, right
        		// after the built-in fonts.
        		int customFontIndex = 1;
	            File[] files = sdDirectory.listFiles();
	    		for (File file : files) {
	    			final String fileName = file.getName().toLowerCase();
	    			if (file.exists() == true && (fileName.endsWith(".ttf") || fileName.endsWith(".otf"))) {
	    				// The menu label is the lowercased file name without its extension, so
	    				// "MyFont.TTF" shows as "[1] myfont".
	    				final String fontName = fileName.substring(0, fileName.lastIndexOf("."));
	    				typefaces[customFontIndex + 66] = Typeface.createFromFile(file);

	        	        // Add the custom font to the font list adapter
	        	        adapter.add("[" + customFontIndex + "] " + fontName);

	        	        // Add a maximum of one font for free users, as many fonts as we please for licensed users
	        	        if (AddWatermarkMain.licensed == false && customFontIndex > 0) break;

	        	        // Break if we've exhausted the supported custom fonts count
	        	        if (customFontIndex + 66 >= typefaces.length) break;
	        	        // Counts only accepted font files, so other files in the folder use no
	        	        // slot.
	        	        customFontIndex++;
	    			}
	    		}
        	}
        } catch(Exception e) { ; }

        // Fix a stray index
        if (typefaces[fontIndex] == null) fontIndex = 0;

		// Assign the canvas elements
		previewWidth = 480;
		previewHeight = 72;
		previewView.setAdjustViewBounds(true);
		try {
			previewBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
			previewCanvas = new Canvas(previewBitmap);
			previewView.setImageBitmap(previewBitmap);
		} catch (Exception e) { ; }
		// The text is set before the watcher is attached, so filling the field here does not
		// trigger it.
		textField.setText(watermarkText);
		textField.addTextChangedListener(new WatermarkTextWatcher(OptionsText.this));
		placeholderButton.setOnClickListener(new PlaceholderClickListener(OptionsText.this));
		recentTextsButton.setOnClickListener(new RecentTextsClickListener(OptionsText.this));
		// registerForContextMenu makes the buttons long-clickable; turning that off means a long
		// press no longer opens the menus.
		registerForContextMenu(placeholderButton);
		registerForContextMenu(recentTextsButton);
		placeholderButton.setLongClickable(false);
		recentTextsButton.setLongClickable(false);

		// Assign the font settings
		fontSpinner.setSelection(fontIndex);
		fontSpinner.setOnItemSelectedListener(new FontSelectedListener(OptionsText.this));
		updateStrokeColorView();
		updateFontColorView();

		// Assign the stroke settings
		strokeCheckBox.setChecked(strokeEnabled);
		// The checkbox label shows the on or off string, and the stroke options panel is shown
		// only while stroke is enabled.
		if (strokeEnabled == true) {
			strokeCheckBox.setText(getString(R.string.on));
			strokeLayout.setVisibility(LinearLayout.VISIBLE);
		} else {
			strokeCheckBox.setText(getString(R.string.off));
			strokeLayout.setVisibility(LinearLayout.GONE);
		}
		// The (int) cast drops any fraction, so a stored 3.0 shows as "3".
		strokeWidthField.setText(String.valueOf((int) strokeWidth));
		strokeWidthField.addTextChangedListener(new StrokeWidthWatcher(OptionsText.this));

        // Assign the shadow settings
		shadowCheckBox.setChecked(shadowEnabled);
		// Mirrors the stroke handling: the label follows the flag, and the shadow panel is hidden
		// while shadow is off.
		if (shadowEnabled == true) {
			shadowCheckBox.setText(getString(R.string.on));
			shadowLayout.setVisibility(LinearLayout.VISIBLE);
		} else {
			shadowCheckBox.setText(getString(R.string.off));
			shadowLayout.setVisibility(LinearLayout.GONE);
		}
		// Each numeric field is filled before its watcher is attached, so the initial text does
		// not trigger the watcher.
		shadowRadiusField.setText(String.valueOf((int) shadowRadius));
        shadowRadiusField.addTextChangedListener(new ShadowRadiusWatcher(OptionsText.this));
        shadowOffsetXField.setText(String.valueOf((int) shadowOffsetX));
        shadowOffsetXField.addTextChangedListener(new ShadowOffsetXWatcher(OptionsText.this));
        shadowOffsetYField.setText(String.valueOf((int) shadowOffsetY));
        shadowOffsetYField.addTextChangedListener(new ShadowOffsetYWatcher(OptionsText.this));
		updateShadowColorView();

		// Attach event listeners
		fontColorBox.setOnClickListener(new FontColorClickListener(OptionsText.this));
		strokeColorBox.setOnClickListener(new StrokeColorClickListener(OptionsText.this));
		strokeCheckBox.setOnClickListener(new StrokeCheckListener(OptionsText.this));
		shadowCheckBox.setOnClickListener(new ShadowCheckListener(OptionsText.this));
		strokeWidthPlusButton.setOnClickListener(new StrokeWidthPlusListener(OptionsText.this));
		strokeWidthMinusButton.setOnClickListener(new StrokeWidthMinusListener(OptionsText.this));
		shadowRadiusPlusButton.setOnClickListener(new ShadowRadiusPlusListener(OptionsText.this));
		shadowRadiusMinusButton.setOnClickListener(new ShadowRadiusMinusListener(OptionsText.this));
		shadowOffsetXPlusButton.setOnClickListener(new ShadowOffsetXPlusListener(OptionsText.this));
		shadowOffsetXMinusButton.setOnClickListener(new ShadowOffsetXMinusListener(OptionsText.this));
		shadowOffsetYPlusButton.setOnClickListener(new ShadowOffsetYPlusListener(OptionsText.this));
		shadowOffsetYMinusButton.setOnClickListener(new ShadowOffsetYMinusListener(OptionsText.this));
		shadowColorBox.setOnClickListener(new ShadowColorClickListener(OptionsText.this));
	}






	/* Initializes the context menu */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		switch (v.getId()) {
		case R.id.tab_text_btn_recent_texts:
			menu.setHeaderTitle(getString(R.string.tab_text_recent_texts_contextmenu_title));
			// Skips empty slots but keeps each entry's array index as its item id, so a selection
			// maps straight back to recentTexts.
			for (int i = 0; i < recentTexts.length; i++) {
				if (!"".equals(recentTexts[i])) menu.add(1, i, 0, recentTexts[i]);
			}
			break;
		case R.id.tab_text_btn_placeholder:
			menu.setHeaderTitle(getString(R.string.tab_text_placeholder_contextmenu_title));
			// All placeholder items use group 0, with ids 0 to 26 in the order
			// onContextItemSelected expects.
			menu.add(0, 0, 0, getString(R.string.tab_text_placeholder_contextmenu_0));
			menu.add(0, 1, 0, getString(R.string.tab_text_placeholder_contextmenu_1));
			menu.add(0, 2, 0, getString(R.string.tab_text_placeholder_contextmenu_2));
			menu.add(0, 3, 0, getString(R.string.tab_text_placeholder_contextmenu_3));
			menu.add(0, 4, 0, getString(R.string.tab_text_placeholder_contextmenu_4));
			menu.add(0, 5, 0, getString(R.string.tab_text_placeholder_contextmenu_5));
			menu.add(0, 6, 0, getString(R.string.tab_text_placeholder_contextmenu_6));
			menu.add(0, 7, 0, getString(R.string.tab_text_placeholder_contextmenu_7));
			menu.add(0, 8, 0, getString(R.string.tab_text_placeholder_contextmenu_8));
			menu.add(0, 9, 0, getString(R.string.tab_text_placeholder_contextmenu_9));
			menu.add(0, 10, 0, getString(R.string.tab_text_placeholder_contextmenu_10));
			menu.add(0, 11, 0, getString(R.string.tab_text_placeholder_contextmenu_11));
			menu.add(0, 12, 0, getString(R.string.tab_text_placeholder_contextmenu_12));
			menu.add(0, 13, 0, getString(R.string.tab_text_placeholder_contextmenu_13));
			menu.add(0, 14, 0, getString(R.string.tab_text_placeholder_contextmenu_14));
			menu.add(0, 15, 0, getString(R.string.tab_text_placeholder_contextmenu_15));
			menu.add(0, 16, 0, getString(R.string.tab_text_placeholder_contextmenu_16));
			menu.add(0, 17, 0, getString(R.string.tab_text_placeholder_contextmenu_17));
			menu.add(0, 18, 0, getString(R.string.tab_text_placeholder_contextmenu_18));
			menu.add(0, 19, 0, getString(R.string.tab_text_placeholder_contextmenu_19));
			menu.add(0, 20, 0, getString(R.string.tab_text_placeholder_contextmenu_20));
			menu.add(0, 21, 0, getString(R.string.tab_text_placeholder_contextmenu_21));
			menu.add(0, 22, 0, getString(R.string.tab_text_placeholder_contextmenu_22));
			menu.add(0, 23, 0, getString(R.string.tab_text_placeholder_contextmenu_23));
			menu.add(0, 24, 0, getString(R.string.tab_text_placeholder_contextmenu_24));
			menu.add(0, 25, 0, getString(R.string.tab_text_placeholder_contextmenu_25));
			menu.add(0, 26, 0, getString(R.string.tab_text_placeholder_contextmenu_26));
			break;
		}
	}



	/* Initialize the menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}



	/* Show the about dialog when clicking on the AboutMenu item */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Returns true for every item, including ones neither case handles.
		switch (item.getItemId()) {
		case R.id.menu_about:
			intent = new Intent(OptionsText.this, DialogAbout.class); 
			startActivity(intent);
			break;
		case R.id.menu_back:
			finish();
			break;
		}
		return true;
	}



	/* Stored the entered settings for future use */
	@Override
	protected void onPause() {
		// Settings are saved on every pause, so leaving the screen by any route keeps the edits.
		super.onPause();
		try {
			// Process the results
			String tempText = textField.getText().toString();
			tempText.replaceAll("\n", " ");
			watermarkText = tempText;
			// Float.valueOf throws on empty or non-numeric text; the catch then skips every later
			// field, which keeps its value from before. Each value that parses is clamped: stroke
			// width and shadow radius to 1 through 50, offsets to -50 through 50. A typed 80 is
			// saved as 50.
			strokeWidth = Float.valueOf(strokeWidthField.getText().toString());
			if (strokeWidth < 1.0f) strokeWidth = 1.0f;
			if (strokeWidth > 50.0f) strokeWidth = 50.0f;
			shadowRadius = Float.valueOf(shadowRadiusField.getText().toString());
			if (shadowRadius < 1.0f) shadowRadius = 1.0f;
			if (shadowRadius > 50.0f) shadowRadius = 50.0f;
			shadowOffsetX = Float.valueOf(shadowOffsetXField.getText().toString());
			if (shadowOffsetX < -50.0f) shadowOffsetX = -50.0f;
			if (shadowOffsetX > 50.0f) shadowOffsetX = 50.0f;
			shadowOffsetY = Float.valueOf(shadowOffsetYField.getText().toString());
			if (shadowOffsetY < -50.0f) shadowOffsetY = -50.0f;
			if (shadowOffsetY > 50.0f) shadowOffsetY = 50.0f;

		} catch (Exception e) { ; }

		// Store the recent text
		addRecentText();

		// Save the settings into a SharedPreferences object
		try {
			// Writes back the same keys onCreate reads, including all twenty recent-text slots.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("WatermarkText", watermarkText);
			editor.putInt("WatermarkColor", watermarkColor);
			editor.putBoolean("WatermarkShadowed", shadowEnabled);
			editor.putFloat("WatermarkShadowRadius", shadowRadius);
			editor.putFloat("WatermarkShadowOffsetX", shadowOffsetX);
			editor.putFloat("WatermarkShadowOffsetY", shadowOffsetY);
			editor.putInt("WatermarkShadowColor", shadowColor);
			editor.putInt("WatermarkFont", fontIndex);
			editor.putBoolean("WatermarkStroked", strokeEnabled);
			editor.putFloat("WatermarkStrokeWidth", strokeWidth);
			editor.putInt("WatermarkStrokeColor", strokeColor);
			editor.putString("WatermarkTextRecent[0]", recentTexts[0]);
			editor.putString("WatermarkTextRecent[1]", recentTexts[1]);
			editor.putString("WatermarkTextRecent[2]", recentTexts[2]);
			editor.putString("WatermarkTextRecent[3]", recentTexts[3]);
			editor.putString("WatermarkTextRecent[4]", recentTexts[4]);
			editor.putString("WatermarkTextRecent[5]", recentTexts[5]);
			editor.putString("WatermarkTextRecent[6]", recentTexts[6]);
			editor.putString("WatermarkTextRecent[7]", recentTexts[7]);
			editor.putString("WatermarkTextRecent[8]", recentTexts[8]);
			editor.putString("WatermarkTextRecent[9]", recentTexts[9]);
			editor.putString("WatermarkTextRecent[10]", recentTexts[10]);
			editor.putString("WatermarkTextRecent[11]", recentTexts[11]);
			editor.putString("WatermarkTextRecent[12]", recentTexts[12]);
			editor.putString("WatermarkTextRecent[13]", recentTexts[13]);
			editor.putString("WatermarkTextRecent[14]", recentTexts[14]);
			editor.putString("WatermarkTextRecent[15]", recentTexts[15]);
			editor.putString("WatermarkTextRecent[16]", recentTexts[16]);
			editor.putString("WatermarkTextRecent[17]", recentTexts[17]);
			editor.putString("WatermarkTextRecent[18]", recentTexts[18]);
			editor.putString("WatermarkTextRecent[19]", recentTexts[19]);
			// commit writes synchronously before onPause returns, so the next onCreate reads the
			// new values.
			editor.commit();
		} catch (Exception e) { ; }
	}
}
