package com.tortaFen;

import android.widget.Toast;

final class Audio598450$19 implements Runnable          {
    final Audio598450 this$0;

    Audio598450$19(final Audio598450 this$0) {

        this.this$0 = this$0;
    }

    @Override
    public final void run() {

        // Dialog 3 is removed before the toast so that it does not stay open after the failure.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
