/*
 * Runs the main editing screen of a watermarking app. A source image arrives from the picker, the
 * camera, a share intent or a generated background; it is decoded at preview size, and a text or
 * picture watermark is drawn over it on a reused canvas that the user can drag, pinch and rotate.
 * Settings live in fields: loadPreferences fills them from the default SharedPreferences and
 * savePreferences writes them back on every pause, so the options screens started from here see
 * the same values, and onRestart reads them again. The usual refresh order is loadSourceImage,
 * which sets the preview size and rotation, then loadWatermarkImage, which scales to that size,
 * then renderPreview, which measures, places and draws. Dialogs and listener classes are built
 * with this activity and a numeric code, and the processing-run fields are shared with
 * WatermarkTask, which calls showSourceMissing from its worker thread.
 */
package com.ixnenix.addwatermark.free;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnTouchListener itself, so the preview ImageView sends its touches to onTouch. All
 * editor state lives in this one instance, and every listener object created here is given it.
 */
public class AddWatermarkMain extends AppCompatActivity implements View.OnTouchListener {
    
    // Input file settings
    public String sourceFile;
    public String sourcePath;
    public String[] selectedFiles;
    public String[] extraFiles;
    /**
     * User-chosen turn of the source in degrees. updateControls has icons for 90, 180 and 270 and
     * shows the 0 icon for any other value; updateImageInfo adds the EXIF turn to get
     * totalRotation.
     */
    public int sourceRotation;
    public boolean useExifRotation;
    public int exifRotation;
    /**
     * sourceRotation plus exifRotation when useExifRotation is on, wrapped once below 360, so 270
     * + 180 = 450 becomes 90. The preview sizing and drawing only handle the values 0, 90, 180 and
     * 270.
     */
    public int totalRotation;
    /**
     * EXIF original date in the "yyyy:MM:dd HH:mm:ss" form that convertDate parses. It falls back
     * to the DateTime tag and stays empty when neither is present.
     */
    public String photoDate;
    public String dateTime;
    public String cameraModel;
    public String fNumber;
    public String exposureTime;
    public String isoValue;
    public String focalLength;
    public String shutterSpeed;
    public String apertureValue;
    /**
     * Raw rational text as ExifInterface returns it, such as "51/1,30/1,1234/100".
     * toDecimalDegrees and toDms turn it into display text together with its N/S or E/W reference.
     */
    public String gpsLatitude;
    public String gpsLongitude;
    public String gpsLatitudeRef;
    public String gpsLongitudeRef;
    
    // Watermark positioning
    public int alignment;
    /**
     * Gap to the edges in percent of the preview width. computeCenter uses it for both axes, and
     * the align dialog offers 0 to 10 in tenths.
     */
    public float margin;
    /**
     * 1 draws watermarkText and 2 draws the picture watermark. loadPreferences maps a stored 0
     * from asText. Because the field is static, every instance of the class shares it.
     */
    public static int watermarkType;
    /**
     * Centre of a manually placed watermark in percent of the preview width and height. onTouch
     * writes them, and computeCenter reads them when alignment is 0 or below.
     */
    public float xPos;
    public float yPos;
    
    // Picture file settings
    public String watermarkName;
    String fileName;
    String dirPath;
    /**
     * The 20 newest saved names, newest first. They are stored under the preference keys
     * HistoryFileName0 to HistoryFileName19, which onImageSaved also writes.
     */
    public String[] history = new String[20];
    
    // Text watermark settings
    public String watermarkText;
    public String qrCodeText;
    public boolean shadowed;
    public float shadowRadius;
    public float shadowOffsetX;
    public float shadowOffsetY;
    public int shadowColor;
    public boolean stroked;
    public float strokeWidth;
    public int strokeColor;
    /**
     * Index into fonts. onCreate resets it to 0 when that slot holds no typeface.
     */
    public int fontIndex;
    public int textColor;
    public boolean asText;
    
    // Tranparency, rotation and size
    public int transparency;
    /**
     * Watermark angle in degrees. The seek bar and the pinch gesture keep it between -180 and 180.
     */
    public int rotation;
    public int rotationStep;
    /**
     * Percent value. For a picture it is the share of the longer preview side; for text it is a
     * factor in the text-size formula of renderPreview.
     */
    public int relativeSize;
    
    // Target file settings
    public int jpegQuality;
    public boolean resizeTarget;
    public boolean autoDownsize;
    public int downsizeTo;
    public int afterSaveOption;
    public boolean replaceOriginal;
    public String nameSuffix;
    public String extension;
    public boolean keepExif;
    public String customFolder;
    public boolean customFolderEnabled;
    
    // Application settings
    public boolean use32BitBitmaps;
    boolean launchedByIntent;
    boolean multipleImages;
    public int shareOption;
    /**
     * Counts used by the feedback request: it shows once startCount is at least 5 and saveCount at
     * least 10, and afterwards startCount is set to 999999 so it never shows again.
     */
    public int startCount;
    public int saveCount;
    /**
     * Read and written with the other preferences. The shown code does nothing else with these
     * sizes.
     */
    public int lastGoodWidth;
    public int lastGoodHeight;
    public int lastBadWidth;
    public int lastBadHeight;
    public boolean askOnExit;
    public String browserPath;
    public boolean[] checkedStates;
    public String[] itemLabels;
    public int versionCode;
    public boolean sourceReady;
    boolean previewReady;
    private int displayWidth;
    private int displayHeight;
    private int maxWidth;
    private int maxHeight;
    private float density;
    private String country;
    
    // Preview
    private ImageView previewView;
    private Bitmap previewBitmap;
    private Canvas previewCanvas;
    Paint paint;
    boolean selected;
    private boolean pinchStarted;
    private boolean pressedInside;
    boolean touchedOutside;
    /**
     * True when a stream for sourceUri could be opened. Otherwise loadSourceImage and the save
     * dialog fall back to the bundled sample image.
     */
    boolean sourceExists;
    boolean watermarkExists;
    private float startDistance;
    private float startAngle;
    private float distance;
    private float angle;
    private float dragOffsetX;
    private float dragOffsetY;
    private int startSize;
    private int startRotation;
    private float downX;
    private float downY;
    private int previewWidth; 
    private int previewHeight; 
    /**
     * The watermark text after placeholder expansion. When expansion yields nothing it is the raw
     * text, so an empty string is never drawn.
     */
    String resolvedText;
    /**
     * Set once the missing-source message has been shown, so repeated reloads stay silent until a
     * source opens again.
     */
    boolean sourceMissing; 
    /**
     * Shared scratch values of the subsampling steps in loadSourceImage and loadWatermarkImage.
     * Each call overwrites them.
     */
    boolean scaleByHeight;
    double scaleRatio;
    MediaScannerConnection mediaScanner;
    
    // Android version
    private int sdkVersion;
    
    // Image sizes
    int sourceWidth;
    int sourceHeight;
    int watermarkFileWidth;
    int watermarkFileHeight;
    /**
     * Size put into the %width% and %height% placeholders. renderPreview copies the source size
     * here before it expands the text.
     */
    int imageWidth;
    int imageHeight;
    
    // Preferences
    public boolean fullScreen;
    public boolean largeLayout;

    // App settings
    public int appBuild;

    // Drawing
    float centerX;
    float centerY;
    /**
     * Axis-aligned size of the rotated watermark, from computeRotatedBounds. The edge alignments
     * use it so that a turned watermark keeps its margin.
     */
    float rotatedWidth;
    float rotatedHeight;
    private float textWidth;
    private float textHeight;
    /**
     * Unrotated box of the watermark around its centre, in preview pixels. renderPreview draws
     * from it and onTouch hit-tests against it.
     */
    private float boxLeft;
    private float boxTop;
    private float boxRight;
    private float boxBottom;
    
    // Application menu items
    private boolean fullScreenMode;

    // Bitmaps
    private Bitmap scaledSource;
    /**
     * The decoded and flipped picture watermark. renderPreview scales it again on each draw into
     * scaledWatermark.
     */
    private Bitmap watermarkBitmap;
    private Bitmap scaledWatermark;
    private int scaledWatermarkWidth;
    private int scaledWatermarkHeight;
    int watermarkWidth;
    int watermarkHeight;
    
    // Options memory
    int sizeAtOpen;
    int transparencyAtOpen;
    int rotationAtOpen;
    int alignAtOpen;
    float pendingMargin;
    
    // File handling
    public static boolean licensed = false;
    private boolean showSizeInMb = true;
    boolean showFileNameOnly = true;
    boolean showMessages = true;
    String sourceMediaPath;
    String sourceFolder;
    String targetFolder;
    
    // Views
    private ImageView iconView;
    private ImageButton topLeftButton;
    TextView fileNameLabel;
    TextView sizeLabel;
    TextView transparencyLabel;
    TextView rotationLabel;
    ImageButton rotationButton;
    ImageButton alignButton;
    private ImageButton topRightButton;
    private ImageButton settingsButton;
    private TextView sourceSizeLabel;

    // View for size
    private ImageView sizeIcon;
    private TextView sizeValue;
    private SeekBar sizeSeek;
    
    // View for transparency
    private ImageView transparencyIcon;
    private TextView transparencyValue;
    private SeekBar transparencySeek;
    
    // View for rotation
    private ImageView rotationIcon;
    private TextView rotationValue;
    private SeekBar rotationSeek;

    // Alignment dialog
    private ImageButton alignTopLeftButton;
    private ImageButton alignTopMiddleButton;
    private ImageButton alignTopRightButton;
    private ImageButton alignMiddleLeftButton;
    private ImageButton alignCenterButton;
    private ImageButton alignMiddleRightButton;
    private ImageButton alignBottomLeftButton;
    private ImageButton alignBottomMiddleButton;
    private ImageButton alignBottomRightButton;
    TextView marginLabel;
    
    // Source menu dialog
    private ImageButton menuLoadButton;
    private ImageButton menuCameraButton;
    private ImageButton menuMultipleButton;
    private TextView menuLoadText;
    private TextView menuCameraText;
    private TextView menuMultipleText;

    // Save dialog
    TextView targetPathLabel;
    ImageButton browseButton;
    private Spinner extensionSpinner;
    private ArrayAdapter extensionAdapter;

    // Set number dialogs
    EditText sizeInput;
    EditText rotationInput;
    EditText transparencyInput;
    private ImageButton plusButton;
    private ImageButton minusButton;
    
    // Fonts
    Typeface[] fonts = new Typeface[93];
    
    // Listeners of the seek bars
    private SeekBar.OnSeekBarChangeListener sizeListener = new SeekBarListener(this, 5);
    private SeekBar.OnSeekBarChangeListener transparencyListener = new SeekBarListener(this, 0);
    private SeekBar.OnSeekBarChangeListener rotationListener = new SeekBarListener(this, 2);
    private SeekBar.OnSeekBarChangeListener marginListener = new SeekBarListener(this, 6);

    // Images are content Uris in this version. imageUri is the one in the editor, sourceUri the
    // one being read (the editor's, or the current one of a processing run).
    Uri imageUri;
    String imageName = "";
    Uri sourceUri;
    Uri cameraUri;
    boolean cameraPending;
    int imageIndex;
    /**
     * Holds at most one earlier image, written by keepPreviousImage. The rollback entries of the
     * source menu are enabled only when it is not empty.
     */
    List<Uri> previousUris = new ArrayList<>();
    String[] previousNames = new String[1];
    /**
     * The last multiple selection, kept for the choice dialog that chooseImages opens.
     */
    ArrayList<Uri> selectedUris = new ArrayList<>();
    boolean accessGranted;
    boolean saveConfirmed;
    boolean overwriteAllowed;

    // Processing run, read and written by WatermarkTask
    List<Uri> sourceUris = new ArrayList<>();
    List<String> sourcePaths = new ArrayList<>();
    boolean autoMode;
    String sourceExtension;
    String targetExtension = ".jpg";
    String targetFileName = "";
    String originalExtension;
    int formatIndex = 1;
    int outputFormat = 1;
    int fileCounter = 1;
    boolean[] processedOk = new boolean[0];
    String[] processingErrors = new String[0];
    List<String> savedFileNames = new ArrayList<>();
    ArrayList<Uri> savedUris = new ArrayList<>();
    Uri targetUri;
    String sharedFrom = "";
    boolean sampleByHeight;
    int sampleRatio;
    PowerManager.WakeLock wakeLock;

    // Picture watermark and the recent ones (the first two are offered in the image options)
    Uri watermarkUri;
    boolean flipHorizontal;
    boolean flipVertical;
    /**
     * Twenty index-aligned slots each. loadPreferences always adds exactly 20 Uris, with null for
     * empty slots, and saveRecentWatermarks reads all 20 by index.
     */
    String[] recentWatermarkNames = new String[20];
    String[] recentWatermarkDetails = new String[20];
    List<Uri> recentWatermarkUris = new ArrayList<>();
    /**
     * Indexed by the number in a sticker name (see getWatermarkResource). "0000" selects the first
     * entry and "00012" the last.
     */
    static final int[] STICKER_RESOURCES = {R.drawable.sample_watermark_800px, R.drawable.sample_watermark_mail,
            R.drawable.sample_watermark_protected, R.drawable.sample_watermark_flowers, R.drawable.sample_watermark_giftbox,
            R.drawable.sample_watermark_glasses, R.drawable.sample_watermark_mustache, R.drawable.sample_watermark_merrychristmas,
            R.drawable.sample_watermark_happynewyear, R.drawable.sample_watermark_christmashat,
            R.drawable.sample_watermark_specialoffer, R.drawable.sample_watermark_sale, R.drawable.sample_watermark_topsecret};

    // Controls of the main screen and its dialogs
    int pendingRotation;
    int positionIndex;
    int padding;
    float spacing;
    /**
     * Editor controls whose values are shown in the zoom, margin, padding and spacing views bound
     * in onCreate.
     */
    float zoom = 1.0f;
    int marginX = 1;
    int marginY;
    boolean blend;
    EditText marginInput;
    SeekBar marginSeekBar;
    TextView zoomView;
    TextView marginXView;
    TextView marginYView;
    TextView paddingView;
    TextView spacingView;

