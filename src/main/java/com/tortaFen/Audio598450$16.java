package com.tortaFen;

final class Audio598450$16 implements com.tortaFen.ShoutcastMetadataTask.AudioResultListener           {
    final Audio598450 this$0;
    final AudioItem val$item;

    Audio598450$16(final Audio598450 this$0, final AudioItem audioItem) {

        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(final TrackInfo audioResult) {

        this.this$0.handleAudioResult(this.val$item, audioResult);
    }

    @Override
    public final void onError(final String extensionData, final int error) {

        // Only errors -1 and -3 keep the extension data as stream metadata; other codes are
        // ignored.
        if (error == -3 || error == -1) {

            this.this$0.streamMetadata = extensionData;
        }
    }
}
