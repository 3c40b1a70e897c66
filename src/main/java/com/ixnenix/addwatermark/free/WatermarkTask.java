/*
 * Watermarks a batch of images on a background thread and saves each result as a new picture.
 * onPreExecute takes a wake lock, updates the recent-watermark lists and shows a progress dialog.
 * doInBackground then runs processImages, which handles each source URI in turn: it decodes a
 * downsampled copy, draws it rotated onto a new bitmap, paints the text or picture watermark over
 * it and writes the bitmap to shared storage. Nearly all state lives in fields of the
 * AddWatermarkMain activity. processImages fills processedOk, processingErrors, savedUris and the
 * current-file fields, and onProgressUpdate and onPostExecute read them on the main thread to
 * update labels, report errors and share or announce the results.
 */
package com.ixnenix.addwatermark.free;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

/**
 * The String parameter and result are unused; Integer progress values are 1-based image indexes
 * published from processImages.
 */
final class WatermarkTask extends AsyncTask<String, Integer, String> {
   /**
    * Created and shown in onPreExecute, so it is null until then; every use checks for null before
    * touching it.
    */
   private ProgressDialog progressDialog;
   /**
    * Holds both the input settings and the output lists for the batch; its fields are written from
    * the background thread and read in the main-thread callbacks.
    */
   final AddWatermarkMain activity;

   public WatermarkTask(AddWatermarkMain activity) {
      super();
      this.activity = activity;
   }

      /**
       * The params array is ignored and all inputs come from the activity fields; the null result
       * reaches onPostExecute, which reads activity.processedOk instead.
       */
      @Override
      protected final String doInBackground(String[] params) {
         this.processImages();
         return null;
      }

      /**
       * Runs on the main thread after publishProgress, which processImages calls only for batches
       * of more than one image. progress[0] is the 1-based index, so the third of five images
       * shows the processing string followed by "3/5...".
       */
      @Override
      protected final void onProgressUpdate(Integer[] progress) {
         if (this.progressDialog != null) {
            this.progressDialog.setMessage(this.activity.getString(R.string.processing) + " " + progress[0] + "/" + this.activity.sourceUris.size() + "...");
         }

         // The label mirrors the path or short name that processImages last wrote to the activity;
         // an empty value leaves the previous label text in place rather than blanking it.
         TextView text = activity.fileNameLabel;
          if (!activity.showFileNameOnly) {
            if (activity.sourcePath.length() <= 0) {
               return;
            }
            text.setText(activity.sourcePath);
         } else {
            if (activity.fileName.length() <= 0) {
               return;
            }
            text.setText(activity.fileName);
         }
      }

      /**
       * Runs on the main thread after processImages returns. It first releases the wake lock taken
       * in onPreExecute, then counts the true entries of processedOk to choose a path: the success
       * path refreshes views and shows a result dialog or shares, and the failure path is taken
       * only when no image succeeded.
       */
      @Override
      protected final void onPostExecute(final String result) {
         if (activity.wakeLock.isHeld()) {
            activity.wakeLock.release();
         }

         // processedOk has one slot per source URI, so its length is the batch size, including
         // images skipped before drawing.
         final int imagesCount = activity.processedOk.length;
         int successful = 0;

         for(final boolean processed : activity.processedOk) 
           if (processed) successful = successful + 1;

         if (successful > 0) {
            activity.updateSourceView();
            activity.updateTargetView();
            activity.updateStatus();
            // afterSaveOption 0 shows a result dialog. Otherwise the saved images are shared below.
            if (activity.afterSaveOption == 0) {
               // For a batch the message is formatted with the success count, so 4 of 5 saved
               // gives images_processed with 4, while the first argument still passes the full
               // count of 5.
               if (imagesCount > 1) {
                  activity.showResultDialog(imagesCount, String.format(activity.getString(R.string.images_processed), successful), activity.targetFileName, activity.targetUri);
               } else {
                  activity.showResultDialog(1, activity.getString(R.string.image_saved), activity.targetFileName, activity.targetUri);
               }
            }

            // The progress dialog is dismissed before any share chooser opens; if dismiss throws,
            // the rotation error message is shown and only this block is skipped.
            dismissProgress: {
               if (this.progressDialog != null) {
                  if (this.progressDialog.isShowing()) {
                     try {
                        this.progressDialog.dismiss();
                     } catch (Exception ex) {
                        activity.showMessage(activity.getString(R.string.error_rotating_while_converting));
                        break dismissProgress;
                     }
                  } else {
                     break dismissProgress;
                  }
               } else {
                  break dismissProgress;
               }
            }

            // With a positive afterSaveOption the URIs collected in savedUris go to the share
            // helpers, as a single URI or as a list; any exception from sharing is swallowed so
            // the callback still finishes.
            if (activity.afterSaveOption > 0 && activity.savedUris.size() > 0) {
               try {
                  if (activity.savedUris.size() == 1) {
                     activity.shareImage(activity.savedUris.get(0));
                  } else if (activity.savedUris.size() > 1) {
                     activity.shareImages(activity.savedUris);
                  }
               } catch (Exception ex) {
               }
            }
         } else {
            // Reached only when every image failed; the dialog is dismissed here so the error
            // dialog below is not left behind it.
            if (this.progressDialog != null) {
               if (this.progressDialog.isShowing()) {
                  try {
                     this.progressDialog.dismiss();
                  } catch (Exception ex) {
                     activity.showMessage(activity.getString(R.string.error_rotating_while_converting));
                  }
               }
            }

            // errors counts the false slots of processedOk; on this path it equals imagesCount, so
            // it is positive whenever the batch was non-empty.
            int errors = imagesCount - successful;
            if (errors > 0) {
               // The report starts with the sharing source when one is known, then gets one line
               // per failed image with its 1-based number and the message stored by processImages,
               // such as "#2 - Source image not found: ...".
               String errorString = "";
               if (activity.sharedFrom.length() > 0) {
                  StringBuilder sharedBuilder = new StringBuilder("(Shared from: ");
                  sharedBuilder.append(activity.sharedFrom);
                  sharedBuilder.append(")\n");
                  errorString = sharedBuilder.toString();
               }

               for(int i = 0; i < imagesCount; ++i) {
                  if (!activity.processedOk[i]) {
                     StringBuilder errorBuilder = new StringBuilder();
                     errorBuilder.append(errorString);
                     errorBuilder.append("#");
                     errorBuilder.append(i + 1);
                     errorBuilder.append(" - ");
                     errorBuilder.append(activity.processingErrors[i]);
                     errorBuilder.append("\n");
                     errorString = errorBuilder.toString();
                  }
               }

               // The dialog itself shows only the summary count; the detailed errorString goes to
               // OptionsDialogListener on the bug report button, together with the summary.
               final String summary = String.format(activity.getString(R.string.images_processed_with_errors), errors);
               final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
               builder.setIcon(R.drawable.ic_action_warning);
               builder.setTitle(activity.getString(R.string.app_name));
               builder.setMessage(summary);
               builder.setPositiveButton(R.string.ok, null);
               builder.setNegativeButton(R.string.bug_report, new OptionsDialogListener(activity, summary, errorString, 0));
               builder.show();
            }
         }

      // A last guard that dismisses the dialog if it is still showing after either path; both
      // branches end the method, so the labeled break and the returns have the same effect.
      finalDismiss: {
         if (this.progressDialog != null) {
            if (this.progressDialog.isShowing()) {
               try {
                  this.progressDialog.dismiss();
               } catch (Exception ex) {
                  activity.showMessage(activity.getString(R.string.error_rotating_while_converting));
                  break finalDismiss;
               }
            } else {
               return;
            }
         } else {
            return;
         }
      }
   }

