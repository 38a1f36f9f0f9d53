package com.tortaFen;

final class Audio598450$17 implements InfoCallback            {
    final Audio598450 this$0;
    final AudioItem val$item;

    Audio598450$17(final Audio598450 this$0, final AudioItem audioItem) {

        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        // Dialog 3 is removed and the pending request cancelled before dialog 2 is filled, so a
        // late reply cannot change it.
        this.this$0.removeDialog(3);
        this.this$0.cancelInfoRequest();

        this.this$0.infoStationName = this.val$item.title;

        if (trackInfo != null) {

            this.this$0.infoTitle = trackInfo.title;
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
        }
        else {

            this.this$0.infoTitle = "";
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
        }

        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.uri;

        this.this$0.updateInfoFields();

        this.this$0.showingTrackInfo = true;

        this.this$0.resetInfoDialog();
        this.this$0.showDialog(2);
    }
}
