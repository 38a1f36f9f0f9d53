package com.tortaFen;

/**
 * Fills the track info dialog from a lookup result, using blanks when no info came back.
 */
final class Audio598448$17 implements InfoCallback {
    final Audio598448 outer;
    final AudioItem item;
    
    Audio598448$17(Audio598448 outer, AudioItem item) {
	this.outer = outer;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
	this.outer.removeDialog(3);
	this.outer.resetTrackInfo();
	this.outer.trackInfoTitle = this.item.title;
	if (info != null) {
	    this.outer.trackInfoArtist = info.artist;
	    this.outer.trackInfoAlbum = info.album;
	    this.outer.trackInfoYear = info.year;
	} else {
	    this.outer.trackInfoArtist = "";
	    this.outer.trackInfoAlbum = "";
	    this.outer.trackInfoYear = "";
	}
	// Shoutcast text is always cleared, because this path never has stream metadata.
	this.outer.trackInfoShoutcast = "";
	this.outer.trackInfoDescription = this.item.description;
	this.outer.applyTrackInfo();
	outer.showingTrackInfo = true;
	this.outer.prepareTrackInfo();
	// Dialog 3 is removed first and dialog 2 shown only after the fields are set and prepared.
	this.outer.showDialog(2);
    }
}
