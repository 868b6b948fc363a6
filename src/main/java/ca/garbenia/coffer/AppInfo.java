/*
 * Holds one saved entry for the app (name, save folder, summary, category, favorite flag, download
 * links and picture type) as a Serializable object. It also keeps a picture path on external
 * storage that is worked out from the save folder and picture type. The constructor runs the
 * setters in order. Three of those setters recompute the picture path, so the path and its
 * directory are refreshed as each input arrives. Each instance gets a random positive ID when it
 * is built.
 */
package ca.garbenia.coffer;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.Random;

public class AppInfo implements Serializable {
	
	/**
	 * Fixed so that instances serialized earlier still deserialize; changing it makes those stored
	 * objects unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String appName, saveFolder, summary, downloadLink, pictureDownloadLink, pictureSavePath;
	
	private int appIntID;
	
	protected static int PNG_TYPE = 0;
	protected static int JPG_TYPE = 1;
	/**
	 * Compared only against PNG_TYPE; any other value is treated as JPG.
	 */
	private int pictureFileType;
	
	
	// Category IDs
	protected static final int TREASURES_CAT = 0, WATCHFACE_CAT = 1, APP_CAT = 2, GAME_CAT = 3;
	
	/**
	 * appVersion is not set by the constructor and stays null until setAppVersion is called.
	 */
	private Integer category, appVersion;
	
	private boolean favorite;
	
	// Constructor pass it all the data to make the struct
	public AppInfo(String name, String saveFolder, String summary
						, Integer category, Boolean favorite, String downloadLink
						, String pictureDownloadLink, int pictureFileType){
		
		this.setAppName(name);
		// setSaveFolder already builds the picture path, so saveFolder must be non-null here or
		// trim() throws. pictureFileType is still 0 (PNG) at this point.
		this.setSaveFolder(saveFolder);
		this.setSummary(summary);
		this.setCategory(category);
		this.setFavorite(favorite);
		this.setDownloadLink(downloadLink);
		this.setPictureDownloadLink(pictureDownloadLink);
		this.setPictureFileType(pictureFileType);
		// Recomputes the path with every field now set, so the final path uses the real picture
		// type.
		this.setDefaultSavedPicturePath();
		
		// Give this object a random positive ID
		Random rn = new Random();
		// nextInt(MAX_VALUE) returns 0 to MAX_VALUE-1, so adding 1 gives 1 to MAX_VALUE without
		// overflow. IDs are random, not checked for uniqueness.
		int id = rn.nextInt(Integer.MAX_VALUE) + 1;
		this.setAppIntID(id);
	}
	
	// Method to return the display title for this object's category
	    protected String getCategoryTitle(){
	    	String cat;
			// The Integer category is unboxed, so it must be non-null. TREASURES_CAT (0) and any
			// unlisted value fall through to the default text.
			switch (this.getCategory()) {
				case AppInfo.APP_CAT:
					cat = "App";
					break;
				case AppInfo.GAME_CAT:
					cat = "Game";
					break;
				case AppInfo.WATCHFACE_CAT:
					cat = "Watch Face";
					break;
				default:
					cat = "Argh! There seems t' be a problem";
					break;
			}
			return cat;
	    }
	    
	    protected void setDefaultSavedPicturePath(){
	    	String trimmedSavedFolder = this.saveFolder;
	    	trimmedSavedFolder = trimmedSavedFolder.trim();
	    	String pictureFileName;
	    	if(this.getPictureFileType() == AppInfo.PNG_TYPE){
	    		pictureFileName = trimmedSavedFolder + ".png";
	    	} else {
	    		pictureFileName = trimmedSavedFolder + ".jpg";
	    	}
	    	
	    	// Side effect: creates the folder on external storage if it is missing. For saveFolder
	    	// " Foo " with type 0, the directory is Coffer/SavedPBWs/Foo and the file is Foo.png
	    	// inside it.
	    	File dir = new File(Environment.getExternalStorageDirectory(), "Coffer/SavedPBWs/" + trimmedSavedFolder);
			
			// make the directory if it doesn't exist
			if(!dir.exists()){
				dir.mkdirs();
			}
			
			// Make the file.
			File file = new File(dir, pictureFileName);
			
			// Set the variable associated with this pbw file
			this.setPictureSavePath(file.getPath().trim());
	    }
	    
	    //******************Standard Getters and Setters*****************
		public String getAppName() {
			return appName;
		}

		public void setAppName(String name) {
			this.appName = name;
		}

		public Integer getCategory() {
			return category;
		}

		public void setCategory(Integer category) {
			this.category = category;
		}

		public String getSummary() {
			return summary;
		}

		public void setSummary(String summary) {
			this.summary = summary;
		}

		public boolean isFavorite() {
			return favorite;
		}

		public void setFavorite(boolean favorite) {
			this.favorite = favorite;
		}

		public String getDownloadLink() {
			return downloadLink;
		}

		public void setDownloadLink(String downloadLink) {
			this.downloadLink = downloadLink;
		}

		public String getSaveFolder() {
			return saveFolder;
		}

		public void setSaveFolder(String saveFolder) {
			this.saveFolder = saveFolder;
			this.setDefaultSavedPicturePath();
		}

		public String getPictureDownloadLink() {
			return pictureDownloadLink;
		}

		public void setPictureDownloadLink(String pictureDownloadLink) {
			this.pictureDownloadLink = pictureDownloadLink;
			this.setDefaultSavedPicturePath();
		}
		
		public int getPictureFileType() {
			return this.pictureFileType;
		}

		public void setPictureFileType(int pictureFileType) {
			this.pictureFileType = pictureFileType;
			this.setDefaultSavedPicturePath();
		}
		
		protected Boolean hasPictureURL(){
			// True only when the link is non-null and non-empty.
			if(this.pictureDownloadLink != null && this.pictureDownloadLink.length() != 0){
				return true;
			} else {
				return false;
			}
		}

		public String getPictureSavePath() {
			// Rebuilds the path lazily if it is somehow null.
			if(this.pictureSavePath == null){
				this.setDefaultSavedPicturePath();
			}
			return this.pictureSavePath;
		}

		public void setPictureSavePath(String picturePath) {
			// A null path resets to the default one rather than storing null.
			if(picturePath == null){
				this.setDefaultSavedPicturePath();
			} else {
				this.pictureSavePath = picturePath;
			}
		}

		public int getAppIntID() {
			return appIntID;
		}

		private void setAppIntID(int appID) {
			this.appIntID = appID;
		}

		public Integer getAppVersion() {
			return appVersion;
		}

		public void setAppVersion(Integer appVersion) {
			this.appVersion = appVersion;
		}
}