   /**
    * Runs on the main thread before the background work. The wake lock acquired here is released
    * in onPostExecute, and the recent lists are updated first, so they record the watermark even
    * if every image later fails.
    */
   @Override
   protected final void onPreExecute() {
         activity.wakeLock.acquire();
         // watermarkType 1 is the text watermark and 2 the picture watermark, the same values the
         // drawing branches in processImages test.
         if (AddWatermarkMain.watermarkType == 1) {
            activity.addTextToRecent();
         } else if (AddWatermarkMain.watermarkType == 2) {
            try {
               // Moves the current picture watermark to the front of the recent arrays. If its
               // name is not found, oldPosition stays at the last slot, so the oldest entry drops
               // off. Example: names A,B,C,D with current C finds index 2; the loop copies slot 1
               // to 2 and slot 0 to 1, giving A,A,B,D, and slot 0 becomes C, giving C,A,B,D.
               int oldPosition = activity.recentWatermarkNames.length - 1;

               for(int i = 0; i < activity.recentWatermarkNames.length; ++i) {
                  if (activity.recentWatermarkNames[i].equals(activity.watermarkName)) {
                     oldPosition = i;
                     break;
                  }
               }

               for(int i = oldPosition; i > 0; --i) {
                  activity.recentWatermarkNames[i] = activity.recentWatermarkNames[i - 1];
                  activity.recentWatermarkDetails[i] = activity.recentWatermarkDetails[i - 1];
               }

               activity.recentWatermarkNames[0] = activity.watermarkName;
               activity.recentWatermarkDetails[0] = activity.getWatermarkDescription();
               // The URI list is edited by removing and inserting rather than by shifting, which
               // keeps it in the same order as the two arrays. Any exception, such as from a
               // shorter URI list, leaves the lists partly updated and is ignored.
               activity.recentWatermarkUris.remove(oldPosition);
               activity.recentWatermarkUris.add(0, activity.watermarkUri);
               activity.saveRecentWatermarks();
            } catch (Exception ex) {
            }
         }

         this.progressDialog = new ProgressDialog(activity);
         this.progressDialog.setMessage(activity.getString(R.string.processing) + "...");
         this.progressDialog.show();
   }
      /**
       * Runs on the background thread. Each source URI goes through an existence check, then name
       * and size preparation in auto mode, then decoding and drawing, saving and EXIF copying. A
       * stage that fails records a message in processingErrors, recycles the bitmaps and continues
       * with the next image, so one bad file does not stop the batch.
       */
      protected final void processImages() {
        final int numImages = activity.sourceUris.size();
        // The result arrays are reallocated on every run with one slot per source, indexed by the
        // loop counter. The saved lists are cleared so onPostExecute sees only this run's outputs.
        activity.processedOk = new boolean[numImages];
        activity.processingErrors = new String[numImages];
        activity.savedFileNames.clear();
        activity.savedUris.clear();

        for (int currentImage = 0; currentImage < numImages; currentImage++) {
            // sourcePaths and sourceUris are parallel lists; the path is used for names and
            // messages, and the URI for all reads.
            activity.sourcePath = activity.sourcePaths.get(currentImage);
            activity.sourceUri = activity.sourceUris.get(currentImage);
            activity.log("Add watermark fully automatically to image (" + currentImage + "): " + activity.sourcePath + "...");
            // Cleared per image so the label and names do not carry over from the previous image.
            activity.sourceMediaPath = "";
            activity.fileName = "";

            // Opening and closing a stream is the existence test; an inaccessible or deleted URI
            // throws and marks the source as absent.
            try {
               activity.sourceMissing = false;
               activity.getContentResolver().openInputStream(activity.sourceUri).close();
                activity.sourceExists = true;
            } catch (Exception ex) {
                activity.sourceExists = false;
            }

            if (numImages > 1) {
               this.publishProgress(currentImage + 1);
            }

            activity.setProgress(currentImage + 1);
            // A missing source with a known path is an error. A missing source with an empty path
            // continues and is drawn from the bundled sample image.
            if (!activity.sourceExists && activity.sourcePath.length() != 0) {
               activity.processingErrors[currentImage] = "Source image not found: " + activity.sourcePath;
               System.gc();
               activity.processedOk[currentImage] = false;
               continue;
            }

            //Preparing target file name and reading source and watermark sizes
            if (activity.autoMode) {
               String baseName;
               try {
                  // The base name is the path up to the last dot; with no dot, lastIndexOf returns
                  // -1, substring throws, and the name falls back to "sample". Example: sourcePath
                  // "photo.png", nameSuffix "_wm" and outputFormat 1 give "photo_wm.jpg", while
                  // outputFormat 0 would give "photo_wm.png".
                  int dotIndex = activity.sourcePath.lastIndexOf(".");
                  baseName = activity.sourcePath.substring(0, dotIndex);
                  try {
                     activity.updateImageInfo();
                     activity.sourceExtension = activity.sourcePath.substring(dotIndex, activity.sourcePath.length());
                  } catch (Exception ex) {
                  }
               } catch (Exception ex) {
                  baseName = "sample";
               }
               // sourceExtension stays null when the inner step threw, so ".jpg" is used.
               // outputFormat 0 keeps the source extension, 1 forces JPEG and 2 forces PNG.
               if (activity.sourceExtension == null) {
                  activity.sourceExtension = ".jpg";
               }
               activity.targetExtension = ".jpg";
               if (activity.outputFormat == 0) {
                  activity.targetExtension = activity.sourceExtension;
               } else if (activity.outputFormat == 1) {
                  activity.targetExtension = ".jpg";
               } else if (activity.outputFormat == 2) {
                  activity.targetExtension = ".png";
               }
               activity.targetFileName = baseName + activity.nameSuffix + activity.targetExtension;
               activity.log("Watermarked image (" + currentImage + ") will be saved as '" + activity.targetFileName + "'");

               // inJustDecodeBounds makes BitmapFactory fill only outWidth and outHeight without
               // allocating pixels, so the real size is known before a sample size is chosen.
               BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
               try {
                  String fullName;
                  String shortName;
                  String folder;
                  if (activity.sourceExists) {
                     activity.sourceMissing = false;
                     InputStream stream = activity.getContentResolver().openInputStream(activity.sourceUri);
                     boundsOptions.inJustDecodeBounds = true;
                     BitmapFactory.decodeStream(stream, null, boundsOptions);
                     stream.close();
                     activity.sourceWidth = boundsOptions.outWidth;
                     activity.sourceHeight = boundsOptions.outHeight;
                     activity.sourcePath.lastIndexOf("/");
                     fullName = activity.sourcePath;
                     activity.log("Source image: " + activity.sourcePath + " Size: " + activity.sourceWidth + "x" + activity.sourceHeight + ", Rotation: " + activity.sourceRotation);
                     shortName = fullName;
                     folder = "";
                  } else {
                     // When the source cannot be opened, the activity is switched to the sample
                     // image, and the sizes and names come from the bundled resource instead.
                     if (!activity.sourceMissing) {
                        if (activity.sourcePath != "") {
                           activity.getString(R.string.source_image_not_found);
                        } else {
                           activity.getString(R.string.source_image_not_specified);
                        }
                        activity.showSourceMissing();
                        activity.sourceMissing = true;
                        activity.useSampleImage();
                     }
                     //The sample image is used instead of the missing source
                     BitmapFactory.decodeResource(activity.getResources(), R.drawable.sample_image_800px, boundsOptions);
                     activity.sourceWidth = boundsOptions.outWidth;
                     activity.sourceHeight = boundsOptions.outHeight;
                     String samplePath = activity.getString(R.drawable.sample_image_800px);
                     int slashIndex = samplePath.lastIndexOf("/");
                     fullName = samplePath;
                     shortName = samplePath.substring(slashIndex + 1, samplePath.length());
                     folder = samplePath.substring(0, slashIndex);
                  }
                  // With a real source the full and short names are both the source path and the
                  // folder is empty; these are the values onProgressUpdate shows in the label.
                  activity.sourceMediaPath = fullName;
                  activity.fileName = shortName;
                  activity.dirPath = folder;
               } catch (Exception ex) {
               }
               activity.updateImageInfo();

               // For picture watermarks the watermark size is measured the same way.
               // watermarkExists is set only for a document URI, because getDocumentId throws for
               // other URIs. A resource id of -1 from getWatermarkResource selects the user's
               // image, which falls back to the bundled sample watermark when it does not exist.
               if (AddWatermarkMain.watermarkType == 2) {
                  activity.getContentResolver();
                  Uri watermarkUri = activity.watermarkUri;
                  if (watermarkUri != null) {
                     boolean isDocument;
                     try {
                        isDocument = DocumentsContract.getDocumentId(watermarkUri) != null;
                     } catch (Exception ex) {
                        isDocument = false;
                     }
                     activity.watermarkExists = isDocument;
                  }
                  BitmapFactory.Options watermarkOptions = new BitmapFactory.Options();
                  watermarkOptions.inJustDecodeBounds = true;
                  int watermarkResource = activity.getWatermarkResource(activity.watermarkName);
                  try {
                     if (watermarkResource == -1) {
                        if (activity.watermarkExists) {
                           InputStream watermarkStream = activity.getContentResolver().openInputStream(activity.watermarkUri);
                           BitmapFactory.decodeStream(watermarkStream, null, watermarkOptions);
                           watermarkStream.close();
                        } else {
                           BitmapFactory.decodeResource(activity.getResources(), R.drawable.sample_watermark_800px, watermarkOptions);
                        }
                     } else {
                        BitmapFactory.decodeResource(activity.getResources(), watermarkResource, watermarkOptions);
                     }
                     activity.watermarkWidth = watermarkOptions.outWidth;
                     activity.watermarkHeight = watermarkOptions.outHeight;
                  } catch (Exception ex) {
                  }
               }
            }

            // The image is marked successful before drawing; each later catch sets the slot back
            // to false and stores a message.
            activity.processedOk[currentImage] = true;
            activity.processingErrors[currentImage] = "";

            //Limiting the target image to 1024 px on the longer side
            int targetImageWidth = activity.sourceWidth;
            int targetImageHeight = activity.sourceHeight;
            // Only the longer side is capped at 1024, and the other side keeps the aspect ratio.
            // Example: 2048x1536 gives ratio 0.5 and a 1024x768 target, and 800x3000 takes the
            // height branch with ratio about 0.341, giving about 273x1024. Each side is kept at 1
            // pixel or more.
            boolean needsDownsizing = activity.sourceWidth > 1024 || activity.sourceHeight > 1024;
            if (needsDownsizing) {
               if (activity.sourceWidth >= activity.sourceHeight) {
                  if (activity.sourceWidth > 1024) {
                     float ratio = (float)1024 / activity.sourceWidth;
                     targetImageWidth = (int) (activity.sourceWidth * ratio);
                     if (targetImageWidth < 1) targetImageWidth = 1;
                     targetImageHeight = (int) (ratio * activity.sourceHeight);
                     if (targetImageHeight < 1) targetImageHeight = 1;
                  }
               } else if (activity.sourceHeight > 1024) {
                  float ratio = (float)1024 / activity.sourceHeight;
                  targetImageWidth = (int) (activity.sourceWidth * ratio);
                  if (targetImageWidth < 1) targetImageWidth = 1;
                  targetImageHeight = (int) (ratio * activity.sourceHeight);
                  if (targetImageHeight < 1) targetImageHeight = 1;
               }
            }
            new Canvas();
            int canvasWidth = 0;
            int canvasHeight = 0;
            Bitmap sourceImage = null;
            Bitmap targetImage = null;
            Bitmap watermarkImage = null;
            //Drawing watermark
            try {
               activity.log("Draw target image...");
               String memoryInfo = AddWatermarkMain.getHeapInfo();
               // RGB_565 uses 2 bytes per pixel and has no alpha channel; ARGB_8888 uses 4 bytes
               // and keeps alpha, doubling the memory of each bitmap.
               Bitmap.Config bmpConfig = Bitmap.Config.RGB_565;
               if (activity.use32BitBitmaps) bmpConfig = Bitmap.Config.ARGB_8888;
               BitmapFactory.Options options = new BitmapFactory.Options();
               // Each out-of-memory retry shrinks the width by a tenth of the source width, which
               // is 300 pixels for a 3000-pixel-wide source.
               int downsizeStep = (int) ((float) activity.sourceWidth * 0.1);
               // The loop repeats decoding and allocation until both bitmaps exist. Bitmaps from
               // the previous attempt are recycled first so that a retry does not hold two decoded
               // copies.
               while (true) {
                  try {
                     //Recycling existing bitmaps
                     if (sourceImage != null) sourceImage.recycle();
                     if (targetImage != null) targetImage.recycle();
                     sourceImage = null;

                     //Decoding source image
                     System.gc();
                     options.inJustDecodeBounds = false;
                     options.inSampleSize = 1;
                     options.inPreferredConfig = bmpConfig;
                     // Sampling applies once the source has at least 8192 pixels. The ratio is
                     // taken along the side that shrinks more in pixels and rounded down to a
                     // power of two. Example: scaling 2048x1536 to 1024x768 shrinks the width by
                     // 1024 and the height by 768, so the width gives ratio 2 and inSampleSize 2.
                     // A ratio of 3 would also give 2, leaving the rest to the exact scaling
                     // below.
                     if (activity.sourceHeight * activity.sourceWidth * 2 >= 16384) {
                        //calculating inSampleSize
                        activity.sampleByHeight = (Math.abs(activity.sourceHeight - targetImageHeight) >= Math.abs(activity.sourceWidth - targetImageWidth));
                        activity.sampleRatio = (activity.sampleByHeight ? activity.sourceHeight / targetImageHeight : activity.sourceWidth / targetImageWidth);
                        options.inSampleSize = (int)Math.pow(2D, Math.floor(Math.log(activity.sampleRatio) / Math.log(2)));
                     }
                     if (activity.sourceExists) {
                         InputStream sourceStream = activity.getContentResolver().openInputStream(activity.sourceUri);
                         sourceImage = BitmapFactory.decodeStream(sourceStream, null, options);
                         sourceStream.close();
                     } else {
                         // inScaled lets the bundled sample be scaled for screen density, as
                         // resources normally are.
                         options.inScaled = true;
                         sourceImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sample_image_800px, options);
                     }
                     memoryInfo = memoryInfo + ";" + AddWatermarkMain.getHeapInfo();
                     memoryInfo = memoryInfo + ";"; //after sample decoding

                     //Resizing if needed
                     if (needsDownsizing || (activity.sourceWidth - targetImageWidth) > 0) {
                        sourceImage = Bitmap.createScaledBitmap(sourceImage, targetImageWidth, targetImageHeight, true);
                        System.gc();
                        memoryInfo = memoryInfo + AddWatermarkMain.getHeapInfo(); //after resizing bitmap
                     }

                     //Calculating image size
                     if (activity.totalRotation != 90 && activity.totalRotation != 270) {
                        canvasHeight = targetImageHeight;
                        canvasWidth = targetImageWidth;
                     } else {
                        canvasWidth = targetImageHeight;
                        canvasHeight = targetImageWidth;
                     }

                     //Creating target image
                     targetImage = null;
                     targetImage = Bitmap.createBitmap(canvasWidth, canvasHeight, bmpConfig);
                     activity.lastGoodWidth = targetImageWidth;
                     activity.lastGoodHeight = targetImageHeight;
                     break;
                  } catch (OutOfMemoryError ex) {
                     // On out of memory the failed size is recorded. With auto downsizing on and a
                     // side still above 1024, the width drops by downsizeStep, the height follows
                     // the saved aspect ratio and the loop retries. Otherwise one more allocation
                     // at the current size is tried, and a second OutOfMemoryError leaves the loop
                     // for the outer handler.
                     activity.lastBadWidth = targetImageWidth;
                     activity.lastBadHeight = targetImageHeight;
                     //trying to decrease memory consumption
                     if (activity.autoDownsize && (targetImageWidth > 1024 || targetImageHeight > 1024)) {
                        float downsizeRatio = (float)targetImageWidth/targetImageHeight;
                        targetImageWidth -= downsizeStep;
                        targetImageHeight = (int)(targetImageWidth / downsizeRatio);
                        continue;
                     }
                     targetImage = Bitmap.createBitmap(targetImageWidth, targetImageHeight, bmpConfig);
                     activity.lastGoodWidth = targetImageWidth;
                     activity.lastGoodHeight = targetImageHeight;
                     break;
                  }
               }

               // Drawing has its own handler so that an out-of-memory error here reports the
               // canvas size before it is rethrown to the outer handler.
               try {
                  //creating canvas for target image
                  Canvas targetCanvas = new Canvas(targetImage);
                  String heapInfo = AddWatermarkMain.getHeapInfo();
                  memoryInfo = memoryInfo + ";" + heapInfo;
                  activity.log("Target bitmap created. Heap size=" + heapInfo);

                  //Painting target canvas
                  if (!activity.targetExtension.equalsIgnoreCase(".png")) activity.paint.setColor(Color.WHITE);
                  else activity.paint.setColor(Color.TRANSPARENT);
                  // JPEG has no alpha, so non-PNG targets get a white background; PNG targets
                  // start transparent, so areas the source does not cover stay see-through.
                  activity.paint.setStyle(Paint.Style.FILL);
                  activity.paint.setFilterBitmap(true);
                  activity.paint.setAntiAlias(true);
                  activity.paint.setSubpixelText(true);
                  targetCanvas.drawRect(0, 0, canvasWidth, canvasHeight, activity.paint); //Draw a background for watermark
                  Matrix imageMatrix = new Matrix();

                  //Rotating original image; other angles leave the source undrawn
                  int rotation = activity.totalRotation;
                  // Each angle has its own pivot. For 90, pivoting at half the canvas width maps a
                  // source point (x, y) to (canvasWidth - y, x), which fills the swapped canvas
                  // exactly; 270 does the same about half the canvas height.
                  if (rotation != 0) {
                     if (rotation == 90) imageMatrix.setRotate(rotation, canvasWidth / 2.0F, canvasWidth / 2.0F);
                     else if (rotation == 180) imageMatrix.setRotate(rotation, canvasWidth / 2.0F, canvasHeight / 2.0F);
                     else if (rotation == 270) imageMatrix.setRotate(rotation, canvasHeight / 2.0F, canvasHeight / 2.0F);
                     if (rotation == 90 || rotation == 180 || rotation == 270) targetCanvas.drawBitmap(sourceImage, imageMatrix, null);
                  } else targetCanvas.drawBitmap(sourceImage, 0, 0, null);

                  //Recycling source (open) image
                  if (sourceImage != null) sourceImage.recycle();

                  //Creating and drawing logo (text or picture)
                  System.gc();
                  memoryInfo = memoryInfo + "/" + AddWatermarkMain.getHeapInfo();
                  //Paint watermark color
                  activity.paint.setColor(activity.textColor);
                  //Prepare drawing area (target image size) characteristics
                  int smallSide;
                  int largeSide;
                  if (canvasWidth > canvasHeight) {
                     largeSide = canvasWidth;
                     smallSide = canvasHeight;
                  } else {
                     smallSide = canvasWidth;
                     largeSide = canvasHeight;
                  }
                  String[] watermarkTextLines = new String[0];
                  float smallSideSize = smallSide;
                  float textSize = smallSideSize / 10.0F;    //Default text size
                  int targetWatermarkOpacity = 255;
                  // transparency is a percentage turned into an alpha value: 40 gives 255 - 102 =
                  // 153 and 0 gives 255, and a result below 0 is raised to 0.
                  int opacity = 255 - Math.round(activity.transparency * 255 / 100);
                  if (opacity <= 255) targetWatermarkOpacity = opacity;
                  if (targetWatermarkOpacity < 0) targetWatermarkOpacity = 0;
                  activity.paint.setAlpha(targetWatermarkOpacity);
                  int type = AddWatermarkMain.watermarkType;

                  float targetWatermarkWidth;
                  float targetWatermarkHeight;
                  int lines;
                  if (type == 2) { //picture watermark
                     int scaledWidth;
                     int scaledHeight;
                     if (activity.watermarkWidth > activity.watermarkHeight) {
                        // The longer side of the picture watermark becomes relativeSize percent
                        // of the canvas's longer side. For example, with largeSide 1024 and size
                        // 25, an 800x400 watermark becomes 256x128. The math is integer.
                        scaledWidth = largeSide * activity.relativeSize / 100;
                        if (activity.watermarkWidth != 0) scaledHeight = activity.watermarkHeight * scaledWidth / activity.watermarkWidth;
                        else scaledHeight = 0;
                     } else {
                        scaledHeight = largeSide * activity.relativeSize / 100;
                        if (activity.watermarkHeight != 0) scaledWidth = activity.watermarkWidth * scaledHeight / activity.watermarkHeight;
                        else scaledWidth = 0;
                     }
                     // A zero result on either side falls back to 1x1 so that createScaledBitmap
                     // gets positive sizes.
                     if (scaledHeight == 0 || scaledWidth == 0) {
                        scaledWidth = 1;
                        scaledHeight = 1;
                     }
                     options.inPreferredConfig = bmpConfig;
                     options.inSampleSize = 1;
                     options.inScaled = false;
                     // Uses the same power-of-two sampling as the source, measured against the
                     // scaled watermark size. inScaled is off for the user's image and on for
                     // bundled resources.
                     if (activity.watermarkHeight * activity.watermarkWidth * 2 >= 16384) {
                        activity.sampleByHeight = (Math.abs(activity.watermarkHeight - scaledHeight) >= Math.abs(activity.watermarkWidth - scaledWidth));
                        activity.sampleRatio = (activity.sampleByHeight ? activity.watermarkHeight / scaledHeight : activity.watermarkWidth / scaledWidth);
                        options.inSampleSize = (int)Math.pow(2D, Math.floor(Math.log(activity.sampleRatio) / Math.log(2)));
                     }
                     int watermarkResource = activity.getWatermarkResource(activity.watermarkName);
                     if (watermarkResource == -1) {
                        if (activity.watermarkExists) {
                           InputStream watermarkStream = activity.getContentResolver().openInputStream(activity.watermarkUri);
                           watermarkImage = BitmapFactory.decodeStream(watermarkStream, null, options);
                           watermarkStream.close();
                        } else {
                           options.inScaled = true;
                           watermarkImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sample_watermark_800px, options);
                        }
                     } else {
                        options.inScaled = true;
                        watermarkImage = BitmapFactory.decodeResource(activity.getResources(), watermarkResource, options);
                     }
                     memoryInfo = memoryInfo + ";" + AddWatermarkMain.getHeapInfo();
                     // The sampled decode is scaled to the exact size computed above.
                     watermarkImage = Bitmap.createScaledBitmap(watermarkImage, scaledWidth, scaledHeight, true);

                     // flipBitmap is called with 2 when flipHorizontal is set and with 1 when
                     // flipVertical is set; with both set, the two flips apply in turn.
                     if (activity.flipHorizontal) watermarkImage = activity.flipBitmap(watermarkImage, 2);
                     if (activity.flipVertical) watermarkImage = activity.flipBitmap(watermarkImage, 1);
                     System.gc();
                     AddWatermarkMain.getHeapInfo(); //after watermark preparing
                     targetWatermarkWidth = scaledWidth;
                     targetWatermarkHeight = scaledHeight;
                     lines = 1;
                  } else if (type == 1) { //text watermark
                     String resolvedText;
                     // Placeholders are expanded only when the text contains '%'. Before that, the
                     // activity's image size fields are set to the canvas size and its name fields
                     // to the target file name. An empty or null expansion falls back to the raw
                     // text.
                     if (activity.watermarkText.indexOf("%") != -1) {
                        activity.imageWidth = canvasWidth;
                        activity.imageHeight = canvasHeight;
                        activity.targetFileName.lastIndexOf("/");
                        activity.sourceMediaPath = activity.targetFileName;
                        activity.fileName = activity.targetFileName;  //Short filename
                        activity.dirPath = activity.targetFileName;
                        //Replacing mask with parameters
                        resolvedText = activity.expandPlaceholders(activity.watermarkText);
                     } else {
                        resolvedText = "";
                     }
                     if (resolvedText == "" || resolvedText == null) resolvedText = activity.watermarkText;
                     activity.resolvedText = resolvedText;

                     //Setting specified font
                     if (activity.fonts[activity.fontIndex] != null) activity.paint.setTypeface(activity.fonts[activity.fontIndex]);
                     // Measuring at a size equal to the smaller side gives pixel widths that the
                     // formula below turns into the final size.
                     activity.paint.setTextSize(smallSideSize);
                     Rect watermarkBounds = new Rect();

                     //Calculating multiline text bounds to make font size max available for target image
                     watermarkTextLines = activity.resolvedText.split("\n");  //array of text lines (separated by \n)
                     lines = watermarkTextLines.length;
                     int watermarkTextMaxIndex = 1;
                     int watermarkTextMaxWidth = 0;

                     //Calculating maximum line width in multilple text
                     for (int i = 0; i <= lines - 1; i++) {
                        activity.paint.getTextBounds(watermarkTextLines[i], 0, watermarkTextLines[i].length(), watermarkBounds);
                        if (watermarkBounds.width() >= watermarkTextMaxWidth) {
                           watermarkTextMaxWidth = watermarkBounds.width();
                           watermarkTextMaxIndex = i;
                        }
                     }
                     activity.paint.getTextBounds(watermarkTextLines[watermarkTextMaxIndex], 0, watermarkTextLines[watermarkTextMaxIndex].length(), watermarkBounds);
                     //set font size
                     if (watermarkTextMaxWidth > 0) {
                        // All operands are integers, so the quotient is truncated before it
                        // becomes a float. Example: a 1024x768 canvas, relativeSize 25 and a
                        // widest line of 500 pixels give 1024*768*25/(500*100) = 393. Sizes below
                        // 1 are raised to 1.
                        textSize = canvasHeight * canvasWidth * activity.relativeSize / (watermarkTextMaxWidth * 100);
                        textSize = (textSize >= 1 ? textSize : 1);
                     }
                     activity.paint.setTextSize(textSize);
                     activity.paint.getTextBounds(watermarkTextLines[watermarkTextMaxIndex], 0, watermarkTextLines[watermarkTextMaxIndex].length(), watermarkBounds);

                     //Calculating logo size in target image
                     targetWatermarkWidth = watermarkBounds.width();
                     targetWatermarkHeight = lines * textSize;
                  } else {
                     targetWatermarkWidth = 0.0F;
                     targetWatermarkHeight = 0.0F;
                     lines = 1;
                  }

                  //Draw logo on target canvas
                  activity.computeRotatedBounds(targetWatermarkWidth, targetWatermarkHeight, activity.rotation);
                  activity.computeCenter(canvasWidth, canvasHeight, activity.rotatedWidth, activity.rotatedHeight);

                  // x and y are the top-left corner of the unrotated box centered on that point;
                  // textY is its bottom edge, used as the baseline of the last text line.
                  float x = activity.centerX - targetWatermarkWidth / 2.0F;
                  float y = activity.centerY - targetWatermarkHeight / 2.0F;
                  float textY = activity.centerY + targetWatermarkHeight / 2.0F;

                  // The save, rotate and restore calls turn only the watermark around its center.
                  // The image already drawn is unaffected, and later drawing is back in plain
                  // coordinates.
                  targetCanvas.save();
                  targetCanvas.rotate(activity.rotation, activity.centerX, activity.centerY);

                  int drawType = AddWatermarkMain.watermarkType;
                  if (drawType == 1) { //text watermark
                     if (activity.shadowed) {
                        // The opacity is moved into the top byte of an ARGB color (255 * 16777216
                        // is 0xFF000000 as an int) and added to the configured color; opacity 0 is
                        // replaced by 1 so the product is not zero. Radius and offsets are
                        // percentages of the text size, so a radius of 10 at size 40 is 4 pixels.
                        int shadowColor = (targetWatermarkOpacity == 0 ? 1 : targetWatermarkOpacity) * 16777216 + activity.shadowColor;
                        float r = activity.shadowRadius * textSize / 100.0F;
                        float dx = activity.shadowOffsetX * textSize / 100.0F;
                        float dy = activity.shadowOffsetY * textSize / 100.0F;
                        activity.paint.setShadowLayer(r, dx, dy, shadowColor);
                     } else activity.paint.setShadowLayer(0, 0, 0, 0);

                     boolean outline = activity.stroked;
                     // The outline is drawn first, in stroke style with a width given as a
                     // percentage of the text size. The fill pass below then draws over it, so the
                     // outline shows around the letters, and with an outline the shadow comes only
                     // from the stroke pass.
                     if (outline) {
                        //Bordered text
                        int strokeColor = (targetWatermarkOpacity == 0 ? 1 : targetWatermarkOpacity) * 16777216 + activity.strokeColor;
                        activity.paint.setColor(strokeColor);
                        activity.paint.setStyle(Paint.Style.STROKE);
                        activity.paint.setStrokeWidth(activity.strokeWidth * textSize / 100.0F);
                        // Lines are drawn from the last one upward, each one text size above the
                        // one before; three lines at size 40 with textY 500 have baselines 500,
                        // 460 and 420.
                        for (int i = lines, padding = 0; i >= 1; i--, padding += textSize)
                           targetCanvas.drawText(watermarkTextLines[i - 1], x, textY - padding, activity.paint);
                     }
                     activity.paint.setStyle(Paint.Style.FILL);
                     activity.paint.setColor(activity.textColor);
                     activity.paint.setAlpha(targetWatermarkOpacity);
                     if (outline) activity.paint.setShadowLayer(0, 0, 0, 0);

                     for (int lineNum = lines, padding = 0; lineNum >= 1; lineNum--, padding += textSize) //Draw text lines by one
                        targetCanvas.drawText(watermarkTextLines[lineNum - 1], x, textY - padding, activity.paint);
                     // The shadow layer is cleared because activity.paint is shared and is reused
                     // for the next image's background.
                     activity.paint.setShadowLayer(0, 0, 0, 0);
                  } else if (drawType == 2) { //picture watermark
                     activity.paint.setAlpha(targetWatermarkOpacity);
                     // The paint carries the alpha, so the bitmap is drawn at the computed
                     // opacity.
                     targetCanvas.drawBitmap(watermarkImage, x, y, activity.paint);
                  }

                  targetCanvas.restore();

                  activity.log("Drawed logo on target canvas. Heap size=" + AddWatermarkMain.getHeapInfo());
               } catch (OutOfMemoryError ex) {
                  //the error is reported with the size of the target canvas
                  targetImageWidth = canvasWidth;
                  targetImageHeight = canvasHeight;
                  throw ex;
               }
            } catch (OutOfMemoryError ex) {
               // Each failure handler records a message naming the source, target and watermark,
               // recycles whatever bitmaps exist, marks the image failed and moves on to the next
               // one.
               activity.processingErrors[currentImage] = "Out of memory! Enable downsizing or use reduced 24 bit color space in settings. Source: "
                       + activity.sourcePath + " (" + targetImageWidth + "x" + targetImageHeight + "px), Target: " + activity.targetFileName
                       + ", Watermark: " + activity.watermarkName + "; Exception: " + ex.toString();
               if (sourceImage != null) sourceImage.recycle();
               if (watermarkImage != null) watermarkImage.recycle();
               if (targetImage != null) targetImage.recycle();
               System.gc();
               activity.processedOk[currentImage] = false;
               continue;
            } catch (SecurityException ex) {
               activity.processingErrors[currentImage] = "Security exception! Source: " + activity.sourcePath + ", Target: " + activity.targetFileName
                       + ", Watermark: " + activity.watermarkName + "; Exception: " + ex.toString();
               if (sourceImage != null) sourceImage.recycle();
               if (watermarkImage != null) watermarkImage.recycle();
               if (targetImage != null) targetImage.recycle();
               System.gc();
               activity.processedOk[currentImage] = false;
               continue;
            } catch (Exception ex) {
               activity.processingErrors[currentImage] = "Common exception! Source: " + activity.sourcePath + ", Target: " + activity.targetFileName
                       + ", Watermark: " + activity.watermarkName + "; Exception: " + ex.toString();
               if (sourceImage != null) sourceImage.recycle();
               if (watermarkImage != null) watermarkImage.recycle();
               if (targetImage != null) targetImage.recycle();
               System.gc();
               activity.processedOk[currentImage] = false;
               continue;
            }

