/*
 * Receives activity results for backing up and restoring the app settings, acting on the shared
 * OptionsGeneral activity. In mode 0 the result is the Uri of a newly created document: each
 * setting is read from the default SharedPreferences and copied into a SettingsData and a Gson
 * JsonObject under the same key names. The object is then written to the document as one line of
 * JSON, and a dialog names the file. In any other mode the result is an ActivityResult from a
 * document pick: a file whose name ends in .awbp is read, parsed and checked, then the user
 * confirms and an OptionsDialogListener in mode 1 takes over the restore; restore failures become
 * a short code shown in an error dialog.
 */
package com.ixnenix.addwatermark.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;

public final class SettingsBackupListener implements ActivityResultCallback
{
    /**
     * 0 selects the backup branch and any other value selects restore; the result passed in must
     * match, a Uri for 0 and an ActivityResult otherwise, or the casts below throw
     * ClassCastException.
     */
    public final int mode;
    /**
     * Supplies the preferences, the content resolver, the strings and the context for dialogs.
     */
    public final OptionsGeneral options;

	public SettingsBackupListener (OptionsGeneral activity, int processingMode)
	{
		this.mode = processingMode;
		this.options = activity;
	}


	/**
	 * The name the document provider shows for a picked or created document, or null when it
	 * reports none.
	 */
	static String getDisplayName (Context context, Uri uri)
	{
		String name = null;
		// Only DISPLAY_NAME is projected, so it is column 0; an empty cursor leaves name null, and
		// the finally block closes the cursor even if getString throws.
		Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
		try
		{
			if (cursor != null && cursor.moveToFirst())
				name = cursor.getString(0);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return name;
	}

	/**
	 * The branch is chosen by mode alone, not by the runtime type of result.
	 */
	@Override
	public void onActivityResult (Object result)
	{
		switch (mode)
		{
			case 0:
			{
				// A null Uri, as when no document was created, skips the backup without any
				// message.
				Uri content = (Uri)result;
				if (content != null)
				{
					String jsonOutput = "";
					JsonObject output = new JsonObject();
			        SettingsData backupData = new SettingsData();
					// All reads share one try: if any get call throws, for example
					// ClassCastException when a key holds another type, the remaining keys are
					// skipped but the JSON built so far is still written.
					try
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(options);
								
						// The package name comes from the running app, not from the preferences.
						backupData.applicationPackageName = this.options.getApplicationInfo().packageName;
				        output.addProperty("ApplicationPackageName", backupData.applicationPackageName);
				        
				        // A missing key writes -1, and the restore branch below rejects any backup
				        // whose ApplicationBuild is below 0 with UnexpectedBackupContent.
				        backupData.applicationBuild = prefs.getInt("ApplicationBuild", -1);        
				        output.addProperty("ApplicationBuild", backupData.applicationBuild);
						
				        backupData.watermarkType = prefs.getInt("WatermarkType", 1);
				        output.addProperty("WatermarkType", backupData.watermarkType);
				        
						//Image save settings
				        backupData.targetNameAddition = prefs.getString("TargetNameAddition", "_wm");
						output.addProperty("TargetNameAddition", backupData.targetNameAddition);
				        
				        backupData.targetFileFormat = prefs.getInt("TargetFileFormat", 0);
				        output.addProperty("TargetFileFormat", backupData.targetFileFormat);
						
				        backupData.targetJpegQuality = prefs.getInt("TargetJpegQuality", 90);
				        output.addProperty("TargetJpegQuality", backupData.targetJpegQuality);
						
				        backupData.targetResized = prefs.getBoolean("TargetResized", false);
				        output.addProperty("TargetResized", backupData.targetResized);
						
				        backupData.targetDownsizeTo = prefs.getInt("TargetDownsizeTo", 1024);
				        output.addProperty("TargetDownsizeTo", backupData.targetDownsizeTo);
						
				        backupData.use32BitsForBitmaps = prefs.getBoolean("Use32BitsForBitmaps", true);
				        output.addProperty("Use32BitsForBitmaps", backupData.use32BitsForBitmaps);
						
				        backupData.shareMenuOption = prefs.getInt("ShareMenuOption", 1);
				        output.addProperty("ShareMenuOption", backupData.shareMenuOption);
						
				        backupData.shareMenuConfirmOption = prefs.getBoolean("ShareMenuConfirmOption", true);
				        output.addProperty("ShareMenuConfirmOption", backupData.shareMenuConfirmOption);
						
				        backupData.targetAfterSaveOption = prefs.getInt("TargetAfterSaveOption", 0);
				        output.addProperty("TargetAfterSaveOption", backupData.targetAfterSaveOption);
						
				        backupData.shareIntentSubject = prefs.getString("ShareIntentSubject", this.options.getString(R.string.share_intent_subject));
						output.addProperty("ShareIntentSubject", backupData.shareIntentSubject);
				        
				        backupData.targetExifEnabled = prefs.getBoolean("TargetExifEnabled", true);
				        output.addProperty("TargetExifEnabled", backupData.targetExifEnabled);
						
				        backupData.useExifRotation = prefs.getBoolean("UseExifRotation", true);
				        output.addProperty("UseExifRotation", backupData.useExifRotation);					
					
						//Watermark layout settings				
				        backupData.watermarkTransparency = prefs.getInt("WatermarkTransparency", 50);
				        output.addProperty("WatermarkTransparency", backupData.watermarkTransparency);
						
				        backupData.watermarkRotation = prefs.getInt("WatermarkRotation", 0);
				        output.addProperty("WatermarkRotation", backupData.watermarkRotation);
						
				        backupData.watermarkRelativeSize = prefs.getInt("WatermarkRelativeSize", 50);
				        output.addProperty("WatermarkRelativeSize", backupData.watermarkRelativeSize);
						
				        backupData.watermarkAlignment = prefs.getInt("WatermarkAlignment", -1);
				        output.addProperty("WatermarkAlignment", backupData.watermarkAlignment);
						
				        backupData.watermarkMargin = prefs.getFloat("WatermarkMargin", (float)3);
				        output.addProperty("WatermarkMargin", backupData.watermarkMargin);
						
				        backupData.watermarkXPos = prefs.getFloat("WatermarkXPos", (float)50);
				        output.addProperty("WatermarkXPos", backupData.watermarkXPos);
						
				        backupData.watermarkYPos = prefs.getFloat("WatermarkYPos", (float)50);
				        output.addProperty("WatermarkYPos", backupData.watermarkYPos);
					
						//List of recent image watermarks
						JsonArray recentImageFileNames = new JsonArray();
						JsonArray recentImageUris = new JsonArray();
						JsonArray recentImageSettings = new JsonArray();
			        
						// The bound comes from the SettingsData arrays, which hold 20 entries, so
						// keys run from WatermarkImageFileNameRecent[0] to
						// WatermarkImageFileNameRecent[19]; Locale.US keeps the digits ASCII so
						// the keys match on any device locale.
						for (int i = 0; i < backupData.recentImageFileNames.length; i++)
						{
							backupData.recentImageFileNames[i] = prefs.getString(String.format(Locale.US, "WatermarkImageFileNameRecent[%d]", i), "");
							try
							{
								// A failing URI read falls back to an empty string, so the three
								// JSON arrays keep the same length and entry i of each still
								// belongs to the same recent image.
								backupData.recentImageUris[i] = prefs.getString(String.format(Locale.US, "WatermarkImageFileUriRecent[%d]", i), "");
							}
							catch (Exception e)
							{
								backupData.recentImageUris[i] = "";
							}
							backupData.recentImageSettings[i] = prefs.getString(String.format(Locale.US, "WatermarkImageSettingsRecent[%d]", i), "");
							recentImageFileNames.add(backupData.recentImageFileNames[i]);
							recentImageUris.add(backupData.recentImageUris[i]);
							recentImageSettings.add(backupData.recentImageSettings[i]);
						}
						output.add("WatermarkImageFileNameRecent", recentImageFileNames);
						output.add("WatermarkImageFileUriRecent", recentImageUris);
						output.add("WatermarkImageSettingsRecent", recentImageSettings);
							
						backupData.watermarkFileUri = prefs.getString("WatermarkFileUri", "");
				        output.addProperty("WatermarkFileUri", backupData.watermarkFileUri);
						
				        backupData.watermarkFileName = prefs.getString("WatermarkFileName", "");
				        output.addProperty("WatermarkFileName", backupData.watermarkFileName);
						
				        backupData.imageFlipHorizontal = prefs.getBoolean("ImageWatermarkFlipHorizontal", false);
				        output.addProperty("ImageWatermarkFlipHorizontal", backupData.imageFlipHorizontal);
						
				        backupData.imageFlipVertical = prefs.getBoolean("ImageWatermarkFlipVertical", false);
				        output.addProperty("ImageWatermarkFlipVertical", backupData.imageFlipVertical);
					
						//List of recent text watermarks
						JsonArray recentTextList = new JsonArray();
						JsonArray recentTextSettings = new JsonArray();
			        
						for (int i = 0; i < backupData.recentTextList.length; i++)
						{
							// Missing entries default to the activity's recentTexts and
							// recentSettings, which must hold at least 20 entries; a shorter array
							// throws inside the shared try and ends the reads there.
							backupData.recentTextList[i] = prefs.getString(String.format(Locale.US, "WatermarkTextRecent[%d]", i), this.options.recentTexts[i]);
							backupData.recentTextSettings[i] = prefs.getString(String.format(Locale.US, "WatermarkTextSettingsRecent[%d]", i), this.options.recentSettings[i]);
							recentTextList.add(backupData.recentTextList[i]);
							recentTextSettings.add(backupData.recentTextSettings[i]);
						}
						output.add("WatermarkTextRecent", recentTextList);
						output.add("WatermarkTextSettingsRecent", recentTextSettings);
							
						backupData.watermarkText = prefs.getString("WatermarkText", "Sample text");
				        output.addProperty("WatermarkText", backupData.watermarkText);
						
				        backupData.watermarkFont = prefs.getInt("WatermarkFont", 0);
				        output.addProperty("WatermarkFont", backupData.watermarkFont);
						
				        // Colors are stored as packed ARGB ints, so the white default is written
				        // as -1.
				        backupData.watermarkColor = prefs.getInt("WatermarkColor", Color.WHITE);
				        output.addProperty("WatermarkColor", backupData.watermarkColor);
						
				        backupData.watermarkStroked = prefs.getBoolean("WatermarkStroked", true);
				        output.addProperty("WatermarkStroked", backupData.watermarkStroked);
						
				        backupData.watermarkStrokeWidth = prefs.getFloat("WatermarkStrokeWidth", (float)3);
				        output.addProperty("WatermarkStrokeWidth", backupData.watermarkStrokeWidth);
				        
				        backupData.watermarkStrokeColor = prefs.getInt("WatermarkStrokeColor", Color.GRAY);
				        output.addProperty("WatermarkStrokeColor", backupData.watermarkStrokeColor);
						
				        backupData.watermarkShadowed = prefs.getBoolean("WatermarkShadowed", true);
				        output.addProperty("WatermarkShadowed", backupData.watermarkShadowed);
						
				        backupData.watermarkShadowRadius = prefs.getFloat("WatermarkShadowRadius", (float)5);
				        output.addProperty("WatermarkShadowRadius", backupData.watermarkShadowRadius);
						
				        backupData.watermarkShadowOffsetX = prefs.getFloat("WatermarkShadowOffsetX", (float)3);
				        output.addProperty("WatermarkShadowOffsetX", backupData.watermarkShadowOffsetX);
						
				        backupData.watermarkShadowOffsetY = prefs.getFloat("WatermarkShadowOffsetY", (float)3);
				        output.addProperty("WatermarkShadowOffsetY", backupData.watermarkShadowOffsetY);
						
				        backupData.watermarkShadowColor = prefs.getInt("WatermarkShadowColor", Color.BLACK);
				        
				        output.addProperty("WatermarkShadowColor", backupData.watermarkShadowColor);
					}
					catch (Exception ex) {}
					
					// Gson's toString produces compact JSON with no line breaks.
					jsonOutput = output.toString();
					
					try
					{					
						// The writer uses the platform default charset, UTF-8 on Android; flush
						// and close push all the text to the document before its name is looked
						// up.
						OutputStream outputStream = this.options.getContentResolver().openOutputStream(content);
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
						writer.write(jsonOutput);
						writer.flush();
						writer.close();
					
						String fileName = getDisplayName(this.options, content);
						
						// Any failure while opening, writing or querying the name skips this
						// dialog, and nothing else reports it.
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.options);
						dialogBuilder.setMessage(String.format(this.options.getString(R.string.message_settings_backup_was_saved), fileName));
						dialogBuilder.setPositiveButton(R.string.ok, null);
						dialogBuilder.show();
					}
					catch (Exception ex){}
				}

				break;
			}
			default:
			{
				// The result of a document pick; a cancelled pick does not return RESULT_OK and is
				// ignored.
				ActivityResult pickResult = (ActivityResult)result;
				if (pickResult.getResultCode()==this.options.RESULT_OK)
				{
					Intent data = pickResult.getData();
					if (data != null)
					{
						//Get Uri of selected file
						Uri content = null;
						String fileName = null;
						try
						{
							// If getData or the name query throws, fileName ends up null and the
							// no-backup message below is shown.
							content = data.getData();
							fileName = getDisplayName(options, content);
						}
						catch (Exception ex) {fileName = null;}
						// The extension test is case-sensitive: backup.awbp passes, while
						// backup.AWBP or a document with no reported name is treated as no backup.
						if ((content != null) && (fileName != null) && fileName.endsWith(".awbp"))
						{
							//Confirm permissions to read this file
							String errorMessage = "PermissionNotGranted";
							try
							{
								// takePersistableUriPermission throws SecurityException when the
								// grant was not offered as persistable; the PermissionNotGranted
								// code then stays until a successful read clears it.
								options.getContentResolver().takePersistableUriPermission(content, Intent.FLAG_GRANT_READ_URI_PERMISSION);
								errorMessage = "";
							}
							catch (Exception ex) {}
							
							String fileStr = null;
							try
							{
								// Every line gets a trailing newline, so a file holding {} is read
								// back as {} plus a newline, which the JSON parser ignores.
								StringBuilder s = new StringBuilder();
		
								InputStream inputStream = options.getContentResolver().openInputStream(content);
								BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
								String line = "";
								while ((line = reader.readLine()) != null)
								{
									s.append(line);
									s.append("\n");
								}
								reader.close();
								
								fileStr = s.toString();
								// A backup that reads is restored even without a persistable grant.
								errorMessage = "";
							}
							catch (Exception ex) {errorMessage = "InputStreamNotRead";}	
							
							// A failed read leaves fileStr null, so the else branch replaces the
							// code with FileContentIsNull.
							if (fileStr !=null)
							{
								try
								{	
									JsonParser parser= new JsonParser();
									// Malformed JSON, or a top-level value that is not an object,
									// throws here and is reported as NoJsonObjectFound.
									JsonObject jsonObject = (JsonObject)parser.parse(fileStr);
		
									// Fields of a new SettingsData start at 0 or null, so a backup
									// with no ApplicationBuild key keeps build 0 and passes the
									// check below, while an explicit -1 fails it.
									SettingsData settingsCheck = new SettingsData();
									if (jsonObject !=null)
									{
										try
										{
											// JsonObject.get returns null for a missing key, and
											// the resulting NullPointerException is caught,
											// leaving the default.
											settingsCheck.applicationBuild = jsonObject.get("ApplicationBuild").getAsInt();
										}
										catch (Exception ex) {}
											
										try
										{
											// The package name is only passed on to
											// OptionsDialogListener; nothing here compares it to
											// the running app.
											settingsCheck.applicationPackageName = jsonObject.get("ApplicationPackageName").getAsString();
										}
										catch (Exception ex) {}
											
										if (settingsCheck.applicationBuild >= 0)
										{
											//Confirm request to restore settings
											AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(options);
											dialogBuilder.setMessage(options.getString(R.string.confirmation_restore_settings_from_backup));
											
											// The restore runs only if the user taps yes: the
											// listener receives the checked fields, the whole JSON
											// object and mode 1, while no just closes the dialog.
											OptionsDialogListener actionForDialog = new OptionsDialogListener(options, settingsCheck, jsonObject, 1);
											dialogBuilder.setNegativeButton(R.string.no, null);
											dialogBuilder.setPositiveButton(R.string.yes, actionForDialog);
											dialogBuilder.show();		
										}
										else errorMessage = "UnexpectedBackupContent";
									}
									else errorMessage = "JsonObjectIsNull";
								}
								catch (Exception ex) {errorMessage = "NoJsonObjectFound";}	
							}
							else errorMessage = "FileContentIsNull";
							
							//There was an error processing settings file. Display details.
							if (!errorMessage.equals(""))
							{
								// The code reaches the user as is, filled into the string
								// resource, for example NoJsonObjectFound.
								AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(options);
								dialogBuilder.setIcon(R.drawable.ic_action_warning);
								dialogBuilder.setTitle(options.getString(R.string.app_name));
								dialogBuilder.setMessage(String.format(options.getString(R.string.message_error_while_restoring_settings), errorMessage));
								dialogBuilder.setPositiveButton(R.string.ok, null);
								dialogBuilder.show();
							}
						}
						else 
						{
							//Display message if no backup available on storage
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(options);
							// Also shown when the name lacks .awbp or could not be read, not only
							// when storage holds no backup.
							dialogBuilder.setMessage(options.getString(R.string.message_no_settings_backup_found));
							dialogBuilder.setPositiveButton(R.string.ok, null);
							dialogBuilder.show();
						}
					}
				}

				break;
			}

		}
	}
}