    // A picked image opens in the editor; several picked images are offered as one batch
    ActivityResultLauncher<Intent> imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
        Intent data = result.getData();
        if (result.getResultCode() == RESULT_OK && data != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            // A multiple selection arrives as ClipData and a single one as getData; anything else
            // leaves the list empty and nothing opens.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            for (Uri uri : uris) {
                // Keeping read access lets the Uri, which is saved as SourceFileName, be reopened
                // after a restart. Providers that offer no persistable grant throw here, and the
                // Uri is still used for this session.
                try {
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                }
            }
            // One image goes straight to the editor; several are offered through the choice
            // dialog.
            if (uris.size() == 1) {
                openImage(uris.get(0));
            } else if (uris.size() > 1) {
                chooseImages(uris);
            }
        }
    });
    /**
     * TakePicture writes to cameraUri, which pickFromCamera sets before it launches;
     * CameraResultCallback handles the outcome.
     */
    ActivityResultLauncher<Uri> cameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new CameraResultCallback(this));

    // Returns the directory of the given type in the output set, adding it if it is missing
    private static TiffOutputDirectory getOrCreateDirectory(TiffOutputSet outputSet, TiffOutputDirectory directory) {
        // Matches on the directory type only. A null result tells copyExifData to skip that source
        // directory's fields.
        TiffOutputDirectory result = outputSet.findDirectory(directory.type);
        if (result == null) {
            result = new TiffOutputDirectory(directory.type);
            try {
                outputSet.addDirectory(result);
            } catch (ImageWriteException e) {
                result = null;
            }
        }
        return result;
    }

    // Reads the EXIF output set of a file, or creates an empty one
    private static TiffOutputSet getOutputSet(File file) throws ImageReadException, ImageWriteException, IOException {
        // A non-JPEG file makes this cast throw. The exception propagates out, and copyExifData
        // swallows it, so the target is left as it was.
        JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(file);
        TiffImageMetadata exif;
        TiffOutputSet outputSet;
        if (metadata != null && (exif = metadata.getExif()) != null) {
            outputSet = exif.getOutputSet();
        } else {
            outputSet = null;
        }
        // A file without EXIF yields an empty set, so callers never get null.
        return outputSet == null ? new TiffOutputSet() : outputSet;
    }

    /**
     * Returns the tag's description with every apostrophe removed, or an empty string when the
     * metadata, the tag or the field is missing or reading fails. For example, a description 'abc'
     * comes back as abc.
     */
    private static String getExifValue(JpegImageMetadata metadata, TagInfo tag) {
        String value = "";
        if (metadata != null && tag != null) {
            try {
                TiffField field = metadata.findEXIFValue(tag);
                if (field != null) {
                    value = field.getValueDescription();
                }
            } catch (Exception e) {
            }
        }
        return value.replace("'", "");
    }

    /**
     * Reads the _data column for a content URI. Returns null when the query yields no cursor, no
     * _data column (as from a FileProvider, which other apps share through) or no row.
     * managedQuery ties the cursor to this activity's lifecycle.
     */
    private String getRealPathFromUri(Uri uri) {
        String path = null;
        // managedQuery ties the cursor to this activity, so it is not closed here.
        Cursor cursor = managedQuery(uri, new String[]{"_data"}, null, null, null);
        // The column check keeps getColumnIndexOrThrow from throwing for providers without _data.
        if (cursor != null && cursor.getColumnIndex("_data") >= 0 && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            path = cursor.getString(columnIndex);
        }
        return path;
    }

    // Converts an EXIF rational GPS value to decimal degrees
    private static String toDecimalDegrees(String value, String ref) {
        String result = "";
        try {
            // Expects three comma-separated rationals. Degrees are read from their numerator,
            // minutes and seconds as numerator / denominator. Example: 51/1,30/1,1234/100 with
            // ref N gives the seconds 12.34, and 51 + (12.34/60 + 30)/60 = 51.503428.
            String[] parts = value.split(",");
            String[] degreesPart = parts[0].split("/");
            String[] minutesPart = parts[1].split("/");
            String[] secondsPart = parts[2].split("/");
            int degrees = Integer.parseInt(degreesPart[0]);
            double minutes = Double.parseDouble(minutesPart[0]) / Double.parseDouble(minutesPart[1]);
            double seconds = Double.parseDouble(secondsPart[0]) / Double.parseDouble(secondsPart[1]);
            float fraction = (float) ((seconds / 60.0 + minutes) / 60.0);
            // Only the first letter of ref decides the sign: S or W in either case makes the value
            // negative.
            String prefix = ref.startsWith("s") || ref.startsWith("S") || ref.startsWith("w") || ref.startsWith("W") ? "-" : "";
            // %.6f follows the default locale, so the separator may be a comma; formatCoordinate
            // replaces it.
            return prefix + String.format("%.6f", Float.valueOf(fraction + degrees));
        } catch (Exception e) {
        }
        // Any malformed value, such as fewer than three parts, a part without a slash or text that
        // is not a number, ends in the catch and returns the empty string.
        return result;
    }

    // The same in the form a geo: Uri takes, with a decimal point whatever the locale
    static String formatCoordinate(String value, String ref) {
        return toDecimalDegrees(value, ref).replace(',', '.');
    }

    /**
     * Reformats a date string. When parsing fails, for example on an empty or null value, date
     * keeps its initial value, so the current date and time are formatted instead.
     */
    private static String convertDate(String value, String sourceFormat, String targetFormat) {
        Date date = new Date();
        SimpleDateFormat source = new SimpleDateFormat(sourceFormat);
        SimpleDateFormat target = new SimpleDateFormat(targetFormat);
        try {
            date = source.parse(value);
        } catch (Exception e) {
        }
        return target.format(date);
    }

    // Copies EXIF data from the source to the target file, replacing size and orientation tags
    public static void copyExifData(File source, File target, int width, int height) {
        // The rewritten JPEG goes to a temporary file beside the target, because ExifRewriter
        // reads the target while it writes the stream.
        String tempPath = target.getAbsolutePath() + ".tmp";
        OutputStream stream = null;
        File tempFile = null;
        try {
            tempFile = new File(tempPath);
            TiffOutputSet sourceSet = getOutputSet(source);
            TiffOutputSet targetSet = getOutputSet(target);
            // A target without EXIF takes the source's byte order, in which the copied fields are encoded.
            if (targetSet.getDirectories().isEmpty()) targetSet = new TiffOutputSet(sourceSet.byteOrder);
            // Ensures the target has an EXIF directory even when the source has none.
            targetSet.getOrCreateExifDirectory();
            List directories = sourceSet.getDirectories();
            for (int i = 0; i < directories.size(); i++) {
                TiffOutputDirectory sourceDirectory = (TiffOutputDirectory) directories.get(i);
                TiffOutputDirectory targetDirectory = getOrCreateDirectory(targetSet, sourceDirectory);
                if (targetDirectory != null) {
                    List fields = sourceDirectory.getFields();
                    for (int j = 0; j < fields.size(); j++) {
                        TiffOutputField field = (TiffOutputField) fields.get(j);
                        // Removing first keeps one field per tag, so a tag the target already has
                        // is replaced by the source's rather than added twice.
                        targetDirectory.removeField(field.tagInfo);
                        // Image size tags get the given width and height, since the saved image
                        // can differ in size from the source. A tag that cannot be created is
                        // simply left out.
                        if (field.tagInfo == ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH) {
                            try {
                                targetDirectory.add(TiffOutputField.create(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, targetSet.byteOrder, new Integer(width)));
                            } catch (Exception e) {
                            }
                        } else if (field.tagInfo == ExifTagConstants.EXIF_TAG_IMAGE_WIDTH_IFD0) {
                            try {
                                targetDirectory.add(TiffOutputField.create(ExifTagConstants.EXIF_TAG_IMAGE_WIDTH_IFD0, targetSet.byteOrder, new Integer(width)));
                            } catch (Exception e) {
                            }
                        } else if (field.tagInfo == ExifTagConstants.EXIF_TAG_IMAGE_WIDTH) {
                            try {
                                targetDirectory.add(TiffOutputField.create(ExifTagConstants.EXIF_TAG_IMAGE_WIDTH, targetSet.byteOrder, new Integer(width)));
                            } catch (Exception e) {
                            }
                        } else if (field.tagInfo == ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH) {
                            try {
                                targetDirectory.add(TiffOutputField.create(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, targetSet.byteOrder, new Integer(height)));
                            } catch (Exception e) {
                            }
                        } else if (field.tagInfo == ExifTagConstants.EXIF_TAG_IMAGE_HEIGHT_IFD0) {
                            try {
                                targetDirectory.add(TiffOutputField.create(ExifTagConstants.EXIF_TAG_IMAGE_HEIGHT_IFD0, targetSet.byteOrder, new Integer(height)));
                            } catch (Exception e) {
                            }
                        } else if (field.tagInfo == ExifTagConstants.EXIF_TAG_IMAGE_HEIGHT) {
                            try {
                                targetDirectory.add(TiffOutputField.create(ExifTagConstants.EXIF_TAG_IMAGE_HEIGHT, targetSet.byteOrder, new Integer(height)));
                            } catch (Exception e) {
                            }
                        } else if (field.tagInfo == ExifTagConstants.EXIF_TAG_ORIENTATION) {
                            // Orientation is written as 1, the EXIF value for an upright image,
                            // whatever the source said.
                            try {
                                targetDirectory.add(TiffOutputField.create(ExifTagConstants.EXIF_TAG_ORIENTATION, targetSet.byteOrder, new Integer(1)));
                            } catch (Exception e) {
                            }
                        } else {
                            // Every other field is copied unchanged from the source.
                            targetDirectory.add(field);
                        }
                    }
                }
            }
            stream = new BufferedOutputStream(new FileOutputStream(tempFile));
            new ExifRewriter().updateExifMetadataLossless(target, stream, targetSet);
            stream.close();
            // The target is replaced only when it could be deleted; otherwise it keeps its old
            // EXIF, and finally removes the temporary file.
            if (target.delete()) {
                tempFile.renameTo(target);
            }
        } catch (ImageReadException e) {
        } catch (ImageWriteException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
            // After a successful rename the temporary file no longer exists, so this only cleans
            // up after a failure.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    // Converts an EXIF rational GPS value to degrees, minutes and seconds
    private static String toDms(String value, String ref) {
        // Same parsing as toDecimalDegrees, but minutes and seconds are rounded and ref is
        // appended as it is. For example, "51/1,30/1,1234/100" with N gives 51°30'12''N, because
        // 12.34 rounds to 12.
        String result = "";
        try {
            String[] parts = value.split(",");
            String[] degreesPart = parts[0].split("/");
            String[] minutesPart = parts[1].split("/");
            String[] secondsPart = parts[2].split("/");
            int degrees = Integer.parseInt(degreesPart[0]);
            double minutes = Double.parseDouble(minutesPart[0]) / Double.parseDouble(minutesPart[1]);
            double seconds = Double.parseDouble(secondsPart[0]) / Double.parseDouble(secondsPart[1]);
            return String.format("%d", Integer.valueOf(degrees)) + "\u00b0"
                    + String.format("%d", Long.valueOf(Math.round(minutes))) + "'"
                    + String.format("%d", Long.valueOf(Math.round(seconds))) + "''" + ref;
        } catch (Exception e) {
        }
        return result;
    }

    // Returns the text in parentheses of values like "x (y)"
    private static String extractParenthesized(String value) {
        // Only a value with exactly one space, whose second part is wrapped in parentheses with
        // something inside, is reduced. "A (B)" returns B, while "A B", "A ()" and "A (B) C" come
        // back unchanged.
        String[] parts = value.split(" ");
        try {
            if (parts.length == 2 && parts[1].length() > 2 && parts[1].startsWith("(") && parts[1].endsWith(")")) {
                value = parts[1].substring(1, parts[1].length() - 1);
            }
        } catch (Exception e) {
        }
        return value;
    }

    public static String getHeapInfo() {
        // Native heap in whole MiB: 1048576 bytes is 2^20, and the remainder is cut off.
        return String.format("%d", Integer.valueOf((int) (Debug.getNativeHeapAllocatedSize() / 1048576L)));
    }

    /**
     * Every key has a default, so a fresh install gets a full set. An exception ends the method,
     * keeping only the fields read before it.
     */
    private void loadPreferences() {
        try {
            int textType = 1;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            asText = prefs.getBoolean("WatermarkAsText", true);
            watermarkType = prefs.getInt("WatermarkType", 0);
            // A stored type of 0 is derived from the older boolean: text gives 1 and picture gives
            // 2.
            if (watermarkType == 0) {
                watermarkType = !asText ? 2 : textType;
            }
            qrCodeText = prefs.getString("WatermarkQrCode", "[QR Code]");
            watermarkText = prefs.getString("WatermarkText", "Sample text");
            // A text that begins with one of these tokens and has no other percent sign is
            // completed with closing signs. The %datetime check must come first, because
            // "%datetime" also starts with "%date" and would otherwise become "%date%".
            if (watermarkText.lastIndexOf("%datetime") == 0 && watermarkText.lastIndexOf("%") == 0) {
                watermarkText = "%date% %time%";
            }
            if (watermarkText.lastIndexOf("%date") == 0 && watermarkText.lastIndexOf("%") == 0) {
                watermarkText = "%date%";
            }
            if (watermarkText.lastIndexOf("%filename") == 0 && watermarkText.lastIndexOf("%") == 0) {
                watermarkText = "%filename%";
            }
            transparency = prefs.getInt("WatermarkTransparency", 50);
            rotation = prefs.getInt("WatermarkRotation", 0);
            rotationStep = prefs.getInt("WatermarkRotationStep", 90);
            relativeSize = prefs.getInt("WatermarkRelativeSize", 50);
            textColor = prefs.getInt("WatermarkColor", Color.WHITE);
            fontIndex = prefs.getInt("WatermarkFont", 0);
            strokeColor = prefs.getInt("WatermarkStrokeColor", Color.GRAY);
            stroked = prefs.getBoolean("WatermarkStroked", true);
            strokeWidth = prefs.getFloat("WatermarkStrokeWidth", 3.0F);
            watermarkName = prefs.getString("WatermarkFileName", "");
            sourceFile = prefs.getString("SourceFileName", "");
            sourceRotation = prefs.getInt("SourceRotation", 0);
            useExifRotation = prefs.getBoolean("UseExifRotation", true);
            alignment = prefs.getInt("WatermarkAlignment", -1);
            margin = prefs.getFloat("WatermarkMargin", 3.0F);
            xPos = prefs.getFloat("WatermarkXPos", 50.0F);
            yPos = prefs.getFloat("WatermarkYPos", 50.0F);
            shadowed = prefs.getBoolean("WatermarkShadowed", true);
            shadowRadius = prefs.getFloat("WatermarkShadowRadius", 5.0F);
            shadowOffsetX = prefs.getFloat("WatermarkShadowOffsetX", 3.0F);
            shadowOffsetY = prefs.getFloat("WatermarkShadowOffsetY", 3.0F);
            shadowColor = prefs.getInt("WatermarkShadowColor", Color.BLACK);
            history[0] = prefs.getString("HistoryFileName0", "");
            history[1] = prefs.getString("HistoryFileName1", "");
            history[2] = prefs.getString("HistoryFileName2", "");
            history[3] = prefs.getString("HistoryFileName3", "");
            history[4] = prefs.getString("HistoryFileName4", "");
            history[5] = prefs.getString("HistoryFileName5", "");
            history[6] = prefs.getString("HistoryFileName6", "");
            history[7] = prefs.getString("HistoryFileName7", "");
            history[8] = prefs.getString("HistoryFileName8", "");
            history[9] = prefs.getString("HistoryFileName9", "");
            history[10] = prefs.getString("HistoryFileName10", "");
            history[11] = prefs.getString("HistoryFileName11", "");
            history[12] = prefs.getString("HistoryFileName12", "");
            history[13] = prefs.getString("HistoryFileName13", "");
            history[14] = prefs.getString("HistoryFileName14", "");
            history[15] = prefs.getString("HistoryFileName15", "");
            history[16] = prefs.getString("HistoryFileName16", "");
            history[17] = prefs.getString("HistoryFileName17", "");
            history[18] = prefs.getString("HistoryFileName18", "");
            history[19] = prefs.getString("HistoryFileName19", "");
            jpegQuality = prefs.getInt("TargetJpegQuality", 90);
            afterSaveOption = prefs.getInt("TargetAfterSaveOption", 0);
            // Any positive stored option is read as 2, the value the save dialog treats as share
            // after saving.
            if (afterSaveOption > 0) {
                afterSaveOption = 2;
            }
            resizeTarget = prefs.getBoolean("TargetResized", false);
            downsizeTo = prefs.getInt("TargetDownsizeTo", 800);
            autoDownsize = prefs.getBoolean("TargetAutoDownsizeEnabled", true);
            replaceOriginal = prefs.getBoolean("TargetReplaceOriginal", false);
            nameSuffix = prefs.getString("TargetNameAddition", "_wm");
            keepExif = prefs.getBoolean("TargetExifEnabled", true);
            customFolder = prefs.getString("CustomTargetFolder", "");
            // Folder type 2 selects the custom folder; any other value uses the source folder.
            customFolderEnabled = prefs.getInt("TargetFolderType", 1) == 2;
            use32BitBitmaps = prefs.getBoolean("Use32BitsForBitmaps", true);
            shareOption = prefs.getInt("ShareMenuOption", 0);
            browserPath = prefs.getString("PictureBrowserLastPath", "");
            // Both layout flags are fixed on, whatever was stored.
            fullScreen = true;
            largeLayout = true;
            appBuild = prefs.getInt("ApplicationBuild", -1);
            startCount = prefs.getInt("ApplicationStartCount", 0);
            saveCount = prefs.getInt("ApplicationSaveCount", 0);
            lastGoodWidth = prefs.getInt("LastGoodImageWidth", 0);
            lastGoodHeight = prefs.getInt("LastGoodImageHeight", 0);
            lastBadWidth = prefs.getInt("LastBadImageWidth", 0);
            lastBadHeight = prefs.getInt("LastBadImageHeight", 0);
            askOnExit = prefs.getBoolean("AskOnExit", false);
            // The source and the picture watermark are content Uris in this version
            imageUri = sourceFile.length() > 0 ? Uri.parse(sourceFile) : null;
            String watermarkUriText = prefs.getString("WatermarkFileUri", "");
            watermarkUri = watermarkUriText.length() > 0 ? Uri.parse(watermarkUriText) : null;
            flipHorizontal = prefs.getBoolean("ImageWatermarkFlipHorizontal", false);
            flipVertical = prefs.getBoolean("ImageWatermarkFlipVertical", false);
            recentWatermarkUris.clear();
            // Fills the 20 recent picture-watermark slots from indexed keys. Each slot always gets
            // a list entry, null when no Uri is stored.
            for (int i = 0; i < recentWatermarkNames.length; i++) {
                recentWatermarkNames[i] = prefs.getString(String.format(Locale.US, "WatermarkImageFileNameRecent[%d]", i), "");
                String recentUri = prefs.getString(String.format(Locale.US, "WatermarkImageFileUriRecent[%d]", i), "");
                recentWatermarkUris.add(recentUri.length() > 0 ? Uri.parse(recentUri) : null);
                recentWatermarkDetails[i] = prefs.getString(String.format(Locale.US, "WatermarkImageSettingsRecent[%d]", i), "");
            }
            // The free version uses fixed target options
            if (!licensed) {
                // These run after the stored values are read, so a free install ignores whatever
                // was stored for them.
                afterSaveOption = 0;
                resizeTarget = true;
                downsizeTo = 800;
                shareOption = 0;
            }
        } catch (Exception e) {
        }
    }

    // Deletes camera pictures other than the current source
    private void clearCameraCache() {
        // Only the camera subfolder of the cache is touched. An exception, including a null
        // listing, ends the cleanup quietly.
        try {
            File cacheDir = new File(getCacheDir(), "camera");
            if (cacheDir.isDirectory()) {
                String[] names = cacheDir.list();
                for (int i = 0; i < names.length; i++) {
                    // A file is kept when the current source Uri names it, so the picture in use
                    // survives.
                    if (sourceFile.lastIndexOf(names[i]) == -1) {
                        new File(cacheDir, names[i]).delete();
                    }
                }
                // Nothing follows the loop, so this return only skips the empty catch.
                return;
            }
        } catch (Exception e) {
        }
    }

    // Replaces placeholders in the watermark text with image and file details
    public final String expandPlaceholders(String text) {
        // Replaces each token only where it appears. %date% and %date-eur% give the same format,
        // as do %time% and %time-24%. The date and time tokens go through convertDate, so an empty
        // or unreadable photoDate shows the current date or time.
        if (text != null && text != "") {
            if (text.indexOf("%date%") != -1) {
                text = text.replace("%date%", convertDate(photoDate, "yyyy:MM:dd HH:mm:ss", "dd.MM.yyyy"));
            }
            if (text.indexOf("%date-eur%") != -1) {
                text = text.replace("%date-eur%", convertDate(photoDate, "yyyy:MM:dd HH:mm:ss", "dd.MM.yyyy"));
            }
            if (text.indexOf("%date-usa%") != -1) {
                text = text.replace("%date-usa%", convertDate(photoDate, "yyyy:MM:dd HH:mm:ss", "M/d/yy"));
            }
            if (text.indexOf("%date-bri%") != -1) {
                text = text.replace("%date-bri%", convertDate(photoDate, "yyyy:MM:dd HH:mm:ss", "dd/MM/yyyy"));
            }
            if (text.indexOf("%date-iso%") != -1) {
                text = text.replace("%date-iso%", convertDate(photoDate, "yyyy:MM:dd HH:mm:ss", "yyyy-MM-dd"));
            }
            if (text.indexOf("%time%") != -1) {
                text = text.replace("%time%", convertDate(photoDate, "yyyy:MM:dd HH:mm:ss", "HH:mm:ss"));
            }
            if (text.indexOf("%time-24%") != -1) {
                text = text.replace("%time-24%", convertDate(photoDate, "yyyy:MM:dd HH:mm:ss", "HH:mm:ss"));
            }
            if (text.indexOf("%time-12%") != -1) {
                text = text.replace("%time-12%", convertDate(photoDate, "yyyy:MM:dd HH:mm:ss", "h:mm:ss a"));
            }
            if (text.indexOf("%time-hm-24%") != -1) {
                text = text.replace("%time-hm-24%", convertDate(photoDate, "yyyy:MM:dd HH:mm:ss", "HH:mm"));
            }
            if (text.indexOf("%time-hm-12%") != -1) {
                text = text.replace("%time-hm-12%", convertDate(photoDate, "yyyy:MM:dd HH:mm:ss", "h:mm a"));
            }
            // File tokens are left in the text when their value is empty; the GPS and camera
            // tokens below are removed instead.
            if (text.indexOf("%filename%") != -1 && this.fileName != "" && this.fileName != null) {
                // %filename% and %filepath% drop everything from the last dot, if any. The -x forms
                // keep the extension.
                text = text.replace("%filename%", fileName.lastIndexOf(".") < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf(".")));
            }
            if (text.indexOf("%filepath%") != -1 && this.sourceMediaPath != "" && this.sourceMediaPath != null) {
                text = text.replace("%filepath%", sourceMediaPath.lastIndexOf(".") < 0 ? sourceMediaPath : sourceMediaPath.substring(0, sourceMediaPath.lastIndexOf(".")));
            }
            if (text.indexOf("%filename-x%") != -1 && this.fileName != "" && this.fileName != null) {
                text = text.replace("%filename-x%", this.fileName);
            }
            if (text.indexOf("%filepath-x%") != -1 && this.sourceMediaPath != "" && this.sourceMediaPath != null) {
                text = text.replace("%filepath-x%", this.sourceMediaPath);
            }
            if (text.indexOf("%dirpath%") != -1 && dirPath != "" && dirPath != null) {
                text = text.replace("%dirpath%", dirPath);
            }
            if (text.indexOf("%dirname%") != -1 && dirPath != "" && dirPath != null) {
                // Takes what follows the last slash: "a/b/c" gives "c", and a path without a slash
                // is returned whole.
                text = text.replace("%dirname%", dirPath.substring(dirPath.lastIndexOf("/") + 1, dirPath.length()));
            }
            // The size tokens stay in the text until imageWidth and imageHeight are above zero.
            if (text.indexOf("%width%") != -1 && imageWidth > 0) {
                text = text.replace("%width%", String.valueOf(imageWidth));
            }
            if (text.indexOf("%height%") != -1 && imageHeight > 0) {
                text = text.replace("%height%", String.valueOf(imageHeight));
            }
            if (text.indexOf("%lat%") != -1) {
                // Both the coordinate and its reference are needed; a value that cannot be parsed
                // still yields an empty string through toDecimalDegrees.
                if (gpsLatitude != "" && gpsLatitudeRef != "") {
                    text = text.replace("%lat%", toDecimalDegrees(gpsLatitude, gpsLatitudeRef));
                } else {
                    text = text.replace("%lat%", "");
                }
            }
            if (text.indexOf("%lat-dms%") != -1) {
                if (gpsLatitude != "" && gpsLatitudeRef != "") {
                    text = text.replace("%lat-dms%", toDms(gpsLatitude, gpsLatitudeRef));
                } else {
                    text = text.replace("%lat-dms%", "");
                }
            }
            if (text.indexOf("%lon%") != -1) {
                if (gpsLongitude != "" && gpsLongitudeRef != "") {
                    text = text.replace("%lon%", toDecimalDegrees(gpsLongitude, gpsLongitudeRef));
                } else {
                    text = text.replace("%lon%", "");
                }
            }
            if (text.indexOf("%lon-dms%") != -1) {
                if (gpsLongitude != "" && gpsLongitudeRef != "") {
                    text = text.replace("%lon-dms%", toDms(gpsLongitude, gpsLongitudeRef));
                } else {
                    text = text.replace("%lon-dms%", "");
                }
            }
            // cameraModel joins make and model with a space, so it is never empty after a
            // successful metadata read.
            if (text.indexOf("%camera%") != -1) {
                if (cameraModel != "") {
                    text = text.replace("%camera%", cameraModel);
                } else {
                    text = text.replace("%camera%", "");
                }
            }
            if (text.indexOf("%fnumber%") != -1) {
                if (fNumber != "") {
                    text = text.replace("%fnumber%", fNumber);
                } else {
                    text = text.replace("%fnumber%", "");
                }
            }
            if (text.indexOf("%exptime%") != -1) {
                if (exposureTime != "") {
                    text = text.replace("%exptime%", exposureTime);
                } else {
                    text = text.replace("%exptime%", "");
                }
            }
            if (text.indexOf("%iso%") != -1) {
                if (isoValue != "") {
                    text = text.replace("%iso%", isoValue);
                } else {
                    text = text.replace("%iso%", "");
                }
            }
            if (text.indexOf("%foclen%") != -1) {
                if (focalLength != "") {
                    text = text.replace("%foclen%", focalLength);
                } else {
                    text = text.replace("%foclen%", "");
                }
            }
            if (text.indexOf("%shutter%") != -1) {
                if (shutterSpeed != "") {
                    text = text.replace("%shutter%", shutterSpeed);
                } else {
                    text = text.replace("%shutter%", "");
                }
            }
            if (text.indexOf("%aperture%") != -1) {
                if (apertureValue != "") {
                    text = text.replace("%aperture%", apertureValue);
                } else {
                    text = text.replace("%aperture%", "");
                }
            }
        }
        return text;
    }

    /**
     * Copies the current values into the labels, icons and seek bars. It must run after the views
     * are bound in onCreate.
     */
    public final void updateControls() {
        sizeLabel.setText(String.valueOf(relativeSize) + "%");
        transparencyLabel.setText(String.valueOf(transparency) + "%");
        rotationLabel.setText(String.valueOf(rotation) + "\u00b0");
        // The rotation button shows only the user turn, not the EXIF part of totalRotation.
        switch (sourceRotation) {
            case 90:
                rotationButton.setImageResource(R.drawable.ic_btn_rotation_90);
                break;
            case 180:
                rotationButton.setImageResource(R.drawable.ic_btn_rotation_180);
                break;
            case 270:
                rotationButton.setImageResource(R.drawable.ic_btn_rotation_270);
                break;
            default:
                rotationButton.setImageResource(R.drawable.ic_btn_rotation_0);
                break;
        }
        // A manual alignment (0 or below) shows the icon for no alignment.
        switch (alignment) {
            case 1:
                alignButton.setImageResource(R.drawable.ic_btn_align_mm);
                break;
            case 2:
                alignButton.setImageResource(R.drawable.ic_btn_align_tl);
                break;
            case 3:
                alignButton.setImageResource(R.drawable.ic_btn_align_tm);
                break;
            case 4:
                alignButton.setImageResource(R.drawable.ic_btn_align_tr);
                break;
            case 5:
                alignButton.setImageResource(R.drawable.ic_btn_align_mr);
                break;
            case 6:
                alignButton.setImageResource(R.drawable.ic_btn_align_br);
                break;
            case 7:
                alignButton.setImageResource(R.drawable.ic_btn_align_bm);
                break;
            case 8:
                alignButton.setImageResource(R.drawable.ic_btn_align_bl);
                break;
            case 9:
                alignButton.setImageResource(R.drawable.ic_btn_align_ml);
                break;
            default:
                alignButton.setImageResource(R.drawable.ic_btn_align_none);
                break;
        }
        sizeSeek.setMax(100);
        sizeSeek.setProgress(relativeSize);
        transparencySeek.setMax(100);
        transparencySeek.setProgress(transparency);
        rotationSeek.setMax(360);
        // The seek bar covers 0 to 360, so the angle is shifted by 180: -45 is progress 135 and
        // 180 is the end of the bar.
        rotationSeek.setProgress(rotation + 180);
    }

    public final void openOptionsTab(int tabIndex) {
        Intent intent = new Intent(this, Options.class);
        intent.putExtra("tabIndex", tabIndex);
        startActivity(intent);
    }

    /**
     * Decodes the editor image at preview size. The steps run in order: it opens and measures the
     * source or the sample, updates the EXIF data and totalRotation, works out the preview size,
     * decodes with a power-of-two sample size, scales, and creates a fresh preview canvas. Each
     * step swallows its own exceptions, so a failure leaves the earlier fields as they were.
     */
    public final void loadSourceImage() {
        // Asks for collection before new bitmaps are allocated, as the old ones become unreachable
        // here.
        System.gc();
        sourceExists = false;
        sourceUri = imageUri;
        // sourceFile follows imageUri, so savePreferences stores the image now in the editor. With
        // no Uri the open below throws and the sample branch is taken.
        sourceFile = imageUri != null ? imageUri.toString() : "";
        // The stream is opened only to test that the image can be read; try-with-resources closes
        // it.
        try (InputStream stream = getContentResolver().openInputStream(sourceUri)) {
            sourceExists = stream != null;
        } catch (Exception e) {
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the size is read, and no pixels are allocated.
        options.inJustDecodeBounds = true;
        try {
            String path;
            String name;
            String dir;
            if (sourceExists) {
                sourceMissing = false;
                BitmapFactory.decodeStream(getContentResolver().openInputStream(sourceUri), null, options);
                sourceWidth = options.outWidth;
                sourceHeight = options.outHeight;
                int slashIndex = sourceFile.lastIndexOf("/");
                path = sourceFile;
                name = getFileNameFromUri(sourceUri);
                dir = sourceFile.substring(0, slashIndex);
            } else {
                // The message appears once per missing source and only when showMessages allows
                // it. showMessages is turned back on, so only the next missing-source message is
                // suppressed.
                if (!sourceMissing) {
                    String message = sourceFile != ""
                            ? getString(R.string.source_image_not_found) + ":\n" + sourceFile
                            : getString(R.string.source_image_not_specified);
                    if (showMessages) {
                        showMessage(message);
                    }
                    sourceMissing = true;
                    showMessages = true;
                }
                // Fall back to the sample image
                BitmapFactory.decodeResource(getResources(), R.drawable.sample_image_800px, options);
                sourceWidth = options.outWidth;
                sourceHeight = options.outHeight;
                int slashIndex = getString(R.drawable.sample_image_800px).lastIndexOf("/");
                int length = getString(R.drawable.sample_image_800px).length();
                path = getString(R.drawable.sample_image_800px);
                name = getString(R.drawable.sample_image_800px).substring(slashIndex + 1, length);
                dir = getString(R.drawable.sample_image_800px).substring(0, slashIndex);
            }
            sourceMediaPath = path;
            fileName = name;
            dirPath = dir;
            imageName = imageUri != null ? getFileNameFromUri(imageUri) : "";
            // With showFileNameOnly the label gets the display name; otherwise it gets the full
            // Uri text.
            if (!showFileNameOnly) {
                if (sourceFile.length() > 0) {
                    fileNameLabel.setText(sourceFile);
                }
            } else if (fileName.length() > 0) {
                fileNameLabel.setText(fileName);
            }
        } catch (Exception e) {
        }
        // Must run before the sizing below, because it sets totalRotation, and that decides
        // whether the preview is laid out turned.
        updateImageInfo();
        
        // Get the space available for the preview
        try {
            maxHeight = (int) Math.round(displayHeight * 0.5);
            maxWidth = (int) Math.round(displayWidth * 0.5);
            int controlsHeight;
            int controlsWidth;
            // The reserved sizes are in dp and are multiplied by density. In portrait the controls
            // sit below the preview; in landscape they take 50 dp below and 155 dp beside it. For
            // example, 2340 px high at density 3 with the large layout in full screen leaves 2340
            // - 230*3 = 1650 px.
            if (displayWidth < displayHeight) {
                if (largeLayout) {
                    controlsHeight = 230;
                } else {
                    controlsHeight = 180;
                }
                controlsWidth = 0;
            } else {
                controlsHeight = 50;
                controlsWidth = 155;
            }
            int reservedHeight = !fullScreenMode ? controlsHeight + 25 : controlsHeight;
            maxHeight = (int) (displayHeight - reservedHeight * density);
            maxWidth = (int) (displayWidth - controlsWidth * density);
        } catch (Exception e) {
        }
        
        // Get the preview dimensions and the sample size
        try {
            // Portrait fills the screen width first. For 90 and 270 the bitmap is scaled in source
            // orientation and turned when drawn, so its width is limited by the height budget and
            // its height is the screen width. For example, 4000x3000 on a 1080-wide screen at 0
            // degrees gives 1080x810.
            if (displayWidth < displayHeight) {
                if (totalRotation != 0 && totalRotation != 180) {
                    previewHeight = displayWidth;
                    previewWidth = Math.round(previewHeight * ((float) sourceWidth / sourceHeight));
                    if (previewWidth > maxHeight) {
                        previewWidth = maxHeight;
                        previewHeight = Math.round(previewWidth * ((float) sourceHeight / sourceWidth));
                    }
                } else {
                    previewWidth = displayWidth;
                    previewHeight = Math.round(previewWidth * ((float) sourceHeight / sourceWidth));
                    if (previewHeight > maxHeight) {
                        previewHeight = maxHeight;
                        previewWidth = Math.round(previewHeight * ((float) sourceWidth / sourceHeight));
                    }
                }
            } else if (totalRotation != 0 && totalRotation != 180) {
                previewWidth = maxHeight;
                previewHeight = Math.round(previewWidth * ((float) sourceHeight / sourceWidth));
                if (previewHeight > maxWidth) {
                    previewHeight = maxWidth;
                    previewWidth = Math.round(previewHeight * ((float) sourceWidth / sourceHeight));
                }
            } else {
                previewHeight = maxHeight;
                previewWidth = Math.round(previewHeight * ((float) sourceWidth / sourceHeight));
                if (previewWidth > maxWidth) {
                    previewWidth = maxWidth;
                    previewHeight = Math.round(previewWidth * ((float) sourceHeight / sourceWidth));
                }
            }
            // Subsampling is worked out only for sources of at least 8192 pixels. Both ratios are
            // integer divisions: 4000x3000 to 1080x810 compares 2190 with 2920, picks the width,
            // gives 4000/1080 = 3 and so an inSampleSize of 2.
            if (sourceHeight * sourceWidth * 2 >= 16384) {
                scaleByHeight = Math.abs(sourceHeight - previewHeight) >= Math.abs(sourceWidth - previewWidth);
                scaleRatio = scaleByHeight ? sourceHeight / previewHeight : sourceWidth / previewWidth;
                // Rounds the ratio down to a power of two. A ratio of 0, from a source smaller
                // than the preview, gives 0, which BitmapFactory treats as 1.
                options.inSampleSize = (int) Math.pow(2.0, Math.floor(Math.log(scaleRatio) / Math.log(2.0)));
            }
        } catch (Exception e) {
        }
        
        // Decode and scale the source
        try {
            // The same options are reused, so the sample size found above applies to the real
            // decode.
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            if (sourceExists) {
                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(sourceUri), null, options);
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sample_image_800px, options);
            }
            // createScaledBitmap can return its input when the size already matches; only a
            // separate original is recycled.
            scaledSource = Bitmap.createScaledBitmap(bitmap, previewWidth, previewHeight, true);
            if (scaledSource != bitmap) {
                bitmap.recycle();
            }
            System.gc();
            // From here on previewWidth and previewHeight are in screen orientation, which is what
            // renderPreview, the watermark scaling and onTouch expect.
            if (totalRotation == 90 || totalRotation == 270) {
                int previewWidth = this.previewWidth;
                this.previewWidth = previewHeight;
                previewHeight = previewWidth;
            }
        } catch (Exception e) {
        }
        try {
            // A new preview bitmap is made on every load. Full colour is tried first, and only an
            // out-of-memory error falls back to the 16-bit format.
            previewBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            previewCanvas = new Canvas(previewBitmap);
        } catch (OutOfMemoryError e) {
            System.gc();
            previewBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.RGB_565);
            previewCanvas = new Canvas(previewBitmap);
        }
        previewView.setImageBitmap(previewBitmap);
        // By default the label shows the pixel size. The other form estimates memory at 4 or 2
        // bytes per pixel: 4000x3000 at 4 bytes is 48000000 / 1048576 = 45.8 Mb.
        if (!showSizeInMb) {
            sourceSizeLabel.setText("RAM: "
                    + String.format("%.1f", Float.valueOf((use32BitBitmaps ? 4 : 2) * sourceWidth * sourceHeight / 1.048576E06F))
                    + " Mb");
        } else {
            sourceSizeLabel.setText(getString(R.string.size) + ": " + sourceWidth + "x" + sourceHeight);
        }
    }

    /**
     * Shifts the 20 entries down by one and puts path first, so the oldest entry is dropped.
     */
    public final void addToHistory(String path) {
        history[19] = history[18];
        history[18] = history[17];
        history[17] = history[16];
        history[16] = history[15];
        history[15] = history[14];
        history[14] = history[13];
        history[13] = history[12];
        history[12] = history[11];
        history[11] = history[10];
        history[10] = history[9];
        history[9] = history[8];
        history[8] = history[7];
        history[7] = history[6];
        history[6] = history[5];
        history[5] = history[4];
        history[4] = history[3];
        history[3] = history[2];
        history[2] = history[1];
        history[1] = history[0];
        history[0] = path;
    }

    /**
     * For text watermarks it frees both watermark bitmaps. For pictures it measures, subsamples,
     * decodes and flips the image. It depends on previewWidth and previewHeight, so it must run
     * after loadSourceImage.
     */
    public final void loadWatermarkImage() {
        if (watermarkType != 2) {
            if (watermarkBitmap != null) {
                watermarkBitmap.recycle();
            }
            watermarkBitmap = null;
            if (scaledWatermark != null) {
                scaledWatermark.recycle();
            }
            scaledWatermark = null;
            System.gc();
        } else {
            // A sticker name selects its drawable, a document Uri is decoded, anything else falls
            // back to the sample watermark, as in WatermarkTask.
            int watermarkResource = getWatermarkResource(watermarkName);
            // A sticker name wins over any stored Uri. A Uri counts only when DocumentsContract
            // accepts it as a document; anything else decodes the sample watermark.
            watermarkExists = watermarkResource == -1 && isDocument(watermarkUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                if (watermarkExists) {
                    BitmapFactory.decodeStream(getContentResolver().openInputStream(watermarkUri), null, options);
                    watermarkFileWidth = options.outWidth;
                    watermarkFileHeight = options.outHeight;
                } else {
                    BitmapFactory.decodeResource(getResources(), watermarkResource != -1 ? watermarkResource : R.drawable.sample_watermark_800px, options);
                    watermarkFileWidth = options.outWidth;
                    watermarkFileHeight = options.outHeight;
                }
            } catch (Exception e) {
            }
            // The bound for the decode uses the preview's own aspect ratio. A 2000x500 file on a
            // 1080x810 preview gets the bound 1080x810.
            int largerSide;
            int smallerSide;
            if (this.previewWidth > this.previewHeight) {
                largerSide = this.previewWidth;
                smallerSide = this.previewHeight;
            } else {
                smallerSide = this.previewWidth;
                largerSide = this.previewHeight;
            }
            scaledWatermarkWidth = watermarkFileWidth;
            scaledWatermarkHeight = watermarkFileHeight;
            if (watermarkFileWidth > largerSide) {
                scaledWatermarkWidth = largerSide;
                scaledWatermarkHeight = scaledWatermarkWidth * smallerSide / largerSide;
            }
            if (scaledWatermarkHeight > smallerSide) {
                scaledWatermarkHeight = smallerSide;
                scaledWatermarkWidth = largerSide * scaledWatermarkHeight / smallerSide;
            }
            try {
                // Only document images are subsampled. For the 2000x500 example the width gap
                // wins, and 2000/1080 = 1 gives a sample size of 1.
                if (watermarkExists && options.outHeight * options.outWidth * 2 >= 16384) {
                    scaleByHeight = Math.abs(options.outHeight - scaledWatermarkHeight) >= Math.abs(options.outWidth - scaledWatermarkWidth);
                    scaleRatio = scaleByHeight ? options.outHeight / scaledWatermarkHeight : options.outWidth / scaledWatermarkWidth;
                    options.inSampleSize = (int) Math.pow(2.0, Math.floor(Math.log(scaleRatio) / Math.log(2.0)));
                }
                // Turning bounds-only mode off makes the same options object decode the pixels.
                options.inJustDecodeBounds = false;
                if (watermarkExists) {
                    watermarkBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(watermarkUri), null, options);
                } else {
                    watermarkBitmap = BitmapFactory.decodeResource(getResources(), watermarkResource != -1 ? watermarkResource : R.drawable.sample_watermark_800px, options);
                }
                // Each flip returns a new bitmap. The horizontal flip is applied before the
                // vertical one.
                if (flipHorizontal) watermarkBitmap = flipBitmap(watermarkBitmap, 2);
                if (flipVertical) watermarkBitmap = flipBitmap(watermarkBitmap, 1);
                // The decoded size is kept for renderPreview, which scales from it on every draw.
                if (watermarkBitmap != null) {
                    watermarkWidth = watermarkBitmap.getWidth();
                    watermarkHeight = watermarkBitmap.getHeight();
                }
            } catch (Exception e) {
            }
        }
    }

    public final void showMessage(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        // Centres the toast and shifts it from the default offsets: half the x offset, and twice
        // the y offset upward.
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, -toast.getYOffset() * 2);
        toast.show();
    }

    /**
     * Redraws the whole preview canvas: the background, then the turned source, then the measured
     * and placed watermark with its shadow and stroke, then the selection frame. It also leaves
     * the hit box in boxLeft to boxBottom for onTouch. It must follow loadSourceImage and
     * loadWatermarkImage, whose bitmaps it draws.
     */
    public final void renderPreview() {
    	
    	// Get the preview dimensions
		int newWidth = previewWidth; 
        int newHeight = previewHeight;

		// Initialize
    	String[] lines = new String[0];

		// Draw background
		try {
			// The canvas is reused between calls, so it is filled first to wipe the previous
			// watermark (without the paint, whose blend mode would keep it).
			paint.setColor(0xffffffff);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			previewCanvas.drawColor(0xffffffff);
		} catch (Exception e) {
		}

		// Draw the image source
		try {
			Matrix mat = new Matrix();
			if (totalRotation == 0) {
				previewCanvas.drawBitmap(scaledSource, 0, 0, null);
	        } else if (totalRotation == 90) {
				// At 90 degrees the pivot is (w/2, w/2) with w the turned width, which is the
				// bitmap's height h. A point (x, y) lands on (h - y, x), so the bitmap fills the
				// canvas exactly.
				float rotationCenter = newWidth / 2.0F;
				mat.setRotate(totalRotation, rotationCenter, rotationCenter);
				previewCanvas.drawBitmap(scaledSource, mat, null);
	        } else if (totalRotation == 180) {
				// At 180 degrees the pivot is the canvas centre, so the image stays in place
				// upside down.
				mat.setRotate(totalRotation, newWidth / 2.0F, newHeight / 2.0F);
				previewCanvas.drawBitmap(scaledSource, mat, null);
	        } else if (totalRotation == 270) {
				// At 270 degrees the pivot is (H/2, H/2) with H the turned height, which is the
				// bitmap's width W. A point (x, y) lands on (y, W - x).
				float rotationCenter = newHeight / 2.0F;
				mat.setRotate(totalRotation, rotationCenter, rotationCenter);
				previewCanvas.drawBitmap(scaledSource, mat, null);
	        }
		} catch (Exception e) {
		    e.printStackTrace();
		}

		// Get text size
		int minDimension, maxDimension;
		// The shorter preview side sets the fallback text size, and the longer one sets the size
		// of a picture watermark.
		if (newWidth > newHeight) {
			minDimension = newHeight;
			maxDimension = newWidth;
		} else {
			minDimension = newWidth;
			maxDimension = newHeight;
		}
		float textSize = minDimension / 10.0F;
		int lineCount = 1;
    	int alpha = 0;
    	float textHeight = 0;
    	float textWidth = 0;

		// Measure the overlay
		try {

	        // Set transparency alpha value
            alpha = 255 - Math.round(transparency * 255 / 100);
	    	// The integer sum truncates before rounding: transparency 50 gives 12750 / 100 = 127
	    	// and alpha 128.
	    	if (alpha > 255) alpha = 255;
	    	if (alpha < 0) alpha = 0;
	        paint.setAlpha(alpha);
	        
	        // The longer side of the picture is set to relativeSize percent of the longer preview
	        // side, keeping the aspect ratio. For a 1080x810 preview, size 50 and an 800x400
	        // picture, that gives 540x270.
	        if (watermarkType == 2) {
    			// Create the scaled bitmap using the relative size
                int scaledWidth;
                int scaledHeight;
                if (watermarkWidth > watermarkHeight) { 
                	scaledWidth = maxDimension * relativeSize / 100;
	                if (watermarkWidth != 0) scaledHeight = watermarkHeight * scaledWidth / watermarkWidth; else scaledHeight = 0;
                } else {
                	scaledHeight = maxDimension * relativeSize / 100;
	                if (watermarkHeight != 0) scaledWidth = watermarkWidth * scaledHeight / watermarkHeight; else scaledWidth = 0;
                }
                // A zero side, from an empty picture or a tiny size, becomes 1x1, because
                // createScaledBitmap rejects zero sizes.
                if ((scaledHeight == 0) || (scaledWidth == 0)) {
                	scaledHeight = 1; scaledWidth = 1;
                }
                scaledWatermark = Bitmap.createScaledBitmap(watermarkBitmap, scaledWidth, scaledHeight, true);
    	    	textWidth = scaledWidth;
    	    	textHeight = scaledHeight;
            } else if (watermarkType == 1) {
                // Expansion runs only when the text contains a percent sign; otherwise text stays
                // empty and resolvedText is the raw text.
                String text = "";
		        // Perform expansions of dynamic text.
                if (watermarkText.indexOf("%") != -1) {
                
                    // Set image dimensions
                    imageWidth = sourceWidth;
                    imageHeight = sourceHeight;

                    // Resolve text
                    text = expandPlaceholders(watermarkText);
	            }
			    // Check if variable extraction was successful. Do not allow empty string rendered!
	            if ((text != "") && (text != null)) resolvedText = text; else resolvedText = watermarkText;
                
				// The typeface and the text size minDimension are set before measuring, so every
				// line is compared at the same size.
				if (fonts[fontIndex] != null) paint.setTypeface(fonts[fontIndex]);
	    		paint.setTextSize(minDimension);
				Rect rc = new Rect();

				// Get the individual lines
				lines = resolvedText.split("\n");
				lineCount = lines.length;

				// Split text to multiple lines, scan for longest line
				int longestLineLength = 0;
				// The loop always sets the index, because the first width is at least 0. With
				// equal widths the later line wins because of >=.
				int longestLineIndex = 1;

				// Get the longest line in the text
	    	    for (int i = 0; i <= (lineCount - 1); i++)
	    	    {
	    	    	paint.getTextBounds(lines[i], 0, lines[i].length(), rc);
	    	    	if (rc.width() >= longestLineLength) {
	    	    		longestLineLength = rc.width();
	    	    		longestLineIndex = i;
	    	    	}
	    	    }

		        // Measure size using the longest line
	        	paint.getTextBounds(lines[longestLineIndex], 0, lines[longestLineIndex].length(), rc);
			
	        	// Set text size
	        	if (longestLineLength > 0) {
    				textSize = newHeight * newWidth * relativeSize / (longestLineLength * 100);
	            	if (textSize < 1) textSize = 1;
	        	} else {
	        		textSize = minDimension / 10.0F;
	        	}
	        	paint.setTextSize(textSize);

				// Calculate text size using largest font and the longest line	    	    
	        	paint.getTextBounds(lines[longestLineIndex], 0, lines[longestLineIndex].length(), rc);
	    	    textWidth = rc.width();
	        	// Each line takes textSize in height, so three lines at 40 px give a 120 px box.
	        	textHeight = textSize * lineCount;
	        }
	        
	        // Calculate rotated width and height
	    	computeRotatedBounds(textWidth, textHeight, rotation);
    		
    		// Calculate center point position
    		computeCenter(newWidth, newHeight, rotatedWidth, rotatedHeight);
    		
		} catch (Exception e) {
		}

		// Draw the overlay
		try {
			// Watermark bounds (scaled bitmap size or the text size depending on the type)
	    	this.textWidth = textWidth;
	    	// The box is built from the unrotated size around the centre. The canvas rotation
	    	// below turns the drawing but not these fields.
	    	this.textHeight = textHeight;
	    	boxLeft = centerX - this.textWidth / 2.0F;
	    	boxTop = centerY - this.textHeight / 2.0F;
	    	boxRight = centerX + this.textWidth / 2.0F;
	    	boxBottom = centerY + this.textHeight / 2.0F;
		
			// Rotate canvas. Must draw all subsequent object before rotate() (restore).
			previewCanvas.save();
			// Everything drawn until restore, including the selection frame, is turned about the
			// watermark centre.
			previewCanvas.rotate(rotation, centerX, centerY);
	        
			// Shadow
			if (watermarkType == 1) {
	            if (shadowed) {
	            	int newShadowColor = ((alpha == 0) ? 1 : alpha) * 0x1000000 + shadowColor;
	            	// Radius and offsets are stored as percentages of the text size, so the shadow
	            	// scales with the text: radius 5 at size 120 gives 6 px.
	            	float radius = shadowRadius * textSize / 100;
	            	float dx = shadowOffsetX * textSize / 100;
	            	float dy = shadowOffsetY * textSize / 100;
	            	paint.setShadowLayer(radius, dx, dy, newShadowColor);
	            }
	            
                // Stroke
	            if (stroked) {
	            	// The outline is drawn first, so the fill drawn next covers its inner half.
	            	int newStrokeColor = ((alpha == 0) ? 1 : alpha) * 0x1000000 + strokeColor;
	        		paint.setStyle(Paint.Style.STROKE);
                    // The stroke width is also a percentage of the text size: 3 at size 120 gives
                    // 3.6 px.
                    float scaledStrokeWidth = strokeWidth * textSize / 100;
                    paint.setStrokeWidth(scaledStrokeWidth);
                    paint.setColor(newStrokeColor);
		            // Draw the stroke
		            int heightOffset = 0;
		            // Lines are drawn from the last one up. The last baseline sits at boxBottom
		            // and each earlier line one textSize higher: with 3 lines, size 40 and bottom
		            // 500, the baselines are 500, 460 and 420.
		            int lineIndex = lineCount;
	        	    while (lineIndex > 0) {
	        	    	previewCanvas.drawText(lines[lineIndex - 1], boxLeft, boxBottom - heightOffset, paint);
	        	    	lineIndex--;
	         			heightOffset += textSize;
	        	    }
	            }

	            // Fill
	    		paint.setStyle(Paint.Style.FILL);
	    		// The colour is set before the alpha, because setColor also replaces the paint's
	    		// alpha.
	    		paint.setColor(textColor);
	    		paint.setAlpha(alpha);
	            // Reset shadow to prevent compounding
	            if (stroked) paint.setShadowLayer(0, 0, 0, 0);
		        int heightOffset = 0;
	    	    // This loop uses up lineCount itself, so it must be the last use of the count.
	    	    while (lineCount > 0) {
	    	    	previewCanvas.drawText(lines[lineCount - 1], boxLeft, boxBottom - heightOffset, paint);
	    	    	lineCount--;
	     			heightOffset += textSize;
	    	    }
                // Clears the shadow so it does not carry over on the shared paint into the frame
                // or the next draw.
                paint.setShadowLayer(0, 0, 0, 0);

			// Draw the bitmap
			} else if (watermarkType == 2) {
	    		// The alpha is set again because the background step reset the paint's colour.
	    		paint.setAlpha(alpha);
	    		previewCanvas.drawBitmap(scaledWatermark, boxLeft, boxTop, paint);
			}
		} catch (Exception e) {
		}

		try {
		    // The frame colour is set before the selection check; the frame itself is drawn only
		    // while the watermark is selected.
		    paint.setColor(0xffff66ff);
			
			// Draw rectangle around the text/bitmap.
			if (selected) {
	    		// Full alpha keeps the frame visible whatever the transparency. The 4 px frame
	    		// sits just outside the watermark box.
	    		paint.setAlpha(255);
	    		paint.setStyle(Paint.Style.STROKE);
	            float frameWidth = 4;
	            paint.setStrokeWidth(frameWidth);
		        previewCanvas.drawRect(boxLeft - frameWidth, boxTop - frameWidth, 
		        		boxRight + frameWidth, boxBottom + frameWidth, paint);
			}

			// Restore unbound canvas
			previewCanvas.restore();

			// Swap the touch bounds for upright rotations
			if (rotation == 90 || rotation == -90 || rotation == 270) {
				// For exactly 90 and -90 the hit box becomes the upright footprint by swapping
				// width and height around the same center. Example: a 200 x 40 box becomes 40 wide
				// and 200 tall. Other angles keep the unrotated box.
				boxTop += (this.textHeight - this.textWidth) / 2.0F;
				boxBottom -= (this.textHeight - this.textWidth) / 2.0F;
				boxLeft += (this.textWidth - this.textHeight) / 2.0F;
				boxRight -= (this.textWidth - this.textHeight) / 2.0F;
			}
			// The ImageView already holds previewBitmap, which was drawn in place, so an
			// invalidate is enough to show it.
			previewView.invalidate();
    	} catch (Exception e) {
		}
		
	}

    public final void showAlert(String message) {
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(getString(R.string.app_name))
        .setMessage(message)
        .setPositiveButton(R.string.ok, null)
        .show();
    }

    /**
     * Resets every EXIF field first, so an image without EXIF never keeps the previous image's
     * values. It then reads them with ExifInterface and Sanselan and derives totalRotation.
     */
    public final void updateImageInfo() {
        exifRotation = 0;
        photoDate = "";
        cameraModel = "";
        gpsLatitude = "";
        gpsLatitudeRef = "";
        gpsLongitude = "";
        gpsLongitudeRef = "";
        fNumber = "";
        exposureTime = "";
        isoValue = "";
        focalLength = "";
        shutterSpeed = "";
        apertureValue = "";
        if (sourceExists) {
            String orientation = "";
            try {
                ExifInterface exif = new ExifInterface(getContentResolver().openInputStream(sourceUri));
                orientation = exif.getAttribute("Orientation");
                dateTime = exif.getAttribute("DateTime");
                // A missing tag returns null, and trim throws. The fields read before it keep
                // their values and the rest stay empty, so dateTime must be read before the GPS
                // tags.
                gpsLatitude = exif.getAttribute("GPSLatitude").trim();
                gpsLatitudeRef = exif.getAttribute("GPSLatitudeRef").trim();
                gpsLongitude = exif.getAttribute("GPSLongitude").trim();
                gpsLongitudeRef = exif.getAttribute("GPSLongitudeRef").trim();
            } catch (Exception e) {
            }
            try {
                // The cast throws for images that are not JPEG, and all these values then stay
                // empty.
                JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(getContentResolver().openInputStream(sourceUri), fileName);
                photoDate = getExifValue(metadata, ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
                cameraModel = getExifValue(metadata, ExifTagConstants.EXIF_TAG_MAKE) + " " + getExifValue(metadata, ExifTagConstants.EXIF_TAG_MODEL);
                fNumber = extractParenthesized(getExifValue(metadata, ExifTagConstants.EXIF_TAG_FNUMBER));
                exposureTime = extractParenthesized(getExifValue(metadata, ExifTagConstants.EXIF_TAG_EXPOSURE_TIME));
                isoValue = getExifValue(metadata, ExifTagConstants.EXIF_TAG_ISO);
                focalLength = extractParenthesized(getExifValue(metadata, ExifTagConstants.EXIF_TAG_FOCAL_LENGTH));
                shutterSpeed = extractParenthesized(getExifValue(metadata, ExifTagConstants.EXIF_TAG_SHUTTER_SPEED_VALUE));
                apertureValue = extractParenthesized(getExifValue(metadata, ExifTagConstants.EXIF_TAG_APERTURE_VALUE));
            } catch (Exception e) {
            }
            // DateTime is the fallback when the original date is missing.
            if (photoDate == "" && dateTime != "") {
                photoDate = dateTime;
            }
            if (orientation == null) {
                orientation = "";
            }
            // EXIF orientation 1 is upright, 3 is turned 180, and 6 and 8 need 90 and 270. Other
            // values, such as the mirrored ones, leave 0.
            if (orientation.lastIndexOf("1") == 0) {
                exifRotation = 0;
            } else if (orientation.lastIndexOf("3") == 0) {
                exifRotation = 180;
            } else if (orientation.lastIndexOf("6") == 0) {
                exifRotation = 90;
            } else if (orientation.lastIndexOf("8") == 0) {
                exifRotation = 270;
            }
        }
        // This runs even without a source, so the sample image follows the user turn alone.
        totalRotation = sourceRotation;
        if (useExifRotation) {
            totalRotation += exifRotation;
        }
        if (totalRotation >= 360) {
            totalRotation -= 360;
        }
    }

    public final void showAbout() {
        startActivity(new Intent(this, DialogAbout.class));
    }

    /**
     * Each entry gets its own OptionsDialogClickListener code. The dialog is passed along so that
     * the listener can close it.
     */
    public final void showSourceMenu() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_menu_open);
        dialog.setTitle(R.string.main_tv_menu_select_source);
        dialog.setCancelable(true);
        menuLoadButton = (ImageButton) dialog.findViewById(R.id.main_ib_menu_load);
        menuLoadButton.setOnClickListener(new OptionsDialogClickListener(this, dialog, 2));
        menuLoadText = (TextView) dialog.findViewById(R.id.main_tv_menu_load);
        menuLoadText.setOnClickListener(new OptionsDialogClickListener(this, dialog, 3));
        menuCameraButton = (ImageButton) dialog.findViewById(R.id.main_ib_menu_camera);
        menuCameraButton.setOnClickListener(new OptionsDialogClickListener(this, dialog, 23));
        menuCameraText = (TextView) dialog.findViewById(R.id.main_tv_menu_camera);
        menuCameraText.setOnClickListener(new OptionsDialogClickListener(this, dialog, 23));
        menuMultipleButton = (ImageButton) dialog.findViewById(R.id.main_ib_menu_select_multiple);
        menuMultipleButton.setOnClickListener(new OptionsDialogClickListener(this, dialog, 24));
        menuMultipleText = (TextView) dialog.findViewById(R.id.main_tv_menu_select_multiple);
        menuMultipleText.setOnClickListener(new OptionsDialogClickListener(this, dialog, 24));
        dialog.findViewById(R.id.main_ib_menu_background).setOnClickListener(new OptionsDialogClickListener(this, dialog, 4));
        dialog.findViewById(R.id.main_tv_menu_background).setOnClickListener(new OptionsDialogClickListener(this, dialog, 5));
        dialog.findViewById(R.id.main_tv_menu_tutorial).setOnClickListener(new OptionsDialogClickListener(this, dialog, 0));
        // Rolling back needs an earlier image
        View rollbackButton = dialog.findViewById(R.id.main_ib_menu_rollback);
        View rollbackText = dialog.findViewById(R.id.main_tv_menu_rollback);
        rollbackButton.setOnClickListener(new OptionsDialogClickListener(this, dialog, 8));
        rollbackText.setOnClickListener(new OptionsDialogClickListener(this, dialog, 9));
        // The rollback entries are disabled until keepPreviousImage has stored an image.
        rollbackButton.setEnabled(!previousUris.isEmpty());
        rollbackText.setEnabled(!previousUris.isEmpty());
        dialog.show();
    }

    /**
     * Alignment choices go into alignAtOpen through MainClickListener, and the margin into
     * pendingMargin, until the OK listener (code 10) acts on them.
     */
    public final void showAlignDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_align);
        dialog.setTitle(R.string.dialog_align_title);
        dialog.setCancelable(true);
        alignAtOpen = alignment;
        pendingMargin = margin;
        ((Button) dialog.findViewById(R.id.dialog_align_btn_ok))
                .setOnClickListener(new OptionsDialogClickListener(this, dialog, 10));
        alignTopLeftButton = (ImageButton) dialog.findViewById(R.id.btn_align_tl);
        alignTopLeftButton.setOnClickListener(new MainClickListener(this, 13));
        alignTopMiddleButton = (ImageButton) dialog.findViewById(R.id.btn_align_tm);
        alignTopMiddleButton.setOnClickListener(new MainClickListener(this, 14));
        alignTopRightButton = (ImageButton) dialog.findViewById(R.id.btn_align_tr);
        alignTopRightButton.setOnClickListener(new MainClickListener(this, 15));
        alignMiddleLeftButton = (ImageButton) dialog.findViewById(R.id.btn_align_ml);
        alignMiddleLeftButton.setOnClickListener(new MainClickListener(this, 16));
        alignCenterButton = (ImageButton) dialog.findViewById(R.id.btn_align_mm);
        alignCenterButton.setOnClickListener(new MainClickListener(this, 17));
        alignMiddleRightButton = (ImageButton) dialog.findViewById(R.id.btn_align_mr);
        alignMiddleRightButton.setOnClickListener(new MainClickListener(this, 18));
        alignBottomLeftButton = (ImageButton) dialog.findViewById(R.id.btn_align_bl);
        alignBottomLeftButton.setOnClickListener(new MainClickListener(this, 19));
        alignBottomMiddleButton = (ImageButton) dialog.findViewById(R.id.btn_align_bm);
        alignBottomMiddleButton.setOnClickListener(new MainClickListener(this, 20));
        alignBottomRightButton = (ImageButton) dialog.findViewById(R.id.btn_align_br);
        alignBottomRightButton.setOnClickListener(new MainClickListener(this, 21));
        marginLabel = (TextView) dialog.findViewById(R.id.dialog_align_tv_margin);
        marginLabel.setText(new DecimalFormat("#.#").format(margin) + "%");
        marginSeekBar = (SeekBar) dialog.findViewById(R.id.dialog_align_sb_margin);
        // The margin is picked in tenths of a percent, 0 to 10.
        marginSeekBar.setMax(100);
        // The slider works in tenths of a percent: a margin of 3.0 is progress 30.
        marginSeekBar.setProgress((int) (margin * 10));
        marginSeekBar.setOnSeekBarChangeListener(marginListener);
        marginInput = (EditText) dialog.findViewById(R.id.dialog_align_et_margin);
        marginInput.setText(new DecimalFormat("#.#").format(margin));
        dialog.findViewById(R.id.dialog_align_btn_margin_ok).setOnClickListener(new OptionsDialogClickListener(this, dialog, 11));
        updateAlignButtons();
        dialog.show();
    }

    /**
     * Only the button whose code matches alignAtOpen shows the on icon, so a manual position
     * highlights none of them.
     */
    public final void updateAlignButtons() {
        alignBottomRightButton.setImageResource(alignAtOpen == 6 ? R.drawable.ic_btn_align_on : R.drawable.ic_btn_align_off);
        alignBottomMiddleButton.setImageResource(alignAtOpen == 7 ? R.drawable.ic_btn_align_on : R.drawable.ic_btn_align_off);
        alignBottomLeftButton.setImageResource(alignAtOpen == 8 ? R.drawable.ic_btn_align_on : R.drawable.ic_btn_align_off);
        alignMiddleRightButton.setImageResource(alignAtOpen == 5 ? R.drawable.ic_btn_align_on : R.drawable.ic_btn_align_off);
        alignCenterButton.setImageResource(alignAtOpen == 1 ? R.drawable.ic_btn_align_on : R.drawable.ic_btn_align_off);
        alignMiddleLeftButton.setImageResource(alignAtOpen == 9 ? R.drawable.ic_btn_align_on : R.drawable.ic_btn_align_off);
        alignTopRightButton.setImageResource(alignAtOpen == 4 ? R.drawable.ic_btn_align_on : R.drawable.ic_btn_align_off);
        alignTopMiddleButton.setImageResource(alignAtOpen == 3 ? R.drawable.ic_btn_align_on : R.drawable.ic_btn_align_off);
        alignTopLeftButton.setImageResource(alignAtOpen != 2 ? R.drawable.ic_btn_align_off : R.drawable.ic_btn_align_on);
    }

    /**
     * Builds the save dialog for the current image. It derives the base name and extension from
     * the source, chooses the folder, and restricts the options to the free set unless licensed.
     */
    public final void showSaveDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setContentView(R.layout.dialog_save);
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_save);
        dialog.setTitle(R.string.dialog_save_title);
        dialog.setCancelable(true);
        if (fullScreen) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        EditText targetNameInput = (EditText) dialog.findViewById(R.id.dialog_save_et_target);
        TextView sourcePathLabel = (TextView) dialog.findViewById(R.id.dialog_save_tv_sourcepath);
        targetPathLabel = (TextView) dialog.findViewById(R.id.dialog_save_tv_targetpath);
        RadioButton defaultFolderRadio = (RadioButton) dialog.findViewById(R.id.dialog_save_rb_default_folder);
        RadioButton customFolderRadio = (RadioButton) dialog.findViewById(R.id.dialog_save_rb_custom_folder);
        browseButton = (ImageButton) dialog.findViewById(R.id.dialog_save_ib_browse);
        TextView sourceSizeText = (TextView) dialog.findViewById(R.id.dialog_save_tv_sourcesize);
        CheckBox resizeCheck = (CheckBox) dialog.findViewById(R.id.dialog_save_cb_resize);
        CheckBox autoShareCheck = (CheckBox) dialog.findViewById(R.id.dialog_save_cb_autoshare);
        EditText downsizeInput = (EditText) dialog.findViewById(R.id.dialog_save_et_downsizeto);
        extensionSpinner = (Spinner) dialog.findViewById(R.id.dialog_save_spn_extension);
        LinearLayout optionsLayout = (LinearLayout) dialog.findViewById(R.id.dialog_save_layout_options);
        LinearLayout trialWarningLayout = (LinearLayout) dialog.findViewById(R.id.dialog_save_trial_warning);
        ImageButton aboutButton = (ImageButton) dialog.findViewById(R.id.dialog_save_ib_about);
        // The free version disables resizing, auto-share, the size field and the extension choice,
        // and hides the option block.
        if (licensed) {
            trialWarningLayout.setVisibility(View.GONE);
            resizeCheck.setEnabled(true);
            autoShareCheck.setEnabled(true);
            downsizeInput.setEnabled(true);
            extensionSpinner.setEnabled(true);
            optionsLayout.setVisibility(View.VISIBLE);
        } else {
            trialWarningLayout.setVisibility(View.VISIBLE);
            resizeCheck.setEnabled(false);
            autoShareCheck.setEnabled(false);
            downsizeInput.setEnabled(false);
            extensionSpinner.setEnabled(false);
            optionsLayout.setVisibility(View.GONE);
        }
        defaultFolderRadio.setChecked(!customFolderEnabled);
        customFolderRadio.setChecked(customFolderEnabled);
        // "[?]" remains the folder shown when the source path cannot be split.
        this.sourceFolder = "[?]";
        extension = ".jpg";
        String baseName;
        // For "photo.png" the base is "photo" and the extension .png. The match is case-sensitive,
        // so ".PNG" gives .jpg. A name without a dot throws, leaving "sample" and .jpg.
        if (sourceExists) {
            sourcePathLabel.setText(sourceFile);
            baseName = "sample";
            try {
                int slashIndex = sourceFile.lastIndexOf("/");
                int dotIndex = fileName.lastIndexOf(".");
                this.sourceFolder = sourceFile.substring(0, slashIndex);
                baseName = fileName.substring(0, dotIndex);
                if (fileName.substring(dotIndex, fileName.length()).lastIndexOf(".png") == -1) {
                    extension = ".jpg";
                } else {
                    extension = ".png";
                }
            } catch (Exception e) {
            }
        } else {
            // Without a source, the folder is addwatermark under external storage, created if
            // missing.
            try {
                File dir = new File(Environment.getExternalStorageDirectory() + "/addwatermark");
                dir.mkdirs();
                this.sourceFolder = dir.getAbsolutePath();
            } catch (Exception e) {
            }
            sourcePathLabel.setText(this.sourceFolder);
            baseName = "sample";
        }
        if (!this.sourceFolder.endsWith("/")) {
            this.sourceFolder = this.sourceFolder + "/";
        }
        // The proposed name is the base plus the configured suffix, such as "photo_wm".
        targetNameInput.setText(baseName + nameSuffix);
        String bits = use32BitBitmaps ? "32" : "24";
        sourceSizeText.setText("(" + sourceWidth + "x" + sourceHeight + ", " + bits + "bit)");
        // The path label and the browse button are shown only for a custom folder.
        if (customFolderEnabled) {
            targetFolder = customFolder;
            targetPathLabel.setVisibility(View.VISIBLE);
            browseButton.setVisibility(View.VISIBLE);
        } else {
            targetFolder = this.sourceFolder;
            targetPathLabel.setVisibility(View.GONE);
            browseButton.setVisibility(View.GONE);
        }
        targetPathLabel.setText(customFolder + "/");
        defaultFolderRadio.setOnClickListener(new MainClickListener(this, 39));
        customFolderRadio.setOnClickListener(new MainClickListener(this, 40));
        extensionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        extensionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        extensionSpinner.setAdapter(extensionAdapter);
        // Only .jpg is offered in the free version, so position 0 is always .jpg.
        extensionAdapter.add(".jpg");
        if (licensed) {
            extensionAdapter.add(".png");
        }
        extensionSpinner.setSelection(0);
        // A save from this dialog is for the current image and takes the name typed here
        originalExtension = extension;
        autoMode = false;
        // Asks for write access before the user presses save, on systems that still need it.
        checkStorageAccess();
        extensionSpinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this, 0));
        ((Button) dialog.findViewById(R.id.dialog_save_btn_save))
                .setOnClickListener(new SaveWatermarkClickListener(this, downsizeInput, targetNameInput, dialog));
        resizeCheck.setChecked(resizeTarget);
        resizeCheck.setOnClickListener(new MainClickListener(this, 41));
        // The box reflects afterSaveOption 2, which loadPreferences produces for any positive
        // stored value.
        autoShareCheck.setChecked(afterSaveOption == 2);
        autoShareCheck.setOnClickListener(new ColorInputClickListener(this, autoShareCheck, 1));
        downsizeInput.setText(String.valueOf(downsizeTo));
        browseButton.setOnClickListener(new MainClickListener(this, 34));
        targetPathLabel.setOnClickListener(new MainClickListener(this, 34));
        aboutButton.setOnClickListener(new MainButtonClickListener(this, 3));
        dialog.show();
    }

    /**
     * The chosen folder returns in onActivityResult under request code 4.
     */
    public final void browseTargetFolder() {
        Intent intent = new Intent(this, DialogBrowse.class);
        intent.putExtra("CustomTargetFolder", customFolder);
        startActivityForResult(intent, 4);
    }

    /**
     * sizeAtOpen keeps the value from when the dialog opened; the plus and minus buttons go
     * through MainClickListener codes 35 and 36.
     */
    public final void showSizeDialog() {
        Dialog dialog = new Dialog(this, R.style.number_dialog);
        dialog.setContentView(R.layout.dialog_size_number);
        dialog.setCancelable(true);
        sizeAtOpen = relativeSize;
        sizeInput = (EditText) dialog.findViewById(R.id.dialog_et_number);
        sizeInput.setText(String.valueOf(relativeSize));
        plusButton = (ImageButton) dialog.findViewById(R.id.dialog_ib_plus);
        plusButton.setOnClickListener(new MainClickListener(this, 35));
        minusButton = (ImageButton) dialog.findViewById(R.id.dialog_ib_minus);
        minusButton.setOnClickListener(new MainClickListener(this, 36));
        ((Button) dialog.findViewById(R.id.dialog_btn_ok))
                .setOnClickListener(new OptionsDialogClickListener(this, dialog, 12));
        dialog.show();
    }

    public final void showTransparencyDialog() {
        Dialog dialog = new Dialog(this, R.style.number_dialog);
        dialog.setContentView(R.layout.dialog_transparency_number);
        dialog.setCancelable(true);
        transparencyAtOpen = transparency;
        transparencyInput = (EditText) dialog.findViewById(R.id.dialog_et_number);
        transparencyInput.setText(String.valueOf(transparency));
        plusButton = (ImageButton) dialog.findViewById(R.id.dialog_ib_plus);
        plusButton.setOnClickListener(new MainClickListener(this, 37));
        minusButton = (ImageButton) dialog.findViewById(R.id.dialog_ib_minus);
        minusButton.setOnClickListener(new MainClickListener(this, 38));
        ((Button) dialog.findViewById(R.id.dialog_btn_ok))
                .setOnClickListener(new OptionsDialogClickListener(this, dialog, 13));
        dialog.show();
    }

    /**
     * Both rotationAtOpen and pendingRotation start at the current angle; the plus and minus
     * buttons use MainButtonClickListener instead.
     */
    public final void showRotationDialog() {
        Dialog dialog = new Dialog(this, R.style.number_dialog);
        dialog.setContentView(R.layout.dialog_rotation_number);
        dialog.setCancelable(true);
        rotationAtOpen = rotation;
        pendingRotation = rotation;
        rotationInput = (EditText) dialog.findViewById(R.id.dialog_et_number);
        rotationInput.setText(String.valueOf(rotation));
        plusButton = (ImageButton) dialog.findViewById(R.id.dialog_ib_plus);
        plusButton.setOnClickListener(new MainButtonClickListener(this, 0));
        minusButton = (ImageButton) dialog.findViewById(R.id.dialog_ib_minus);
        minusButton.setOnClickListener(new MainButtonClickListener(this, 1));
        ((Button) dialog.findViewById(R.id.dialog_btn_ok))
                .setOnClickListener(new OptionsDialogClickListener(this, dialog, 14));
        dialog.show();
    }

    /**
     * Fills the details dialog from the fields set by loadSourceImage and updateImageInfo. Empty
     * values show as "-".
     */
    public final void showImageDetails() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setContentView(R.layout.dialog_image_details);
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_about);
        dialog.setTitle(R.string.dialog_image_details_title);
        dialog.setCancelable(true);
        if (fullScreen) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        TextView pathView = (TextView) dialog.findViewById(R.id.dialog_image_details_path);
        TextView sizeView = (TextView) dialog.findViewById(R.id.dialog_image_details_size_value);
        TextView dateView = (TextView) dialog.findViewById(R.id.dialog_image_details_date_value);
        TextView orientationView = (TextView) dialog.findViewById(R.id.dialog_image_details_orientation_value);
        TextView cameraView = (TextView) dialog.findViewById(R.id.dialog_image_details_camera_value);
        TextView fNumberView = (TextView) dialog.findViewById(R.id.dialog_image_details_fnumber_value);
        TextView exposureTimeView = (TextView) dialog.findViewById(R.id.dialog_image_details_exposuretime_value);
        TextView isoView = (TextView) dialog.findViewById(R.id.dialog_image_details_iso_value);
        TextView focalLengthView = (TextView) dialog.findViewById(R.id.dialog_image_details_focallength_value);
        TextView shutterSpeedView = (TextView) dialog.findViewById(R.id.dialog_image_details_shutterspeed_value);
        TextView apertureView = (TextView) dialog.findViewById(R.id.dialog_image_details_aperturevalue_value);
        TextView latitudeView = (TextView) dialog.findViewById(R.id.dialog_image_details_latitude_value);
        TextView longitudeView = (TextView) dialog.findViewById(R.id.dialog_image_details_longitude_value);
        ((Button) dialog.findViewById(R.id.dialog_image_details_btn_ok))
                .setOnClickListener(new OptionsDialogClickListener(this, dialog, 1));
        dialog.findViewById(R.id.dialog_image_details_btn_map).setOnClickListener(new MainButtonClickListener(this, 2));
        // The map button needs both coordinates.
        dialog.findViewById(R.id.dialog_image_details_btn_map).setEnabled(gpsLatitude != "" && gpsLongitude != "");
        int fileSizeKb = 0;
        try {
            // The file size comes from reading the whole source into memory; a read failure shows
            // 0 kB.
            fileSizeKb = (int) (readBytes(sourceUri).length / 1024L);
        } catch (Exception e) {
        }
        pathView.setText(sourceFile);
        sizeView.setText(sourceWidth + "x" + sourceHeight + " px, " + fileSizeKb + " kB");
        if (photoDate != "") {
            dateView.setText(photoDate);
        } else {
            dateView.setText("-");
        }
        orientationView.setText(String.valueOf(exifRotation) + "\u00b0");
        if (cameraModel != "") {
            cameraView.setText(cameraModel);
        } else {
            cameraView.setText("-");
        }
        if (fNumber != "") {
            fNumberView.setText(fNumber);
        } else {
            fNumberView.setText("-");
        }
        if (exposureTime != "") {
            exposureTimeView.setText(exposureTime);
        } else {
            exposureTimeView.setText("-");
        }
        if (isoValue != "") {
            isoView.setText(isoValue);
        } else {
            isoView.setText("-");
        }
        if (focalLength != "") {
            focalLengthView.setText(focalLength);
        } else {
            focalLengthView.setText("-");
        }
        if (shutterSpeed != "") {
            shutterSpeedView.setText(shutterSpeed);
        } else {
            shutterSpeedView.setText("-");
        }
        if (apertureValue != "") {
            apertureView.setText(apertureValue);
        } else {
            apertureView.setText("-");
        }
        String latitude = "";
        // The reference is appended as read, so a missing reference just leaves no letter.
        if (gpsLatitude != "") {
            latitude = toDms(gpsLatitude, gpsLatitudeRef);
        }
        if (latitude != "") {
            latitudeView.setText(latitude);
        } else {
            latitudeView.setText("-");
        }
        String longitude = "";
        if (gpsLongitude != "") {
            longitude = toDms(gpsLongitude, gpsLongitudeRef);
        }
        if (longitude != "") {
            longitudeView.setText(longitude);
        } else {
            longitudeView.setText("-");
        }
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters. Preferences come first, because they decide the window flags; share
        // intents set the source before the views are bound; the first-run dialog can silence one
        // message; and the first load and render need the views, fonts, display size and paint set
        // up before them.
        super.onCreate(savedInstanceState);
        
        // fullScreen is read here and must be known before the window flags below are set.
        loadPreferences();
        
        // Set screen options
        if (fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullScreenMode = true;
        } else {
            fullScreenMode = false;
        }
        
        // Count number of starts of the main activity
        if (startCount < 999999) startCount++;

        // requestWindowFeature must be called before setContentView.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.main);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_titlebar);

        // Get Android version and user country
        sdkVersion = Build.VERSION.SDK_INT;
        // The three-letter country code picks the language of the first-run and release-note
        // texts.
        country = getResources().getConfiguration().locale.getISO3Country();
        
        // Preview image path
        launchedByIntent = false;
        Intent intent = getIntent();
        Uri referrer = getReferrer();
        // The sender's host is recorded only for real share intents, not for a reopen from the
        // history (extra 22).
        sharedFrom = referrer != null && intent.getIntExtra("ReopenFromHistory", 0) != 22
                && (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) ? referrer.getHost() : "";
        Bundle extras = intent.getExtras();

        // Open selected file
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // A single shared image becomes both the editor image and the only entry of the run
            // lists.
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                try {
                    multipleImages = false;
                    Uri mediaUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                    // Fall back to the URI path if no local path is found
                    String mediaPath = getRealPathFromUri(mediaUri);
                    // Providers without _data fall back to the Uri's path component.
                    if (mediaPath == null) mediaPath = mediaUri.getPath();
                    // An image reopened from the history is only edited, never auto-processed.
                    launchedByIntent = intent.getIntExtra("ReopenFromHistory", 0) != 22;
                    imageUri = mediaUri;
                    sourceRotation = 0;
                    selectedFiles = new String[1];
                    selectedFiles[0] = mediaPath;
                    sourceUris.add(mediaUri);
                    sourcePaths.add(getFileNameFromUri(mediaUri));
                } catch (Exception e) {
                    // Action canceled or other error
                }
            } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
                // A text-only share holds no image: the screen closes here, before the controls
                // and listeners are set up.
                finish();
                return;
            }
        }
        
        // Open selected files
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                try {
                    multipleImages = true;
                    @SuppressWarnings("rawtypes")
                    ArrayList parcelableUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    // Every shared image joins the run lists in order.
                    selectedFiles = new String[parcelableUris.size()];
                    int i = 0;
                    for (Object parcel : parcelableUris) {
                        Uri mediaUri = (Uri) parcel;
                        // Fall back to the URI path if no local path is found
                        String mediaPath = getRealPathFromUri(mediaUri);
                        if (mediaPath == null) mediaPath = mediaUri.getPath();
                        selectedFiles[i] = mediaPath;
                        sourceUris.add(mediaUri);
                        sourcePaths.add(getFileNameFromUri(mediaUri));
                        i++;
                    }
                    launchedByIntent = true;
                    // The editor shows the last shared image. An empty list makes get(-1) throw,
                    // and the catch leaves the editor as it was.
                    imageUri = (Uri) parcelableUris.get(i - 1);
                    sourceRotation = 0;
                } catch (Exception e) {
                    // Action canceled or other error
                }
            } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
                finish();
                return;
            }
        }
        
        // First run dialog
        versionCode = 9999;
        // If the package cannot be found, versionCode stays 9999.
        try {
            versionCode = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A stored build of -1, the default, means the app was never started before, so the
        // first-run text appears; any other mismatch shows the release notes.
        if (appBuild != versionCode) {
            if (appBuild < 0) {
                // Display first run message
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                dialog.setContentView(R.layout.dialog_firststart);
                dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);
                dialog.setTitle(getString(R.string.app_name_and_version));
                dialog.setCancelable(true);
                 
                // Set text in correct language
                try {
                    InputStream english = getAssets().open("html_firststart-en.txt");
                    InputStream buffer = english;
                    // German, Russian, French, Norwegian and Chinese have their own text; every
                    // other country keeps English.
                    if (country.lastIndexOf("DEU") == 0) {
                        buffer = getAssets().open("html_firststart-de.txt");
                    } else if (country.lastIndexOf("RUS") == 0) {
                        buffer = getAssets().open("html_firststart-ru.txt");
                    } else if (country.lastIndexOf("FRA") == 0) {
                        buffer = getAssets().open("html_firststart-fr.txt");
                    } else if (country.lastIndexOf("NOR") == 0) {
                        buffer = getAssets().open("html_firststart-no.txt");
                    } else if (country.lastIndexOf("CHN") == 0) {
                        buffer = getAssets().open("html_firststart-zh.txt");
                    }
                    // The English stream was opened as the default and is closed when another
                    // language replaced it.
                    if (buffer != english) english.close();
                    // The whole asset is read in one call sized by available().
                    int size = buffer.available();
                    byte[] bytes = new byte[size];
                    buffer.read(bytes);
                    buffer.close();
                    String text = new String(bytes);
                    final Spanned content = Html.fromHtml(text);
                    final TextView tv = (TextView) dialog.findViewById(R.id.dialog_firststart_tv_1);
                    tv.setText(content);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (IOException e) {
                }
                
                // Click on button 
                final Button okButton = (Button) dialog.findViewById(R.id.dialog_firststart_btn_ok);
                okButton.setOnClickListener(new OptionsDialogClickListener(this, dialog, 1));
       
                dialog.show();
            } else {
                // Display release notes
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                dialog.setContentView(R.layout.dialog_firststart);
                dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);
                dialog.setTitle(getString(R.string.app_name_and_version));
                dialog.setCancelable(true);
                 
                // Set text in correct language
                try {
                    InputStream english = getAssets().open("html_releasenotes-en.txt");
                    InputStream buffer = english;
                    if (country.lastIndexOf("DEU") == 0) {
                        buffer = getAssets().open("html_releasenotes-de.txt");
                    } else if (country.lastIndexOf("RUS") == 0) {
                        buffer = getAssets().open("html_releasenotes-ru.txt");
                    } else if (country.lastIndexOf("FRA") == 0) {
                        buffer = getAssets().open("html_releasenotes-fr.txt");
                    } else if (country.lastIndexOf("NOR") == 0) {
                        buffer = getAssets().open("html_releasenotes-no.txt");
                    } else if (country.lastIndexOf("CHN") == 0) {
                        buffer = getAssets().open("html_releasenotes-zh.txt");
                    }
                    if (buffer != english) english.close();
                    int size = buffer.available();
                    byte[] bytes = new byte[size];
                    buffer.read(bytes);
                    buffer.close();
                    String text = new String(bytes);
                    final Spanned content = Html.fromHtml(text);
                    final TextView tv = (TextView) dialog.findViewById(R.id.dialog_firststart_tv_1);
                    tv.setText(content);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (IOException e) {
                }
                
                // Click on button 
                final Button okButton = (Button) dialog.findViewById(R.id.dialog_firststart_btn_ok);
                okButton.setOnClickListener(new OptionsDialogClickListener(this, dialog, 1));
       
                dialog.show();
            }
            // Storing the build means each dialog shows only once per version.
            appBuild = versionCode;
            // The next missing-source message is suppressed so that it does not cover this dialog;
            // loadSourceImage turns the flag back on.
            showMessages = false;
        }
        
        //
        // Tie controls to variables
        //
        iconView = (ImageView) findViewById(R.id.main_iv_icon);
        topLeftButton = (ImageButton) findViewById(R.id.main_ib_top_menu_left);
        sourceSizeLabel = (TextView) findViewById(R.id.main_tv_source_size);
        fileNameLabel = (TextView) findViewById(R.id.main_tv_filename);
        sizeLabel = (TextView) findViewById(R.id.main_tv_size);
        transparencyLabel = (TextView) findViewById(R.id.main_tv_transparency);
        rotationLabel = (TextView) findViewById(R.id.main_tv_rotation);
        rotationButton = (ImageButton) findViewById(R.id.main_ib_rotation);
        alignButton = (ImageButton) findViewById(R.id.main_ib_alignment);
        topRightButton = (ImageButton) findViewById(R.id.main_ib_top_menu_right);
        settingsButton = (ImageButton) findViewById(R.id.main_ib_settings);
        previewView = (ImageView) findViewById(R.id.main_iv_preview);
        sizeIcon = (ImageView) findViewById(R.id.main_iv_size);
        // sizeValue and sizeLabel bind the same view, as do the transparency and rotation pairs.
        sizeValue = (TextView) findViewById(R.id.main_tv_size);
        sizeSeek = (SeekBar) findViewById(R.id.main_sb_size);
        transparencyIcon = (ImageView) findViewById(R.id.main_iv_transparency);
        transparencyValue = (TextView) findViewById(R.id.main_tv_transparency);
        transparencySeek = (SeekBar) findViewById(R.id.main_sb_transparency);
        rotationIcon = (ImageView) findViewById(R.id.main_iv_rotation);
        rotationValue = (TextView) findViewById(R.id.main_tv_rotation);
        rotationSeek = (SeekBar) findViewById(R.id.main_sb_rotation);
        zoomView = (TextView) findViewById(R.id.main_tv_zoom);
        marginXView = (TextView) findViewById(R.id.main_tv_margin_x);
        marginYView = (TextView) findViewById(R.id.main_tv_margin_y);
        paddingView = (TextView) findViewById(R.id.main_tv_padding);
        spacingView = (TextView) findViewById(R.id.main_tv_spacing);
        	
        //
        // Load fonts
        //
        fonts[0] = Typeface.DEFAULT;
        // Slots 0 to 72 are filled in this fixed order. Stored font indices depend on it, so new
        // fonts must go at the end.
        fonts[1] = Typeface.DEFAULT_BOLD;
        fonts[2] = Typeface.MONOSPACE;
        fonts[3] = Typeface.SERIF;
        fonts[4] = Typeface.createFromAsset(getAssets(), "fonts/alegreya.otf");
        fonts[5] = Typeface.createFromAsset(getAssets(), "fonts/alexbrush.otf");
        fonts[6] = Typeface.createFromAsset(getAssets(), "fonts/amadeus.ttf");
        fonts[7] = Typeface.createFromAsset(getAssets(), "fonts/amaranth.otf");
        fonts[8] = Typeface.createFromAsset(getAssets(), "fonts/arimo.ttf");
        fonts[9] = Typeface.createFromAsset(getAssets(), "fonts/artbrush.ttf");
        fonts[10] = Typeface.createFromAsset(getAssets(), "fonts/arvoregular.ttf");
        fonts[11] = Typeface.createFromAsset(getAssets(), "fonts/avdiraj.otf");
        fonts[12] = Typeface.createFromAsset(getAssets(), "fonts/bergamostd.otf");
        fonts[13] = Typeface.createFromAsset(getAssets(), "fonts/blackjack.ttf");
        fonts[14] = Typeface.createFromAsset(getAssets(), "fonts/broken15.ttf");
        fonts[15] = Typeface.createFromAsset(getAssets(), "fonts/cambo.otf");
        fonts[16] = Typeface.createFromAsset(getAssets(), "fonts/carousel.ttf");
        fonts[17] = Typeface.createFromAsset(getAssets(), "fonts/cartogothic.otf");
        fonts[18] = Typeface.createFromAsset(getAssets(), "fonts/chunkfive.otf");
        fonts[19] = Typeface.createFromAsset(getAssets(), "fonts/chunky.ttf");
        fonts[20] = Typeface.createFromAsset(getAssets(), "fonts/creditvalley.ttf");
        fonts[21] = Typeface.createFromAsset(getAssets(), "fonts/cuprum.otf");
        fonts[22] = Typeface.createFromAsset(getAssets(), "fonts/days.otf");
        fonts[23] = Typeface.createFromAsset(getAssets(), "fonts/dejavuserif.ttf");
        fonts[24] = Typeface.createFromAsset(getAssets(), "fonts/distantgalaxy.ttf");
        fonts[25] = Typeface.createFromAsset(getAssets(), "fonts/eastmarket.ttf");
        fonts[26] = Typeface.createFromAsset(getAssets(), "fonts/edmunds.otf");
        fonts[27] = Typeface.createFromAsset(getAssets(), "fonts/england.ttf");
        fonts[28] = Typeface.createFromAsset(getAssets(), "fonts/erikaormig.ttf");
        fonts[29] = Typeface.createFromAsset(getAssets(), "fonts/flavorsregular.ttf");
        fonts[30] = Typeface.createFromAsset(getAssets(), "fonts/greenfuz.otf");
        fonts[31] = Typeface.createFromAsset(getAssets(), "fonts/harabara.ttf");
        fonts[32] = Typeface.createFromAsset(getAssets(), "fonts/hartingplain.ttf");
        fonts[33] = Typeface.createFromAsset(getAssets(), "fonts/journal.ttf");
        fonts[34] = Typeface.createFromAsset(getAssets(), "fonts/judson.otf");
        fonts[35] = Typeface.createFromAsset(getAssets(), "fonts/justoldfashion.ttf");
        fonts[36] = Typeface.createFromAsset(getAssets(), "fonts/kingthings.ttf");
        fonts[37] = Typeface.createFromAsset(getAssets(), "fonts/komtxtti.ttf");
        fonts[38] = Typeface.createFromAsset(getAssets(), "fonts/kulminoituva.ttf");
        fonts[39] = Typeface.createFromAsset(getAssets(), "fonts/leaguegothic.ttf");
        fonts[40] = Typeface.createFromAsset(getAssets(), "fonts/learningcurve.otf");
        fonts[41] = Typeface.createFromAsset(getAssets(), "fonts/lmmonolt.otf");
        fonts[42] = Typeface.createFromAsset(getAssets(), "fonts/luxiserif.ttf");
        fonts[43] = Typeface.createFromAsset(getAssets(), "fonts/magenta.ttf");
        fonts[44] = Typeface.createFromAsset(getAssets(), "fonts/metrophobic.otf");
        fonts[45] = Typeface.createFromAsset(getAssets(), "fonts/oldstamper.ttf");
        fonts[46] = Typeface.createFromAsset(getAssets(), "fonts/orbitron.otf");
        fonts[47] = Typeface.createFromAsset(getAssets(), "fonts/otfpoc.otf");
        fonts[48] = Typeface.createFromAsset(getAssets(), "fonts/paulmaul.ttf");
        fonts[49] = Typeface.createFromAsset(getAssets(), "fonts/piedraregular.otf");
        fonts[50] = Typeface.createFromAsset(getAssets(), "fonts/plainblack.ttf");
        fonts[51] = Typeface.createFromAsset(getAssets(), "fonts/playtime.ttf");
        fonts[52] = Typeface.createFromAsset(getAssets(), "fonts/pusab.otf");
        fonts[53] = Typeface.createFromAsset(getAssets(), "fonts/qlassiktb.otf");
        fonts[54] = Typeface.createFromAsset(getAssets(), "fonts/quicksand.otf");
        fonts[55] = Typeface.createFromAsset(getAssets(), "fonts/redressed.ttf");
        fonts[56] = Typeface.createFromAsset(getAssets(), "fonts/resagokr.otf");
        fonts[57] = Typeface.createFromAsset(getAssets(), "fonts/riesling.ttf");
        fonts[58] = Typeface.createFromAsset(getAssets(), "fonts/serifbeta.otf");
        fonts[59] = Typeface.createFromAsset(getAssets(), "fonts/sfarchery.ttf");
        fonts[60] = Typeface.createFromAsset(getAssets(), "fonts/snickles.ttf");
        fonts[61] = Typeface.createFromAsset(getAssets(), "fonts/spicyrice.otf");
        fonts[62] = Typeface.createFromAsset(getAssets(), "fonts/telegramaraw.otf");
        fonts[63] = Typeface.createFromAsset(getAssets(), "fonts/titanone.ttf");
        fonts[64] = Typeface.createFromAsset(getAssets(), "fonts/trocchi.otf");
        fonts[65] = Typeface.createFromAsset(getAssets(), "fonts/truecrimes.ttf");
        fonts[66] = Typeface.createFromAsset(getAssets(), "fonts/ukijkuyb.ttf");
        fonts[67] = Typeface.createFromAsset(getAssets(), "fonts/ukijqolyazma.ttf");
        fonts[68] = Typeface.createFromAsset(getAssets(), "fonts/vanilla.ttf");
        fonts[69] = Typeface.createFromAsset(getAssets(), "fonts/vollkorn.ttf");
        fonts[70] = Typeface.createFromAsset(getAssets(), "fonts/vtypewriter.ttf");
        fonts[71] = Typeface.createFromAsset(getAssets(), "fonts/wcmanonegrabta.otf");
        fonts[72] = Typeface.createFromAsset(getAssets(), "fonts/yiggivoo.otf");
        	
        //
        // Load custom fonts
        //
        try {
	    	SharedPreferences fontPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    		// Imported fonts fill the slots from 73 on, in the order of their preference keys;
	    		// an empty key leaves no gap. A font that fails to open ends the loading of all
	    		// the rest.
	    		int customIndex = 1;
	    	    for (int i = 0; i < 20; i++) {
	    	    	String fontUri = fontPrefs.getString(String.format(Locale.US, "UserFontUris[%d]", i), "");
	    	    	if (fontUri.length() > 0) {
	    	    	    // The fonts imported in the text options follow the 73 built-in ones, in
	    	    	    // the order of their preference keys.
	    	    	    try (android.os.ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(Uri.parse(fontUri), "r")) {
	    	    	        fonts[customIndex + 72] = new Typeface.Builder(fd.getFileDescriptor()).build();
	    	    	    }
	    	    	    // Only one custom font is allowed in the free version
	    	    	    if (!licensed && customIndex > 0 || customIndex + 72 >= fonts.length - 1) break;
	    	    	    // The free version stops after the first imported font, and the licensed
	    	    	    // one stops once slot 92, the last, is filled.
	    	    	    customIndex++;
	    	    	}
	    	    }
    	} catch (Exception e) {
    	}
        	
        // Check if font is available, reset to default if not
        if (fonts[fontIndex] == null) fontIndex = 0;
        
        // Get device dimensions
        try {
	        // The display size in pixels and the density feed the preview budget in
	        // loadSourceImage and the touch correction in onTouch.
	        Display display = getWindowManager().getDefaultDisplay();
	        displayWidth = display.getWidth();  
	        displayHeight = display.getHeight();  
            DisplayMetrics metrics = getResources().getDisplayMetrics();
        	density = metrics.density;
        } catch (Exception e) {
        }

        // Initialize the preview
        selected = true;
		// One paint serves every drawing step, so its blend mode, shadow and style carry between
		// calls.
		paint = new Paint();
		// A partial wake lock keeps the processor running while images are saved.
		wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AddWatermark:save");
		// The controls are set before the first load so the labels show the stored values.
		updateControls();
		sourceReady = false;
		previewReady = false;
		
		// Display file handling options
		if (launchedByIntent) {
			// Auto-processing is offered only when licensed and the share option is 1. Otherwise
			// the shared image just opens in the editor.
			int shareTry = (!licensed) ? 0 : shareOption;
			if (shareTry == 1) {
			    try {
					if (!multipleImages) {
					    String message = (afterSaveOption != 2) ? 
					            getString(R.string.auto_processing_confirm_image) : 
					            getString(R.string.auto_processing_and_sharing_confirm_image); 
						new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.auto_processing)
						.setMessage(message)
						.setNegativeButton(R.string.no, new MainDialogClickListener(this, 2))
						.setPositiveButton(R.string.yes, new MainDialogClickListener(this, 1))
						.show();
					} else {
					    String message = (afterSaveOption != 2) ? 
                                String.format(getString(R.string.auto_processing_confirm_images),
                                selectedFiles.length) : 
                                    String.format(getString(R.string.auto_processing_and_sharing_confirm_images),
                                    selectedFiles.length); 
		                 new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.auto_processing)
                        .setMessage(message)
                        .setNegativeButton(R.string.no, new MainDialogClickListener(this, 2))
                        .setPositiveButton(R.string.yes, new MainDialogClickListener(this, 1))
                        .show();
					}
			    } catch (Exception e) {
			    }
			} else {
                // Without auto-processing, a multiple share opens the last image and tells the
                // user that batch processing is not enabled.
                loadSourceImage();
                loadWatermarkImage();
                renderPreview();
                launchedByIntent = false;
                if (multipleImages) showAlert(getString(R.string.auto_processing_not_enabled));
			}
		} else {
            // A normal start shows the stored source, or the sample image.
            loadSourceImage();
            loadWatermarkImage();
            renderPreview();
		}
		
		// Button handlers
        iconView.setOnClickListener(new MainClickListener(this, 25));               
        // The handlers are attached after the first render, so an early touch cannot reach unset
        // preview state.
        sourceSizeLabel.setOnClickListener(new MainClickListener(this, 32));
        try {
			topLeftButton.setOnClickListener(new MainClickListener(this, 33));
        } catch (Exception e) {
        }
		fileNameLabel.setOnClickListener(new MainClickListener(this, 33));
        rotationButton.setOnClickListener(new MainClickListener(this, 2));
        alignButton.setOnClickListener(new MainClickListener(this, 9));
        topRightButton.setOnClickListener(new MainButtonClickListener(this, 4));
        settingsButton.setOnClickListener(new MainClickListener(this, 6));

        // The activity itself handles the preview's touches; see onTouch.
        previewView.setOnTouchListener(this);

        sizeSeek.setOnSeekBarChangeListener(sizeListener);
        transparencySeek.setOnSeekBarChangeListener(transparencyListener);  
        rotationSeek.setOnSeekBarChangeListener(rotationListener);  
        
        sizeValue.setOnClickListener(new MainClickListener(this, 30));
        sizeIcon.setOnClickListener(new MainClickListener(this, 30));
        transparencyValue.setOnClickListener(new MainClickListener(this, 12));
        transparencyIcon.setOnClickListener(new MainClickListener(this, 11));
        rotationValue.setOnClickListener(new MainClickListener(this, 31));
        rotationIcon.setOnClickListener(new MainClickListener(this, 31));
        ((SeekBar) findViewById(R.id.main_sb_padding)).setOnSeekBarChangeListener(new SeekBarListener(this, 1));
        ((SeekBar) findViewById(R.id.main_sb_spacing)).setOnSeekBarChangeListener(new SeekBarListener(this, 3));
        findViewById(R.id.main_ib_camera).setOnClickListener(new MainClickListener(this, 0));
        findViewById(R.id.main_ib_gallery).setOnClickListener(new MainClickListener(this, 1));
        findViewById(R.id.main_ib_flip_horizontal).setOnClickListener(new MainClickListener(this, 3));
        findViewById(R.id.main_ib_flip_vertical).setOnClickListener(new MainClickListener(this, 4));
        findViewById(R.id.main_ib_options).setOnClickListener(new MainClickListener(this, 5));
        findViewById(R.id.main_ib_blend).setOnClickListener(new MainClickListener(this, 7));
        findViewById(R.id.main_tv_blend).setOnClickListener(new MainClickListener(this, 8));
        findViewById(R.id.main_tv_alignment).setOnClickListener(new MainClickListener(this, 10));
        findViewById(R.id.main_ib_reset).setOnClickListener(new MainClickListener(this, 22));
        findViewById(R.id.main_ib_zoom_plus).setOnClickListener(new MainClickListener(this, 23));
        findViewById(R.id.main_ib_zoom_minus).setOnClickListener(new MainClickListener(this, 24));
        findViewById(R.id.main_ib_margin_x_plus).setOnClickListener(new MainClickListener(this, 26));
        findViewById(R.id.main_ib_margin_x_minus).setOnClickListener(new MainClickListener(this, 27));
        findViewById(R.id.main_ib_margin_y_plus).setOnClickListener(new MainClickListener(this, 28));
        findViewById(R.id.main_ib_margin_y_minus).setOnClickListener(new MainClickListener(this, 29));
        
        // Get application directory for saving images
        if (customFolder.length() == 0) {
	        // The default custom folder is addwatermark under external storage, created on first
	        // use.
	        try {
		        File dir = new File(Environment.getExternalStorageDirectory() + "/addwatermark");
		        dir.mkdirs();
		        customFolder = dir.getAbsolutePath();
			} catch (Exception e) {
			}
        }
        
        // Get directory for picture browser
        if (browserPath.length() == 0) {
	        // The picture browser starts at the root of external storage until a path is stored.
	        try {
		        File dir = new File("" + Environment.getExternalStorageDirectory());
		        dir.mkdirs();
		        browserPath = dir.getAbsolutePath();
			} catch (Exception e) {
			}
        }
        
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The same menu fills the popup from showMenu.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_main, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every item returns true, including unknown ones, so the menu always counts the click as
	    // handled.
	    switch (item.getItemId()) {
	    case R.id.menu_source:
	    	pickFromGallery();
	    	break;
	    case R.id.menu_source_camera:
	        pickFromCamera();
	        break;
	    case R.id.menu_save:
	        showSaveDialog();
	    	break;
	    case R.id.menu_options:
	        openOptionsTab(0);
	        break;
	    case R.id.menu_history:
	    	openOptionsTab(3);
	        break;
	    case R.id.menu_about:
	        showAbout();
	        break;
	    default:
	        break;
    	}
	    return true;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Asks for collection of the bitmaps freed while the screen is hidden.
        System.gc();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // The options screens write preferences while this screen is stopped, so everything is
        // reloaded and redrawn on return.
        loadPreferences();
        updateControls();
        loadSourceImage();
        loadWatermarkImage();
        renderPreview();
    }

    @Override
    protected void onPause() {
    	super.onPause();

    	// Saving on every pause makes the current values visible to the activities started from
    	// here.
    	savePreferences();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks first when askOnExit is set. Otherwise it clears the camera cache and either
		// finishes or shows the one-time feedback request. Other keys go to the default handling.
		boolean handled = true;
		if ((askOnExit) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.quit) + " " + getString(R.string.app_name))
			.setMessage(R.string.really_quit)
			.setNegativeButton(R.string.no, null)
			.setPositiveButton(R.string.yes, new MainDialogClickListener(this, 3))
			.show();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Clear camera cache
			clearCameraCache();
			
            // Show feedback dialog
			if ((startCount < 999999) && (startCount >= 5) && (saveCount >= 10)) {
				// Setting the count to 999999 makes this request appear only once.
				startCount = 999999;
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.feedback)
				.setMessage(R.string.give_feedback)
				.setNegativeButton(R.string.cancel, new MainDialogClickListener(this, 3))
				.setPositiveButton(R.string.comment, new MainDialogClickListener(this, 6))
				.show();
			} else {
				finish();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * Request codes: 2 is a multiple pick from PictureBrowser, 4 the target folder; the picker and
	 * the camera have launchers. Results other than RESULT_OK are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results of the picker and camera launchers go to their callbacks
        super.onActivityResult(requestCode, resultCode, intent);
        // Codes 2 and 4 come from startActivityForResult here; anything else has already gone to
        // super.
        if (resultCode == RESULT_OK) {
        	
            // Select multiple images
            if (requestCode == 2) {
            	// A multiple pick from PictureBrowser. The paths are collected, and the Uris go to
            	// chooseImages.
            	Bundle extras = intent.getExtras();
            	if (extras.containsKey(Intent.EXTRA_STREAM)) {
                    try {
                     	multipleImages = true;
                    	@SuppressWarnings("rawtypes")
                        ArrayList parcelableUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    	selectedFiles = new String[parcelableUris.size()];
                    	int i = 0;
                    	for (Object parcel : parcelableUris) {
                    		Uri mediaUri = (Uri) parcel;
                    		// Fall back to the URI path if no local path is found
                    		String mediaPath = getRealPathFromUri(mediaUri);
                    		if (mediaPath == null) mediaPath = mediaUri.getPath();
                    		selectedFiles[i] = mediaPath;
                    		i++;
                    	}	
                        // An empty selection opens nothing.
                        if (parcelableUris.size() > 0) {
                            chooseImages(new ArrayList<Uri>(parcelableUris));
                        }
                    } catch (Exception e) {
                    }
            	}
            } else if (requestCode == 4) {
                try {
                    // The browser returns the chosen folder, which is saved at once and shown in
                    // the open save dialog.
                    customFolder = intent.getStringExtra("CustomTargetFolder");
			        savePreferences();
                    targetPathLabel.setText(customFolder + "/");
                    if (customFolderEnabled) {
                        targetFolder = customFolder;
                        targetPathLabel.setVisibility(View.VISIBLE);
                        browseButton.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
        	}
        }
	}	

	/**
	 * Drags, pinches and rotates the watermark in the preview. Coordinates are preview pixels, and
	 * xPos and yPos are stored as percentages of the preview size. Returns false so the view still
	 * processes the event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		
		// The first pointer sets the position; with two pointers their midpoint is used instead,
		// and their distance and angle scale and turn the watermark.
		float eventX = e.getX(0);
	    float eventY = e.getY(0);
	    
	    boolean multiTouch = e.getPointerCount() > 1;
	    float newDistance = 0;
        float newAngle = 0;
	    
	    // Get pinch parameters
	    if (multiTouch) {
	    	float eventX2 = e.getX(1);
	    	float eventY2 = e.getY(1);
	    	float middleX = (eventX + eventX2) / 2;
	    	float middleY = (eventY + eventY2) / 2;
	    	newDistance = (float) Math.sqrt((eventX - eventX2) * (eventX - eventX2) + 
	    				(eventY - eventY2) * (eventY - eventY2));
	        // atan2 gives -180 to 180, so adding 180 puts the angle between 0 and 360.
	        newAngle = (float) Math.toDegrees(Math.atan2(eventY - eventY2, eventX - eventX2)) + 180;
	        // The values at the start of a pinch are kept, and later moves are measured against
	        // them.
	        if (!pinchStarted) {
				startDistance = newDistance;
				startAngle = newAngle;
	        	startSize = relativeSize;
	        	startRotation = rotation;
	        }
	        pinchStarted = true;
	        eventY = middleY;
	        eventX = middleX;
	    }
	    
	    // Keep the preview touch position inside the image and correct for common offset.
		if (displayWidth < displayHeight) eventX = eventX - (displayWidth - previewWidth) / 2;
		// In portrait the preview is offset by half the spare width, which is removed here. A 1080
		// px screen with an 810 px preview subtracts 135. The point is then clamped to the
		// preview.
		if (eventX < 0) eventX = 0;
		if (eventX > previewWidth) eventX = previewWidth;
		if (eventY < 0) eventY = 0;
		if (eventY > previewHeight) eventY = previewHeight;

		// Reset drag offset if not touching the moved picture	
		if (!pressedInside) {
	    	// The offset only applies while the press started inside the watermark.
	    	dragOffsetX = 0;
	    	dragOffsetY = 0;
		}
		
		// Modify position and size
		if ((multiTouch) || ((!multiTouch) && (!pinchStarted))) {

            // Modify position of the picture or text
			xPos = (eventX - dragOffsetX) / previewWidth * 100;
			// After a pinch a single finger does not move the watermark until the next down event
			// resets pinchStarted. As an example, x 540 on a 1080 px preview with no offset gives
			// 50 percent.
			yPos = (eventY - dragOffsetY) / previewHeight * 100;
			
			// Modify size and rotation
	    	if (multiTouch) {
	    		distance = newDistance;
	    		// A zero start distance is raised to 1 to avoid dividing by zero.
	    		if (startDistance == 0) startDistance = 1;
	    		// Size scales with the finger distance and is clamped to 1..100: starting at 40
	    		// and going from 200 to 300 px gives 60.
	    		relativeSize = (int) (startSize * (distance/startDistance));
	    		if (relativeSize > 100) relativeSize = 100;
	    		if (relativeSize <= 0) relativeSize = 1;
				sizeSeek.setProgress(relativeSize);
	    		angle = newAngle;
				// The turn is the start angle plus the change in finger angle, wrapped into
				// -180..180.
				rotation = (int) (startRotation + angle - startAngle);
	    		if (rotation > 180) rotation = rotation - 360;
	    		if (rotation < -180) rotation = rotation + 360;
			    // Snap to multiples of 90 degrees
			    if (Math.abs(rotation - 0) < 5) rotation = 0;
			    // Angles within 5 degrees of 0, ±90 or ±180 snap to them. For example, a start of
			    // 0 with an 87 degree turn becomes 90.
			    if (Math.abs(rotation - 90) < 5) rotation = 90;
			    if (Math.abs(rotation + 90) < 5) rotation = -90;
			    if (Math.abs(rotation - 180) < 5) rotation = 180;
			    if (Math.abs(rotation + 180) < 5) rotation = -180;
				rotationSeek.setProgress(rotation + 180);
				rotationLabel.setText(String.valueOf(rotation) + "\u00b0");
	    	}
		}
	    
		// Handle multi touch and select object.
	    switch (e.getAction()) {
	    
	    case MotionEvent.ACTION_DOWN:
	    	// Each press selects the watermark and clears the pinch. A press inside the box
	    	// records where it was grabbed.
	    	pinchStarted = false;
	        selected = true;
	        downX = eventX;
	        downY = eventY;
			if (eventX >= boxLeft && eventX <= boxRight && eventY >= boxTop && eventY <= boxBottom) {
	        	pressedInside = true;
	        	touchedOutside = false;
	        	// The offset from the box centre to the finger keeps the grabbed point under the
	        	// finger while dragging.
	        	dragOffsetX = eventX - (boxLeft + (boxRight - boxLeft)/2);
	        	dragOffsetY = eventY - (boxTop + (boxBottom - boxTop)/2);
	        	// Set position of text and bitmap watermarks here so they don't jump at move start.
	            xPos = (eventX - dragOffsetX) / previewWidth * 100;
	            yPos = (eventY - dragOffsetY) / previewHeight * 100;
	        } else {
	        	pressedInside = false;
	        	touchedOutside = true;
	        }
	        renderPreview();
            break;

	    case MotionEvent.ACTION_MOVE:
            if (selected) {
                // A move counts as a drag once the finger has gone more than 2 px from the press,
                // or whenever the press was outside the box.
                if ((Math.abs(downX - eventX) > 2) || (Math.abs(downY - eventY) > 2) || (!pressedInside)) touchedOutside = true; else touchedOutside = false;
                renderPreview();
            }
            break;

	    case MotionEvent.ACTION_UP:
	        if (selected) {
	        	selected = false;
	        	if (touchedOutside) {
		        	// After a drag the alignment turns manual but keeps its code as a negative
		        	// number, so 6 becomes -6 and computeCenter then uses xPos and yPos.
		        	alignment = Math.abs(alignment) * -1;
				    alignButton.setImageResource(R.drawable.ic_btn_align_none);
				}
	    		renderPreview();
	    		pressedInside = false;
	    		pinchStarted = false;
	        }
            break;

	    default:
	        break;
	    }
			    
	    return false;
	    
	}

    public final void pickFromGallery() {
        // Any image type can be picked, through a chooser of the apps that offer content.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The result arrives in the callback of imagePickerLauncher.
        imagePickerLauncher.launch(Intent.createChooser(intent, getString(R.string.select_source_in_gallery)));
    }

    public final void openPictureBrowser() {
        // The result returns to onActivityResult with request code 2.
        Intent intent = new Intent(this, PictureBrowser.class);
        intent.putExtra("BrowserLastPath", browserPath);
        startActivityForResult(intent, 2);
    }

    public final void savePreferences() {
        try {
            // Mirrors loadPreferences key by key, except the recent lists and the Uri keys, which
            // other methods write.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putInt("WatermarkType", watermarkType);
            editor.putString("WatermarkQrCode", qrCodeText);
            editor.putString("WatermarkText", watermarkText);
            editor.putInt("WatermarkTransparency", transparency);
            editor.putInt("WatermarkRotation", rotation);
            editor.putInt("WatermarkRotationStep", rotationStep);
            editor.putInt("WatermarkRelativeSize", relativeSize);
            editor.putInt("WatermarkColor", textColor);
            editor.putInt("WatermarkFont", fontIndex);
            editor.putBoolean("WatermarkStroked", stroked);
            editor.putFloat("WatermarkStrokeWidth", strokeWidth);
            editor.putInt("WatermarkStrokeColor", strokeColor);
            editor.putString("WatermarkFileName", watermarkName);
            editor.putString("SourceFileName", sourceFile);
            editor.putInt("SourceRotation", sourceRotation);
            editor.putBoolean("UseExifRotation", useExifRotation);
            editor.putInt("WatermarkAlignment", alignment);
            editor.putFloat("WatermarkMargin", margin);
            editor.putFloat("WatermarkXPos", xPos);
            editor.putFloat("WatermarkYPos", yPos);
            editor.putBoolean("WatermarkShadowed", shadowed);
            editor.putFloat("WatermarkShadowRadius", shadowRadius);
            editor.putFloat("WatermarkShadowOffsetX", shadowOffsetX);
            editor.putFloat("WatermarkShadowOffsetY", shadowOffsetY);
            editor.putInt("WatermarkShadowColor", shadowColor);
            editor.putString("HistoryFileName0", history[0]);
            editor.putString("HistoryFileName1", history[1]);
            editor.putString("HistoryFileName2", history[2]);
            editor.putString("HistoryFileName3", history[3]);
            editor.putString("HistoryFileName4", history[4]);
            editor.putString("HistoryFileName5", history[5]);
            editor.putString("HistoryFileName6", history[6]);
            editor.putString("HistoryFileName7", history[7]);
            editor.putString("HistoryFileName8", history[8]);
            editor.putString("HistoryFileName9", history[9]);
            editor.putString("HistoryFileName10", history[10]);
            editor.putString("HistoryFileName11", history[11]);
            editor.putString("HistoryFileName12", history[12]);
            editor.putString("HistoryFileName13", history[13]);
            editor.putString("HistoryFileName14", history[14]);
            editor.putString("HistoryFileName15", history[15]);
            editor.putString("HistoryFileName16", history[16]);
            editor.putString("HistoryFileName17", history[17]);
            editor.putString("HistoryFileName18", history[18]);
            editor.putString("HistoryFileName19", history[19]);
            editor.putInt("TargetJpegQuality", jpegQuality);
            editor.putInt("TargetAfterSaveOption", afterSaveOption);
            editor.putBoolean("TargetResized", resizeTarget);
            editor.putInt("TargetDownsizeTo", downsizeTo);
            editor.putBoolean("TargetAutoDownsizeEnabled", autoDownsize);
            editor.putBoolean("TargetReplaceOriginal", replaceOriginal);
            editor.putString("TargetNameAddition", nameSuffix);
            editor.putBoolean("TargetExifEnabled", keepExif);
            editor.putString("CustomTargetFolder", customFolder);
            editor.putInt("TargetFolderType", customFolderEnabled ? 2 : 1);
            editor.putBoolean("Use32BitsForBitmaps", use32BitBitmaps);
            editor.putInt("ShareMenuOption", shareOption);
            editor.putString("PictureBrowserLastPath", browserPath);
            editor.putBoolean("TargetResized", resizeTarget);
            editor.putInt("ApplicationBuild", appBuild);
            editor.putInt("ApplicationStartCount", startCount);
            editor.putInt("ApplicationSaveCount", saveCount);
            editor.putInt("LastGoodImageWidth", lastGoodWidth);
            editor.putInt("LastGoodImageHeight", lastGoodHeight);
            editor.putInt("LastBadImageWidth", lastBadWidth);
            editor.putInt("LastBadImageHeight", lastBadHeight);
            editor.putBoolean("AskOnExit", askOnExit);
            editor.putBoolean("ImageWatermarkFlipHorizontal", flipHorizontal);
            editor.putBoolean("ImageWatermarkFlipVertical", flipVertical);
            // commit writes synchronously, so the values are on disk before an activity started
            // next reads them.
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Asks the camera app to write into the camera folder of the app's cache, named by the time of
     * the call and shared through the FileProvider. clearCameraCache later removes shots other
     * than the current source.
     */
    public final void pickFromCamera() {
        try {
            // The file name is the current time, so each shot gets its own file.
            Date date = new Date();
            String name = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(date);
            File folder = new File(getCacheDir(), "camera");
            folder.mkdirs();
            File file = new File(folder, name + ".jpg");
            // The authority is the package name plus ".provider"; the camera app writes through
            // this Uri.
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            cameraPending = true;
            // The result arrives in CameraResultCallback.
            cameraLauncher.launch(cameraUri);
        } catch (Exception e) {
            showAlert(getString(R.string.error_camera_no_media));
        }
    }

    /**
     * Opens one image in the editor. The image shown so far is kept for a rollback.
     */
    public final void openImage(Uri uri) {
        // The image shown so far is stored before imageUri changes. Watermark loading follows the
        // source because it depends on the new preview size.
        keepPreviousImage();
        imageUri = uri;
        imageIndex = 0;
        sourceRotation = 0;
        loadSourceImage();
        loadWatermarkImage();
        renderPreview();
        updateControls();
        savePreferences();
    }

    /**
     * Opens several images as one batch: the first one shows in the editor, and the user is asked
     * whether to watermark and save all of them now (MainDialogClickListener 1) or not (2).
     */
    public final void openImages(ArrayList<Uri> uris) {
        sourceUris.clear();
        sourcePaths.clear();
        for (Uri uri : uris) {
            sourceUris.add(uri);
            sourcePaths.add(getFileNameFromUri(uri));
        }
        // The first image opens in the editor first, and the batch flags are set after it.
        openImage(uris.get(0));
        multipleImages = true;
        autoMode = true;
        checkStorageAccess();
        String message = (afterSaveOption != 2) ?
                String.format(getString(R.string.auto_processing_confirm_images), uris.size()) :
                String.format(getString(R.string.auto_processing_and_sharing_confirm_images), uris.size());
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.auto_processing)
                .setMessage(message)
                .setNegativeButton(R.string.no, new MainDialogClickListener(this, 2))
                .setPositiveButton(R.string.yes, new MainDialogClickListener(this, 1))
                .show();
    }

    /**
     * Offers the picked images: one opens in the editor, several as a batch.
     */
    final void chooseImages(ArrayList<Uri> uris) {
        selectedUris = uris;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_choice);
        dialog.setTitle(R.string.main_tv_menu_select_source);
        // Mode 1 is a single image and mode 2 a batch. Both the button and the message pass the
        // first Uri to DialogChoiceClickListener.
        int mode = uris.size() == 1 ? 1 : 2;
        ((TextView) dialog.findViewById(R.id.dialog_choice_tv_message))
                .setText(String.format(getString(R.string.dialog_choice_images), uris.size()));
        dialog.findViewById(R.id.dialog_choice_btn_open).setOnClickListener(new DialogChoiceClickListener(this, dialog, mode, uris.get(0), 0));
        dialog.findViewById(R.id.dialog_choice_tv_message).setOnClickListener(new DialogChoiceClickListener(this, dialog, mode, uris.get(0), 1));
        dialog.show();
    }

    // Keeps the image in the editor so that it can be rolled back to
    final void keepPreviousImage() {
        // Only one earlier image is kept, so each open replaces the previous one.
        if (imageUri != null) {
            previousUris.clear();
            previousUris.add(imageUri);
            previousNames[0] = imageName;
        }
    }

    /**
     * A blank canvas in a chosen colour becomes the source image. It is written as a PNG file to
     * the app's cache and opened like any picked image.
     */
    public final void pickBackgroundColor() {
        // A 1024x768 bitmap in the chosen colour is written to the cache and opened like a picked
        // image.
        final int[] colors = {0xFFFFFFFF, 0xFFC0C0C0, 0xFF808080, 0xFF404040, 0xFF000000};
        String[] names = new String[colors.length];
        for (int i = 0; i < colors.length; i++) {
            // The names are the six hex digits with alpha masked off; 0xFFFFFFFF gives "#FFFFFF"
            // and the file background_FFFFFF.png.
            names[i] = String.format("#%06X", colors[i] & 0xFFFFFF);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_background_title)
                .setItems(names, (DialogInterface dialog, int which) -> {
                    try {
                        Bitmap canvas = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
                        canvas.eraseColor(colors[which]);
                        File file = new File(getCacheDir(), "background_" + names[which].substring(1) + ".png");
                        try (OutputStream out = new FileOutputStream(file)) {
                            canvas.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        canvas.recycle();
                        openImage(Uri.fromFile(file));
                    } catch (Exception e) {
                        showAlert(e.toString());
                    }
                })
                .show();
    }

    /**
     * Storage access for opening and saving. From Android 10 on, picked documents and the
     * MediaStore need no permission; before that, writing to Pictures needs it and is asked for.
     */
    public final void checkStorageAccess() {
        // Android 10 and later count as granted without asking. Earlier versions check and request
        // the write permission with request code 5.
        accessGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!accessGranted) {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
        }
        // The result is also stored under its own preference key.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("UserHasGrantedWritePermissionApi23", accessGranted).apply();
    }

    // Frees the decoded source of the preview, which loadSourceImage makes anew; the preview on
    // the screen stays until then
    public final void releaseBitmaps() {
        // scaledSource is recycled only when present, and the field is cleared so that nothing
        // draws a recycled bitmap.
        if (scaledSource != null) scaledSource.recycle();
        scaledSource = null;
    }

    public final void toggleFlipHorizontal() {
        // Toggling reloads the picture, because the flip is applied when decoding.
        flipHorizontal = !flipHorizontal;
        loadWatermarkImage();
        renderPreview();
    }

    public final void toggleFlipVertical() {
        flipVertical = !flipVertical;
        loadWatermarkImage();
        renderPreview();
    }

    /**
     * Blending multiplies the watermark's colours into the image where it has ink and leaves the
     * image as it is where the watermark is transparent (BlendMode, API 29 and up). The mode sits
     * on the shared paint, so the saved image gets it as the preview does.
     */
    public final void toggleBlend() {
        blend = !blend;
        // Below Android 10 only the flag changes, and drawing stays normal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) paint.setBlendMode(blend ? BlendMode.MULTIPLY : null);
        renderPreview();
    }

    public final void toggleAlign() {
        showAlignDialog();
    }

    public final void toggleOpacityMode() {
        showTransparencyDialog();
    }

    // The nine buttons of the align dialog choose the alignment code they are numbered with
    public final void applyPosition() {
        // The choice is only shown as pending here, and alignment itself is not changed.
        alignAtOpen = positionIndex;
        updateAlignButtons();
    }

    // Back to the default placement and look of the watermark
    public final void resetWatermark() {
        // The same defaults as loadPreferences. The picture is reloaded so that the flips are
        // undone.
        transparency = 50;
        rotation = 0;
        relativeSize = 50;
        alignment = -1;
        margin = 3.0F;
        xPos = 50.0F;
        yPos = 50.0F;
        flipHorizontal = false;
        flipVertical = false;
        loadWatermarkImage();
        renderPreview();
        updateControls();
    }

    // A popup at the menu button: AppCompat does not open the framework options panel
    public final void showMenu() {
        // The popup is anchored to the top right menu button and reuses onCreateOptionsMenu and
        // onOptionsItemSelected.
        android.widget.PopupMenu menu = new android.widget.PopupMenu(this, findViewById(R.id.main_ib_top_menu_right));
        onCreateOptionsMenu(menu.getMenu());
        menu.setOnMenuItemClickListener(this::onOptionsItemSelected);
        menu.show();
    }

    /**
     * The one-time request for a rating, after enough starts and saves.
     */
    public final void showRateDialog() {
        // Same rule as the back key: at least 5 starts and 10 saves, and it is shown only once.
        if ((startCount < 999999) && (startCount >= 5) && (saveCount >= 10)) {
            startCount = 999999;
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.feedback)
                    .setMessage(R.string.give_feedback)
                    .setNegativeButton(R.string.cancel, new MainDialogClickListener(this, 0))
                    .setPositiveButton(R.string.comment, new MainDialogClickListener(this, 6))
                    .show();
        }
    }

    public final void log(String message) {
        Log.d("AddWatermark", message);
    }

    /**
     * The display name of a content Uri; for other Uris, or without a name, the last path segment.
     */
    public final String getFileNameFromUri(Uri uri) {
        String result = null;
        try {
            // A failed lookup leaves null, and the last path segment is used; an empty string is
            // returned rather than null.
            result = SettingsBackupListener.getDisplayName(this, uri);
        } catch (Exception e) {
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result == null ? "" : result;
    }

    final byte[] readBytes(Uri uri) throws IOException {
        // Reads the whole stream into memory in 8 KB chunks and closes it through
        // try-with-resources.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int length; (length = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, length);
            }
            return out.toByteArray();
        }
    }

    static boolean isDocument(Uri uri) {
        try {
            // getDocumentId throws for a Uri that is not a document, and that counts as false.
            return DocumentsContract.getDocumentId(uri) != null;
        } catch (Exception e) {
            return false;
        }
    }

    // Sticker names are "000" plus their number, as OptionsImage writes them; -1 for other names
    public final int getWatermarkResource(String name) {
        // Accepts 4 to 6 characters starting with "000". parseInt drops the leading zeros: "0003"
        // is index 3, and "00013" is past the 13 entries, so it gives -1.
        if (name != null && name.length() > 3 && name.length() <= 6 && name.indexOf("000") == 0) {
            try {
                int index = Integer.parseInt(name);
                if (index < STICKER_RESOURCES.length) return STICKER_RESOURCES[index];
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    // Direction 1 flips vertically and 2 horizontally
    public final Bitmap flipBitmap(Bitmap bitmap, int direction) {
        // Mirroring is a scale of -1 on one axis; createBitmap moves the result back into view.
        Matrix m = new Matrix();
        m.preScale(direction == 2 ? -1 : 1, direction == 1 ? -1 : 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    // Settings of a picture watermark as OptionsImage reads them from the recent list
    public final String getWatermarkDescription() {
        // The field order is fixed: transparency, size, rotation, alignment, margin, x, y,
        // horizontal flip, vertical flip.
        return transparency + ";" + relativeSize + ";" + rotation + ";" + alignment + ";" + margin + ";"
                + xPos + ";" + yPos + ";" + flipHorizontal + ";" + flipVertical;
    }

    public final void saveRecentWatermarks() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (int i = 0; i < recentWatermarkNames.length; i++) {
            // This relies on recentWatermarkUris holding 20 entries, as loadPreferences builds it.
            Uri uri = recentWatermarkUris.get(i);
            editor.putString(String.format(Locale.US, "WatermarkImageFileNameRecent[%d]", i), recentWatermarkNames[i]);
            editor.putString(String.format(Locale.US, "WatermarkImageFileUriRecent[%d]", i), uri == null ? "" : uri.toString());
            editor.putString(String.format(Locale.US, "WatermarkImageSettingsRecent[%d]", i), recentWatermarkDetails[i]);
        }
        editor.commit();
    }

    /**
     * Puts the current text with its settings first in the recent texts of the text options, in
     * the order OptionsText reads them; a text already listed moves up.
     */
    public final void addTextToRecent() {
        // Reads the 20 recent texts with their defaults, finds the current text, shifts the
        // entries above it down, and writes the current text first with its settings.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String[] texts = new String[20];
        String[] settings = new String[20];
        int position = texts.length - 1;
        for (int i = 0; i < texts.length; i++) {
            // The first 10 slots default to bundled texts, which are looked up by resource name;
            // the rest default to empty.
            String text = i < 10 ? getString(getResources().getIdentifier("recent_text_default_" + i, "string", getPackageName())) : "";
            String setting = i < 10 ? getString(getResources().getIdentifier("recent_text_settings_default_" + i, "string", getPackageName())) : "";
            texts[i] = prefs.getString(String.format(Locale.US, "WatermarkTextRecent[%d]", i), text);
            settings[i] = prefs.getString(String.format(Locale.US, "WatermarkTextSettingsRecent[%d]", i), setting);
            // Only the first match counts. A text that is not found leaves position at 19, so the
            // last entry drops out.
            if (texts[i].equals(watermarkText) && position == texts.length - 1) position = i;
        }
        // With A, B, C, D and the current text C at index 2, the shift gives _, A, B, D, and C
        // then fills slot 0.
        for (int i = position; i > 0; i--) {
            texts[i] = texts[i - 1];
            settings[i] = settings[i - 1];
        }
        texts[0] = watermarkText;
        // The settings string extends the picture format with the text colour, font, shadow and
        // stroke, in a fixed order.
        settings[0] = transparency + ";" + relativeSize + ";" + rotation + ";" + alignment + ";" + margin + ";" + xPos + ";"
                + yPos + ";" + textColor + ";" + fontIndex + ";" + shadowed + ";" + shadowRadius + ";" + shadowOffsetX + ";"
                + shadowOffsetY + ";" + shadowColor + ";" + stroked + ";" + strokeWidth + ";" + strokeColor;
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < texts.length; i++) {
            editor.putString(String.format(Locale.US, "WatermarkTextRecent[%d]", i), texts[i]);
            editor.putString(String.format(Locale.US, "WatermarkTextSettingsRecent[%d]", i), settings[i]);
        }
        editor.commit();
    }

    /**
     * Copies the EXIF data of the source into the saved image with copyExifData, through files
     * in the app's cache.
     */
    public final void copyExif(Uri source, Uri target, int width, int height) throws IOException {
        // Sanselan works on files, so both images are copied into the cache first and then copied
        // back.
        File sourceFile = new File(getCacheDir(), "exif_source.jpg");
        File targetFile = new File(getCacheDir(), "exif_target.jpg");
        try {
            try (OutputStream out = new FileOutputStream(sourceFile)) {
                out.write(readBytes(source));
            }
            try (OutputStream out = new FileOutputStream(targetFile)) {
                out.write(readBytes(target));
            }
            copyExifData(sourceFile, targetFile, width, height);
            // The merged file is read back whole; readFully fails if it is shorter than its stated
            // length.
            byte[] result = new byte[(int) targetFile.length()];
            try (InputStream in = new FileInputStream(targetFile)) {
                new java.io.DataInputStream(in).readFully(result);
            }
            // Mode "wt" truncates, so a result shorter than the old image leaves no trailing
            // bytes.
            try (OutputStream out = getContentResolver().openOutputStream(target, "wt")) {
                out.write(result);
            }
        } finally {
            sourceFile.delete();
            targetFile.delete();
        }
    }

    /**
     * Records a saved image first in the 50 history entries that OptionsHistory lists.
     */
    public final void onImageSaved(Uri uri, String name) {
        // The newest save goes first among 50 preference entries. addToHistory keeps the 20-entry
        // array in step, since savePreferences writes that array over the same first 20 name keys.
        addToHistory(name);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Entries are shifted from the end down, so each slot copies the older value before it is
        // overwritten; entry 49 drops out.
        for (int i = 49; i > 0; i--) {
            editor.putString(String.format(Locale.US, "HistoryFileName%d", i), prefs.getString(String.format(Locale.US, "HistoryFileName%d", i - 1), ""));
            editor.putString(String.format(Locale.US, "HistoryFileUris[%d]", i), prefs.getString(String.format(Locale.US, "HistoryFileUris[%d]", i - 1), ""));
        }
        editor.putString("HistoryFileName0", name);
        editor.putString("HistoryFileUris[0]", uri.toString());
        editor.commit();
    }

    // After a run: the editor shows its own image again
    public final void updateSourceView() {
        // The editor's own image is loaded again after a run.
        loadSourceImage();
        loadWatermarkImage();
        renderPreview();
        updateControls();
    }

    // The folder the images were saved to, proposed by the next save dialog
    public final void updateTargetView() {
        // The next save dialog proposes the AddWatermark folder under Pictures.
        targetFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/AddWatermark";
    }

    // Keeps the counters and sizes of the run
    public final void updateStatus() {
        // The counters and sizes of the run are stored with the rest of the preferences.
        savePreferences();
    }

    public final void showResultDialog(int count, String message, String name, Uri uri) {
        // A single image also shows its name. A batch shows only the message.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.app_name)
                .setMessage(count > 1 ? message : message + "\n" + name)
                .setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.tab_history_contextmenu_show, null)
                .show();
        // The neutral listener is set after show, because getButton returns the button only then.
        // It also replaces the default close action.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new OpenImageClickListener(this, dialog, uri));
    }

    public final void shareImage(Uri uri) {
        // Both share paths go through share, which sets the type, subject and read grant.
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
    }

    public final void shareImages(ArrayList<Uri> uris) {
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
    }

    private void share(Intent intent) {
        // The subject comes from preferences, falling back to a bundled string; the read grant
        // lets the receiving app open the Uris.
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_SUBJECT, PreferenceManager.getDefaultSharedPreferences(this)
                .getString("ShareIntentSubject", getString(R.string.share_intent_subject)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.select_share_client)));
    }

    // Called by WatermarkTask on its worker thread
    public final void showSourceMissing() {
        // The message is built on the worker thread and shown on the UI thread, because toasts
        // need it.
        final String message = sourcePath.length() > 0
                ? getString(R.string.source_image_not_found) + ":\n" + sourcePath
                : getString(R.string.source_image_not_specified);
        runOnUiThread(() -> showMessage(message));
    }

    // Without a source the sample image is watermarked, and the editor shows it too
    public final void useSampleImage() {
        // With no Uri, loadSourceImage cannot open a stream, so the sample image is loaded.
        imageUri = null;
    }

    void computeRotatedBounds(float originalWidth, float originalHeight, int angle) {
    	
		// Turns the four corners of a box centred on the origin by the angle and keeps the width
		// and height of their bounds. 200x40 at 90 degrees gives 40x200, and at 45 degrees about
		// 169.7 by 169.7.
		float angleInRad = (float) Math.toRadians(angle);
		float leftX = -originalWidth/2;
		float rightX = originalWidth/2;
		float topY = originalHeight/2;
		float bottomY = -originalHeight/2;
		// The corners use y up, so the formulas match the clockwise turn of the canvas.
		float rtlx = (float) ((leftX) * Math.cos(angleInRad)+(topY) * Math.sin(angleInRad));
    	float rtly = (float) ((-leftX) * Math.sin(angleInRad)+(topY) * Math.cos(angleInRad));
		float rtrx = (float) ((rightX) * Math.cos(angleInRad)+(topY) * Math.sin(angleInRad));
	    float rtry = (float) ((-rightX) * Math.sin(angleInRad)+(topY) * Math.cos(angleInRad));
		float rbrx = (float) ((rightX) * Math.cos(angleInRad)+(bottomY) * Math.sin(angleInRad));
		float rbry = (float) ((-rightX) * Math.sin(angleInRad)+(bottomY) * Math.cos(angleInRad));
	    float rblx = (float) ((leftX) * Math.cos(angleInRad)+(bottomY) * Math.sin(angleInRad));
	    float rbly = (float) ((-leftX) * Math.sin(angleInRad)+(bottomY) * Math.cos(angleInRad));
	    float minLeft = Math.min(Math.min(rtlx, rtrx), Math.min(rbrx, rblx));
	    float maxRight = Math.max(Math.max(rtlx, rtrx), Math.max(rbrx, rblx));
	    float minBottom = Math.min(Math.min(rtly, rtry), Math.min(rbry, rbly));
	    float maxBottom = Math.max(Math.max(rtly, rtry), Math.max(rbry, rbly));

	    // Only the fields are set; the rotated position is not used.
	    rotatedWidth = maxRight - minLeft;
    	rotatedHeight = maxBottom - minBottom;
		
	}

    PointF computeCenter(int newWidth, int newHeight, float rotatedWidth, float rotatedHeight) {

        // Get the center of the bitmap relative to the resized image one.
		centerX = newWidth * 50 / 100;
	    // The centre is the default and is kept for unknown codes. newWidth*50/100 is an integer
	    // division, so 1081 gives 540.
	    centerY = newHeight * 50 / 100;

		// Manual mode scales the stored percentages: 50 percent of 1000 is 500.
		if (alignment <= 0) {
		    
		    // Manual setting
	        centerX = xPos * newWidth / 100.0F;
	    	centerY = yPos * newHeight / 100.0F;

		} else if (alignment == 1) {
		    
            // Middle center
	    	centerX = newWidth * 50 / 100;
	    	centerY = newHeight * 50 / 100;

	    } else if (alignment == 2) {
	    	
	    	// Top left
	    	centerX = margin * newWidth / 100.0F + rotatedWidth / 2.0F;
	    	// Both axes take the margin in percent of the width, so the gap is the same in pixels
	    	// on every side.
	    	centerY = margin * newWidth / 100.0F + rotatedHeight / 2.0F;
	    	
	    } else if (alignment == 3) {
	    	
	    	// Top middle
	    	centerX = newWidth * 50 / 100;
	    	centerY = margin * newWidth / 100.0F + rotatedHeight / 2.0F;
	    	
	    } else if (alignment == 4) {
	    	
	    	// Top right
	    	centerX = newWidth - (margin * newWidth / 100.0F + rotatedWidth / 2.0F);
	    	centerY = margin * newWidth / 100.0F + rotatedHeight / 2.0F;
    	
	    } else if (alignment == 5) {
	    	
	    	// Middle right
	    	centerX = newWidth - (margin * newWidth / 100.0F + rotatedWidth / 2.0F);
	    	centerY = newHeight * 50 / 100;
	    	
	    } else if (alignment == 6) {
	    	
	    	// Bottom right
	    	centerX = newWidth - (margin * newWidth / 100.0F + rotatedWidth / 2.0F);
	    	// Bottom right for a 1000x750 preview, margin 3 and a 200x40 rotated box: x = 1000 -
	    	// (30 + 100) = 870 and y = 750 - 30 - 20 = 700.
	    	centerY = newHeight - margin * newWidth / 100.0F - rotatedHeight / 2.0F;
    	
	    } else if (alignment == 7) {
	    	
	    	// Bottom middle
	    	centerX = newWidth * 50 / 100;
	    	centerY = newHeight - margin * newWidth / 100.0F - rotatedHeight / 2.0F;
	    	
	    } else if (alignment == 8) {
	    	
	    	// Bottom left
	    	centerX = margin * newWidth / 100.0F + rotatedWidth / 2.0F;
	    	centerY = newHeight - margin * newWidth / 100.0F - rotatedHeight / 2.0F;
	    	
	    } else if (alignment == 9) {
	    	
	    	// Middle left
	    	centerX = margin * newWidth / 100.0F + rotatedWidth / 2.0F;
	    	centerY = newHeight * 50 / 100;
	    	
	    } 

        // The results are in centerX and centerY; the return value is always null.
        return null;

	}

}
