/*
 * Holds one snapshot of every app setting as plain fields, one for each key of the JSON backup
 * that SettingsBackupListener writes, with no logic of its own. The backup fills every field; the
 * restore check reads only the build number and package name before passing the instance on.
 */
package com.ixnenix.addwatermark.free;

public final class SettingsData
{
	String applicationPackageName;
	/**
	 * Stays 0 unless set; the restore check accepts any build of 0 or more.
	 */
	int applicationBuild;

	//General settings
	int watermarkType;

	//Image save settings
	String targetNameAddition;
	int targetFileFormat;
	int targetJpegQuality;
	boolean targetResized;
	int targetDownsizeTo;
	boolean use32BitsForBitmaps;
	int shareMenuOption;
	boolean shareMenuConfirmOption;
	int targetAfterSaveOption;
	String shareIntentSubject;
	boolean targetExifEnabled;
	boolean useExifRotation;

	//Watermark layout settings
	public int watermarkTransparency;
	public int watermarkRotation;
	public int watermarkRelativeSize;
	public int watermarkAlignment;
	public float watermarkMargin;
	public float watermarkXPos;
	public float watermarkYPos;
	
	public String watermarkFileUri;
	public String watermarkFileName;
	/**
	 * Each recent list has 20 slots, which fixes how many entries the backup loops write.
	 */
	public String[] recentImageFileNames = new String[20];
	String[] recentImageUris = new String[20];
	public String[] recentImageSettings = new String[20];
	boolean imageFlipHorizontal;
	boolean imageFlipVertical;

	//Text settings
	String[] recentTextList = new String[20];
	String[] recentTextSettings = new String[20];
	public String watermarkText;
	public int watermarkFont;
	public int watermarkColor;
	public boolean watermarkStroked;
	public float watermarkStrokeWidth;
	public int watermarkStrokeColor;
	public boolean watermarkShadowed;
	public float watermarkShadowRadius;
	public float watermarkShadowOffsetX;
	public float watermarkShadowOffsetY;
	public int watermarkShadowColor;
}
