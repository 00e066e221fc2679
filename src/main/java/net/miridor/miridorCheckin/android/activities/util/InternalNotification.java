/*
 * Holds per-session UI state for in-app notes: flags recording which portal and network-list notes
 * have already been shown, flags marking notes waiting to be shown, two stored timestamps and a
 * counter of state changes. Callers check a shown-flag before displaying a note and set it
 * afterwards, so each note appears once until ResetStates clears the shown-flags again. No logic
 * runs here beyond storing values; what each value means comes from the callers.
 */
package net.miridor.miridorCheckin.android.activities.util;

public class InternalNotification {

	/**
	 * Image file names for the note icons, one for each kind of note.
	 */
	public static String ICON_TYPE_GENERAL_INFO  = "icon-info.png"; 
	public static String ICON_TYPE_SERVER_INFO   = "icon-alert.png"; 
	public static String ICON_TYPE_ACCOUNT_SYNC  = "icon-sync.png";
	public static String ICON_TYPE_DOWNLOAD_APK  = "icon-download.png"; 
	
	
	/**
	 * Shown-flags. These six are the only fields ResetStates touches, and several of them have
	 * only a show method that sets true, so ResetStates is the only way to clear those.
	 */
	private boolean portalConnectedZGNoteShown;
	private boolean portalConnectedNotZGNoteShown;
	
	private boolean portalButtonTipNoteShown;
	
	
	
	
	private boolean quickShare = false;
	private boolean scanListFinished = false;
	private boolean networkListConnectedZGNoteShown;
	private boolean networkListConnectedNotZGNoteShown;
	private boolean networkListNotConnectedNoteShown;
	/**
	 * Stored exactly as the caller passes it and 0 until first set; like the button-tip value
	 * below, this class never compares or updates it itself.
	 */
	private long timeSinceLastPortalNotConnectedNote = 0;
	private boolean zgCreated = false;
	private int numberOfChangeStates = 0;
	private long timeSinceLastPortalButtonTipNote = 0;
	/**
	 * Pending flags, set when a note should be displayed later and read back by the caller.
	 * ResetStates leaves these alone, as it does quickShare, scanListFinished, zgCreated, the
	 * counter and both timestamps.
	 */
	private boolean setToShowAccountsSyncCompleteInternalNote = false; 
	private boolean setToShowInfoMessageInternalNote = false; 
	private boolean setToShowDownloadApkInternalNote = false; 
	 
	
	/**
	 * Starts with all six shown-flags false; every other field keeps its declared default.
	 */
	public InternalNotification(){
		ResetStates(false);
	}
	
	/**
	 * Writes one value into every shown-flag: false lets all six notes appear again, true
	 * suppresses them all at once.
	 */
	public void ResetStates(boolean value){
		portalConnectedZGNoteShown = value;
		portalConnectedNotZGNoteShown = value;
		portalButtonTipNoteShown = value;
		
		networkListConnectedZGNoteShown = value;
		networkListConnectedNotZGNoteShown = value;
		networkListNotConnectedNoteShown = value;
		
	}
	
	
	public boolean isQuickShare() {
		return quickShare;
	}
	public void setQuickShare(boolean quickShare) {
		this.quickShare = quickShare;
	}
	public boolean isScanListFinished() {
		return scanListFinished;
	}
	public void setScanListFinished(boolean scanListFinished) {
		this.scanListFinished = scanListFinished;
	}
	

	public long getTimeSinceLastPortalNotConnectedNote() {
		return timeSinceLastPortalNotConnectedNote;
	}

	public void setTimeSinceLastPortalNotConnectedNote(
			long timeSinceLastPortalNotConnectedNote) {
		this.timeSinceLastPortalNotConnectedNote = timeSinceLastPortalNotConnectedNote;
	}

	public boolean isZgCreated() {
		return zgCreated;
	}

	public void setZgCreated(boolean zgCreated) {
		this.zgCreated = zgCreated;
	}
	public int getNumberOfChangeStates() {
		return numberOfChangeStates;
	}
	public void setNumberOfChangeStates(int numberOfChangeStates) {
		this.numberOfChangeStates = numberOfChangeStates;
	}
	/**
	 * Plain int increment with no bound; past Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
	 */
	public void incrementNumberOfChangeStates() {
		this.numberOfChangeStates++;
	}

	public long getTimeSinceLastPortalButtonTipNote() {
		return timeSinceLastPortalButtonTipNote;
	}

	public void setTimeSinceLastPortalButtonTipNote(
			long timeSinceLastPortalButtonTipNote) {
		this.timeSinceLastPortalButtonTipNote = timeSinceLastPortalButtonTipNote;
	}
	
	
	 
	public boolean isSetToShowAccountsSyncCompleteInternalNote() {
		return setToShowAccountsSyncCompleteInternalNote;
	}

	public void setSetToShowAccountsSyncCompleteInternalNote(
			boolean setToShowAccountsSyncCompleteInternalNote) {
		this.setToShowAccountsSyncCompleteInternalNote = setToShowAccountsSyncCompleteInternalNote;
	}

	public boolean isSetToShowInfoMessageInternalNote() {
		return setToShowInfoMessageInternalNote;
	}

	public void setSetToShowInfoMessageInternalNote(
			boolean setToShowInfoMessageInternalNote) {
		this.setToShowInfoMessageInternalNote = setToShowInfoMessageInternalNote;
	}
	
	public boolean isSetToShowDownloadApkInternalNote() {
		return setToShowDownloadApkInternalNote;
	}

	public void setSetToShowDownloadApkInternalNote(
			boolean setToShowDownloadApkInternalNote) {
		this.setToShowDownloadApkInternalNote = setToShowDownloadApkInternalNote;
	}

	//For Portal
	public boolean isPortalConnectedZGNoteShown() {
		return portalConnectedZGNoteShown;
	}

	/**
	 * One-way: only marks the note as shown, and only ResetStates makes it false again.
	 */
	public void showPortalConnectedZGNote() {
		this.portalConnectedZGNoteShown = true;
	}

	public boolean isPortalConnectedNotZGNoteShown() {
		return this.portalConnectedNotZGNoteShown;
	}

	/**
	 * Unlike the show methods, this setter can clear the flag directly, without resetting the
	 * others.
	 */
	public void setPortalConnectedNotZGNoteShown(boolean portalConnectedNotZGNoteShown) {
		this.portalConnectedNotZGNoteShown = portalConnectedNotZGNoteShown;
	}

	public boolean isPortalButtonTipNoteShown() {
		return portalButtonTipNoteShown;
	}

	public void showPortalButtonTipNote() {
		this.portalButtonTipNoteShown = true;
	}

	//For networkList
	public boolean isNetworkListConnectedZGNoteShown() {
		return networkListConnectedZGNoteShown;
	}

	public void showNetworkListConnectedZGNote() {
		this.networkListConnectedZGNoteShown = true;
	}

	public boolean isNetworkListConnectedNotZGNoteShown() {
		return networkListConnectedNotZGNoteShown;
	}

	public void setNetworkListConnectedNotZGNoteShown(
			boolean networkListConnectedNotZGNoteShown) {
		this.networkListConnectedNotZGNoteShown = networkListConnectedNotZGNoteShown;
	}

	public boolean isNetworkListNotConnectedNoteShown() {
		return networkListNotConnectedNoteShown;
	}

	public void showNetworkListNotConnectedNote() {
		this.networkListNotConnectedNoteShown = true;
	}

	
	
	
	
	
}
