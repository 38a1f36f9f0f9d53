package com.tortaFen;

final class Audio598450$18 implements Runnable       {
    final Audio598450 this$0;
    final AudioItem val$item;

    Audio598450$18(final Audio598450 this$0, final AudioItem audioItem) {

        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {

        // This path shows dialog 2 with only the station name and URL and blank track fields.
        this.this$0.removeDialog(3);
        this.this$0.cancelInfoRequest();
        this.this$0.resetInfoDialog();
        this.this$0.infoStationName = this.val$item.title;

        this.this$0.infoTitle = "";
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.uri;

        this.this$0.updateInfoFields();

        this.this$0.showingTrackInfo = true;

        this.this$0.showDialog(2);
    }
}
