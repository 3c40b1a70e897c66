package com.ixnenix.addwatermark.free;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;

import k1.l_2;
import k1.m_2;
import k1.q_2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;

/**
 * Receives both activity results of the settings screen. With mode 0 it writes a backup to the
 * chosen document; otherwise it reads a picked backup and asks before restoring it.
 */
public final class SettingsBackupListener implements ActivityResultCallback
{
    /**
     * 0 means the result is the Uri chosen for a new backup. Any other value means it is an
     * ActivityResult from the open-document picker.
     */
    public final int mode;
    public final OptionsGeneral options;

	public SettingsBackupListener (OptionsGeneral activity, int processingMode)
	{
		this.mode = processingMode;
		this.options = activity;
	}


	@Override
	public void onActivityResult (Object result)
	{
		switch (mode)
		{
			case 0:
			{
				Uri content = (Uri)result;
				// A null Uri means no document was chosen, so nothing is written.
				if (content != null)
				{
					String jsonOutput = "";
					q_2 output = new q_2();
			        SettingsData backupData = new SettingsData();
					// One try covers every read. If a read throws, the keys after it are left out,
					// but everything gathered before it is still written below.
					try
					{
						SharedPreferences prefs = a0.f.q(options);
								
						backupData.applicationPackageName = this.options.getApplicationInfo().packageName;
				        // The key names written here are the same as the preference keys they come
				        // from.
				        output.j("ApplicationPackageName", backupData.applicationPackageName);
				        
				        // -1 is stored when no build was ever saved. Restore rejects a backup
				        // whose ApplicationBuild is below 0, so such a backup cannot be restored.
				        backupData.applicationBuild = prefs.getInt("ApplicationBuild", -1);        
				        output.i("ApplicationBuild", backupData.applicationBuild);
						
				        backupData.watermarkType = prefs.getInt("WatermarkType", (int)1);
				        output.i("WatermarkType", backupData.watermarkType);
				        
						//Image save settings
				        backupData.targetNameAddition = prefs.getString("TargetNameAddition", "_wm");
						output.j("TargetNameAddition", backupData.targetNameAddition);
				        
				        backupData.targetFileFormat = prefs.getInt("TargetFileFormat", (int)0);
				        output.i("TargetFileFormat", backupData.targetFileFormat);
						
				        backupData.targetJpegQuality = prefs.getInt("TargetJpegQuality", 90);
				        output.i("TargetJpegQuality", backupData.targetJpegQuality);
						
				        backupData.targetResized = prefs.getBoolean("TargetResized", false);
				        output.h("TargetResized", backupData.targetResized);
						
				        backupData.targetDownsizeTo = prefs.getInt("TargetDownsizeTo", 1024);
				        output.i("TargetDownsizeTo", backupData.targetDownsizeTo);
						
				        backupData.use32BitsForBitmaps = prefs.getBoolean("Use32BitsForBitmaps", true);
				        output.h("Use32BitsForBitmaps", backupData.use32BitsForBitmaps);
						
				        backupData.shareMenuOption = prefs.getInt("ShareMenuOption", 1);
				        output.i("ShareMenuOption", backupData.shareMenuOption);
						
				        backupData.shareMenuConfirmOption = prefs.getBoolean("ShareMenuConfirmOption", true);
				        output.h("ShareMenuConfirmOption", backupData.shareMenuConfirmOption);
						
				        backupData.targetAfterSaveOption = prefs.getInt("TargetAfterSaveOption", 0);
				        output.i("TargetAfterSaveOption", backupData.targetAfterSaveOption);
						
				        backupData.shareIntentSubject = prefs.getString("ShareIntentSubject", this.options.getString(R.string.share_intent_subject));
						output.j("ShareIntentSubject", backupData.shareIntentSubject);
				        
				        backupData.targetExifEnabled = prefs.getBoolean("TargetExifEnabled", true);
				        output.h("TargetExifEnabled", backupData.targetExifEnabled);
						
				        backupData.useExifRotation = prefs.getBoolean("UseExifRotation", true);
				        output.h("UseExifRotation", backupData.useExifRotation);					
					
						//Watermark layout settings				
				        backupData.watermarkTransparency = prefs.getInt("WatermarkTransparency", 50);
				        output.i("WatermarkTransparency", backupData.watermarkTransparency);
						
				        backupData.watermarkRotation = prefs.getInt("WatermarkRotation", 0);
				        output.i("WatermarkRotation", backupData.watermarkRotation);
						
				        backupData.watermarkRelativeSize = prefs.getInt("WatermarkRelativeSize", 50);
				        output.i("WatermarkRelativeSize", backupData.watermarkRelativeSize);
						
				        backupData.watermarkAlignment = prefs.getInt("WatermarkAlignment", -1);
				        output.i("WatermarkAlignment", backupData.watermarkAlignment);
						
				        backupData.watermarkMargin = prefs.getFloat("WatermarkMargin", (float)3);
				        output.i("WatermarkMargin", backupData.watermarkMargin);
						
				        backupData.watermarkXPos = prefs.getFloat("WatermarkXPos", (float)50);
				        output.i("WatermarkXPos", backupData.watermarkXPos);
						
				        backupData.watermarkYPos = prefs.getFloat("WatermarkYPos", (float)50);
				        output.i("WatermarkYPos", backupData.watermarkYPos);
					
						//List of recent image watermarks
						m_2 recentImageFileNames = new m_2();
						m_2 recentImageUris = new m_2();
						m_2 recentImageSettings = new m_2();
			        
						// Slots run 0 to 19, as set by the 20-entry arrays in SettingsData.
						// Locale.US keeps the index in ASCII digits, e.g.
						// "WatermarkImageFileNameRecent[7]".
						for (int i = 0; i < backupData.recentImageFileNames.length; i++)
						{
							backupData.recentImageFileNames[i] = prefs.getString(String.format(Locale.US, "WatermarkImageFileNameRecent[%d]", i), "");
							// If the stored value is not a string, getString throws. The slot then
							// becomes "" so the three lists stay aligned index by index.
							try
							{
								backupData.recentImageUris[i] = prefs.getString(String.format(Locale.US, "WatermarkImageFileUriRecent[%d]", i), "");
							}
							catch (Exception e)
							{
								backupData.recentImageUris[i] = "";
							}
							backupData.recentImageSettings[i] = prefs.getString(String.format(Locale.US, "WatermarkImageSettingsRecent[%d]", i), "");
							recentImageFileNames.g(backupData.recentImageFileNames[i]);
							recentImageUris.g(backupData.recentImageUris[i]);
							recentImageSettings.g(backupData.recentImageSettings[i]);
						}
						output.g("WatermarkImageFileNameRecent", recentImageFileNames);
						output.g("WatermarkImageFileUriRecent", recentImageUris);
						output.g("WatermarkImageSettingsRecent", recentImageSettings);
							
						backupData.watermarkFileUri = prefs.getString("WatermarkFileUri", "");
				        output.j("WatermarkFileUri", backupData.watermarkFileUri);
						
				        backupData.watermarkFileName = prefs.getString("WatermarkFileName", "");
				        output.j("WatermarkFileName", backupData.watermarkFileName);
						
				        backupData.imageFlipHorizontal = prefs.getBoolean("ImageWatermarkFlipHorizontal", false);
				        output.h("ImageWatermarkFlipHorizontal", backupData.imageFlipHorizontal);
						
				        backupData.imageFlipVertical = prefs.getBoolean("ImageWatermarkFlipVertical", false);
				        output.h("ImageWatermarkFlipVertical", backupData.imageFlipVertical);
					
						//List of recent text watermarks
						m_2 recentTextList = new m_2();
						m_2 recentTextSettings = new m_2();
			        
						for (int i = 0; i < backupData.recentTextList.length; i++)
						{
							// options.recentTexts and recentSettings supply the defaults for slot
							// i, so they need at least 20 entries. A shorter array throws, and the
							// outer catch ends the export here.
							backupData.recentTextList[i] = prefs.getString(String.format(Locale.US, "WatermarkTextRecent[%d]", i), this.options.recentTexts[i]);
							backupData.recentTextSettings[i] = prefs.getString(String.format(Locale.US, "WatermarkTextSettingsRecent[%d]", i), this.options.recentSettings[i]);
							recentTextList.g(backupData.recentTextList[i]);
							recentTextSettings.g(backupData.recentTextSettings[i]);
						}
						output.g("WatermarkTextRecent", recentTextList);
						output.g("WatermarkTextSettingsRecent", recentTextSettings);
							
						backupData.watermarkText = prefs.getString("WatermarkText", "Sample text");
				        output.j("WatermarkText", backupData.watermarkText);
						
				        backupData.watermarkFont = prefs.getInt("WatermarkFont", 0);
				        output.i("WatermarkFont", backupData.watermarkFont);
						
				        backupData.watermarkColor = prefs.getInt("WatermarkColor", (int)0xFFFFFFFF);
				        output.i("WatermarkColor", backupData.watermarkColor);
						
				        backupData.watermarkStroked = prefs.getBoolean("WatermarkStroked", true);
				        output.h("WatermarkStroked", backupData.watermarkStroked);
						
				        backupData.watermarkStrokeWidth = prefs.getFloat("WatermarkStrokeWidth", (float)3);
				        output.i("WatermarkStrokeWidth", backupData.watermarkStrokeWidth);
				        
				        backupData.watermarkStrokeColor = prefs.getInt("WatermarkStrokeColor", (int)0xFF888888);
				        output.i("WatermarkStrokeColor", backupData.watermarkStrokeColor);
						
				        backupData.watermarkShadowed = prefs.getBoolean("WatermarkShadowed", true);
				        output.h("WatermarkShadowed", backupData.watermarkShadowed);
						
				        backupData.watermarkShadowRadius = prefs.getFloat("WatermarkShadowRadius", (float)5);
				        output.i("WatermarkShadowRadius", backupData.watermarkShadowRadius);
						
				        backupData.watermarkShadowOffsetX = prefs.getFloat("WatermarkShadowOffsetX", (float)3);
				        output.i("WatermarkShadowOffsetX", backupData.watermarkShadowOffsetX);
						
				        backupData.watermarkShadowOffsetY = prefs.getFloat("WatermarkShadowOffsetY", (float)3);
				        output.i("WatermarkShadowOffsetY", backupData.watermarkShadowOffsetY);
						
				        backupData.watermarkShadowColor = prefs.getInt("WatermarkShadowColor", (int)0xFF000000);
				        
				        output.i("WatermarkShadowColor", backupData.watermarkShadowColor);
					}
					catch (Exception ex) {}
					
					jsonOutput = output.toString();
					
					// Any failure opening or writing the document is silent and shows no dialog.
					// The confirmation only appears after the writer was flushed and closed.
					try
					{					
						OutputStream baos = this.options.getContentResolver().openOutputStream(content);
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(baos));
						writer.write(jsonOutput);
						writer.flush();
						writer.close();
					
						String fileName = a0.f.w(this.options, content);
						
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
				ActivityResult pickResult = (ActivityResult)result;
				// A cancelled pick gives another result code and is ignored without a message.
				if (pickResult.getResultCode()==this.options.RESULT_OK)
				{
					Intent data = pickResult.getData();
					if (data != null)
					{
						//Get Uri of selected file
						Uri content = null;
						String fileName = null;
						// Any failure here leaves fileName null, which leads to the "no backup
						// found" message.
						try
						{
							content = data.getData();
							fileName = a0.f.w(options, content);
						}
						catch (Exception ex) {fileName = null;}
						// Only names ending in ".awbp" are accepted, the suffix
						// OptionsClickListener uses when naming a backup.
						if ((content != null) && (fileName != null) && fileName.endsWith(".awbp"))
						{
							//Confirm permissions to read this file
							String errorMessage = "PermissionNotGranted";
							try
							{
								options.getContentResolver().takePersistableUriPermission(content, Intent.FLAG_GRANT_READ_URI_PERMISSION);
								errorMessage = "";
							}
							catch (Exception ex) {}
							
							String fileStr = null;
							try
							{
								StringBuilder s = new StringBuilder();
		
								InputStream streamImg = options.getContentResolver().openInputStream(content);
								BufferedReader reader = new BufferedReader(new InputStreamReader(streamImg));
								String line = "";
								// readLine drops line endings. Each line gets "\n" back, so the
								// text ends with a newline whatever the file had.
								while ((line = reader.readLine()) != null)
								{
									s.append(line);
									s.append("\n");
								}
								
								fileStr = s.toString();
							}
							catch (Exception ex) {errorMessage = "InputStreamNotRead";}	
							
							if (fileStr !=null)
							{
								try
								{	
									l_2 arguments= new l_2();
									q_2 jsonObject = (q_2)arguments.b(fileStr);
		
									// Fields of a new SettingsData start at 0 or null. A backup
									// without a readable ApplicationBuild keeps 0 and passes the
									// check below, while one that stored -1 fails it.
									SettingsData settingsCheck = new SettingsData();
									if (jsonObject !=null)
									{
										try
										{
											settingsCheck.applicationBuild = (int)jsonObject.l("ApplicationBuild").c();
										}
										catch (Exception ex) {}
											
										try
										{
											// The package name is only carried along in
											// settingsCheck; it is not compared with this
											// application here.
											settingsCheck.applicationPackageName = jsonObject.l("ApplicationPackageName").e();
										}
										catch (Exception ex) {}
											
										// The parsed data goes to OptionsDialogListener only
										// through the yes button. Choosing no closes the dialog
										// with nothing restored.
										if (settingsCheck.applicationBuild >= 0)
										{
											//Confirm request to restore settings
											AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(options);
											dialogBuilder.setMessage(options.getString(R.string.confirmation_restore_settings_from_backup));
											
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
