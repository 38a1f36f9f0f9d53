package com.tortaFen;

/**
 * Listener for a Shoutcast metadata lookup on one item; results go back to outer.
 */
final class Audio598448$16 implements ShoutcastMetadataTask.AudioResultListener {
    final Audio598448 outer;
    final AudioItem item;

    Audio598448$16(Audio598448 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo metadata) {
	this.outer.showTrackInfo(this.item, metadata);
    }
        
    @Override
    public final void onError(String errorMessage, int errorCode) {
    	// Only codes -3 and -1 keep the message, in outer.lastHtml; other errors are dropped.
    	if (errorCode == -3 || errorCode == -1) {
    		this.outer.lastHtml = errorMessage;
    	}
    }
}