            //saving target image
            try {
               OutputStream outputStream;
               // Before Android 10 the file is written directly into the public
               // Pictures/AddWatermark folder, which is created if absent, and is exposed through
               // the app's FileProvider URI. Failures of the media scanner broadcast are ignored.
               if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                  File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + "AddWatermark");
                  if (!folder.exists()) folder.mkdirs();
                  File targetFile = new File(folder, activity.targetFileName);
                  outputStream = new FileOutputStream(targetFile);
                  activity.targetUri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getApplicationContext().getPackageName() + ".provider", targetFile);
                  try {
                     activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, activity.targetUri));
                  } catch (Exception ex) {
                  }
               } else {
                  //new MediaStore API for Android 10+
                  ContentResolver contentResolver = activity.getContentResolver();
                  // From Android 10 a MediaStore row is inserted with the display name, MIME type
                  // and relative folder, and the stream is opened on the returned URI. A null URI
                  // from insert makes requireNonNull throw, and the catch below reports that as a
                  // save error.
                  ContentValues values = new ContentValues();
                  values.put(MediaStore.MediaColumns.DISPLAY_NAME, activity.targetFileName);
                  String mimeType = !".png".equalsIgnoreCase(activity.targetExtension) ? "image/jpeg" : "image/png";
                  values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                  values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "AddWatermark");
                  Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                  Objects.requireNonNull(uri);
                  outputStream = contentResolver.openOutputStream(uri);
                  activity.targetUri = uri;
               }

               // The compression format follows the target extension; saveCount rises only after a
               // stream was actually written and closed.
               if (outputStream != null) {
                  if (".png".equalsIgnoreCase(activity.targetExtension)) {
                     // PNG is lossless and ignores jpegQuality.
                     targetImage.compress(Bitmap.CompressFormat.PNG, activity.jpegQuality, outputStream);
                  } else {
                     targetImage.compress(Bitmap.CompressFormat.JPEG, activity.jpegQuality, outputStream);
                  }
                  outputStream.close();
                  activity.saveCount++;
                  activity.log("Target file saved (" + currentImage + "): " + activity.targetFileName);
               }
            } catch (Exception ex) {
               activity.processingErrors[currentImage] = "Exception while saving target image! Target: " + activity.targetFileName + "; Exception: " + ex.toString();
               if (watermarkImage != null) watermarkImage.recycle();
               if (targetImage != null) targetImage.recycle();
               System.gc();
               activity.processedOk[currentImage] = false;
               continue;
            }

            // Entries are appended in batch order, so savedFileNames and savedUris stay parallel;
            // onPostExecute shares savedUris.
            activity.savedFileNames.add(activity.targetFileName);
            activity.savedUris.add(activity.targetUri);

            //copy EXIF info from source (if possible) to target
            if (activity.keepExif && !".png".equalsIgnoreCase(activity.targetExtension)) {
               try {
                  activity.copyExif(activity.sourceUri, activity.targetUri, canvasWidth, canvasHeight);
               } catch (Exception ex) {
               }
            }

            activity.onImageSaved(activity.targetUri, activity.targetFileName);
        }
        // autoMode is cleared after the batch, so a later run skips the naming and measuring block
        // unless it is set again.
        activity.autoMode = false;
      }
}
