package com.tortaFen;

/**
 * Shows the track info dialog from the item alone, with artist, album and year left blank.
 */
final class Audio598448$18 implements Runnable {
    final Audio598448 outer;
    final AudioItem item;
   
    Audio598448$18(Audio598448 outer, AudioItem item) {
	this.outer = outer;
	this.item = item;
    }
 
    @Override
    public final void run() {
	this.outer.removeDialog(3);
	this.outer.resetTrackInfo();
	// Prepared before the fields are set, unlike the callback in Audio598448$17.
	this.outer.prepareTrackInfo();
	this.outer.trackInfoTitle = this.item.title;
	this.outer.trackInfoArtist = "";
	this.outer.trackInfoAlbum = "";
	this.outer.trackInfoYear = "";
	this.outer.trackInfoShoutcast = "";
	this.outer.trackInfoDescription = this.item.description;
	this.outer.applyTrackInfo();
	outer.showingTrackInfo = true;
	this.outer.showDialog(2);
    }
}
