/*
 * Shows one audio screen and a track-info dialog for an item. A lookup's result arrives through
 * LoadCallback (which goes through showTrackInfo and its main-thread post), TrackInfoCallback or
 * TrackShowRunnable. Each of these clears the pending lookup, removes progress dialog 3, writes
 * the trackInfo fields, drops the cached dialog 2 and shows it again. onCreateDialog inflates
 * dialog 2 from audio_track_info, and onPrepareDialog copies the fields into it, but only while
 * showingTrackInfo is true; OK or cancel resets that flag. ToastRunnable instead removes dialog 3
 * and reports that the info could not be fetched.
 */
package com.tortaFen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Audio screen holding the track info that its nested callbacks bring back from a lookup: the
 * fields, the progress dialog 3 and the info dialog 2 that shows them.
 */
public class Audio598448 extends AndromoActivity
{
    /**
     * One checker is shared by every instance. isReachable ignores the style and only asks whether
     * some class named in activity_000_classes loads.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * These are managed dialog ids used by showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog; each method branches on them to pick which dialog to build or fill.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set just before dialog 2 is shown and cleared by its OK button or by cancel. onPrepareDialog
     * fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset that onPrepareDialog scrolls dialog 2 to after layout; every path that shows
     * new info sets it to 0 first.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2. A null or empty value hides its section, and an empty title shows
     * track_has_no_title instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog and showSection. A new view
     * replaces it each time dialog 2 is removed and built again.
     */
    private View trackInfoView;

    /**
     * The lookup in flight. clearPendingLookup nulls both together, and only a non-null
     * metadataTask lets cancelling dialog 3 cancel it.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * Written by LoadCallback.onError, which may run off the main thread; volatile makes that
     * write visible to other threads.
     */
    volatile String lastBadUrl;

    /**
     * Created together with the activity, so it posts to the thread that built the screen.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // True only when some class named in the parent array exists. The base uses this both for
        // the Up arrow and for handling Up.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio598448_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarForegroundColor)
    {
        // Nothing on this screen takes the toolbar's colours.
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate Up targets. The base tries them in order and starts the first class that
        // loads.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs after the base has made the toolbar the action bar, so the title goes to it; with
        // no action bar it becomes the window title.
        setToolbarTitle(R.string.Audio598448_activity_title);
    }

    /** Ends the pending lookup: its result no longer belongs to a request. */
    void clearPendingLookup()
    {
        metadataTask = null;
        pendingItem = null;
    }

    /** Drops the built info dialog, so the next showDialog(2) builds it from the fields. */
    void refreshTrackInfoDisplay()
    {
        removeDialog(DIALOG_SHOW_TRACK_INFO);
    }

    /** Starts the info text at the top. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Called with a Shoutcast lookup's result. The dialog work is posted to the main-thread
     * handler because dialogs must be shown from the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // Runs on the caller's thread before the post, so the lookup counts as finished before any
        // dialog changes.
        clearPendingLookup();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // TrackInfo.none() marks "no metadata" and takes the same path as null.
                if ((info != null) && (info != TrackInfo.none()))
                {
                    String newLine = System.getProperty("line.separator");

                    // Example: item.title "Radio X" with song title "Song A" gives "Radio X", a
                    // blank line, then "Song A". An empty song title leaves just "Radio X".
                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                    else
                        trackInfoTitle = item.title;

                    // Five lines: online when status is non-zero and offline otherwise, then
                    // current and unique listeners, peak listeners, maximum listeners and bitrate,
                    // each built from its format string.
                    trackInfoShoutcast =
                            getString((info.status != 0) ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline) +
                                    newLine +
                                    getString(R.string.metadata_current_listeners,
                                            info.currentListeners, info.uniqueListeners) +
                                    newLine +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                    newLine +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                                    newLine +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                } else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Shoutcast results carry no artist, album or year here, so these are cleared and
                // their sections hide.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Removing dialog 2 before showDialog makes onCreateDialog inflate a fresh view,
                // which onPrepareDialog then fills from the fields just set.
                refreshTrackInfoDisplay();
                resetTrackInfoScroll();

                // Must be set before showDialog, because onPrepareDialog leaves the view unfilled
                // while this is false.
                showingTrackInfo = true;
                showDialog(DIALOG_SHOW_TRACK_INFO);
            }
        });
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section is hidden when its text is null or empty, so the dialog shows only known
        // fields.
        if ((id == DIALOG_SHOW_TRACK_INFO) && showingTrackInfo && (trackInfoView != null))
        {
            // The title row is never hidden: a null or empty title falls back to
            // track_has_no_title.
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                title.setText(trackInfoTitle);
            else
                title.setText(getString(R.string.track_has_no_title));

            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                    trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackInfoDescription);

            // Posted so the scroll runs after the new text has been laid out.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }

    private void showSection(int headingId, int lineId, int textId, String text)
    {
        // Example: both null and "" give GONE, hiding the heading, the divider line and the text
        // together. Any non-empty text shows all three.
        int visibility = ((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE;

        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);

        TextView sectionText = (TextView) trackInfoView.findViewById(textId);
        // The text is replaced even when the section is hidden, so no value from an earlier
        // showing stays in the view.
        sectionText.setText(text);
        sectionText.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            // Inflated with no parent because the AlertDialog hosts it. It is kept in
            // trackInfoView for onPrepareDialog and showSection.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface di, int whichButton)
                        {
                            // Once OK or cancel clears the flag, a later prepare of dialog 2
                            // leaves its view unchanged.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface di)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            // Indeterminate means no progress value is shown while the lookup runs.
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface di)
                {
                    // With no task pending, cancel only dismisses dialog 3, which stays cached.
                    // With a task pending, the task is cancelled, the lookup is dropped and dialog
                    // 3 is removed.
                    if (metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        clearPendingLookup();

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
        } else
        {
            // Any other id gets the platform's default dialog.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Listener for a Shoutcast metadata lookup of one item. onResult goes through showTrackInfo,
     * which posts to the handler, so it may be called from any thread.
     */
    static final class LoadCallback implements ShoutcastMetadataTask.AudioResultListener {
        final Audio598448 outer;
        final AudioItem item;

        LoadCallback(Audio598448 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo metadata) {
            // A null or TrackInfo.none() result still shows the dialog, with only the item's title
            // and description filled in.
            this.outer.showTrackInfo(this.item, metadata);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only codes -3 and -1 keep the url, in outer.lastBadUrl; other errors are dropped.
            if (errorCode == -3 || errorCode == -1) {
                    this.outer.lastBadUrl = url;
            }
        }
    }

    /**
     * Fills the dialog from an InfoCallback result. It calls the dialog methods directly, with no
     * post, so it expects to run on the UI thread.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Audio598448 outer;
        final AudioItem item;

        TrackInfoCallback(Audio598448 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.outer.clearPendingLookup();
            // The title comes from the item alone, with no song title appended. A null info clears
            // artist, album and year so their sections hide.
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
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            this.outer.refreshTrackInfoDisplay();
            // Set before showDialog so that onPrepareDialog fills the new view.
            outer.showingTrackInfo = true;
            this.outer.resetTrackInfoScroll();
            this.outer.showDialog(DIALOG_SHOW_TRACK_INFO);
        }
    }

    /**
     * Shows the item's own title and description with every metadata section hidden. Being a
     * Runnable, it can be posted to the handler.
     */
    static final class TrackShowRunnable implements Runnable {
        final Audio598448 outer;
        final AudioItem item;

        TrackShowRunnable(Audio598448 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.outer.clearPendingLookup();
            // Prepared before the fields are set, unlike TrackInfoCallback.
            this.outer.resetTrackInfoScroll();
            this.outer.trackInfoTitle = this.item.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;
            this.outer.refreshTrackInfoDisplay();
            outer.showingTrackInfo = true;
            this.outer.showDialog(DIALOG_SHOW_TRACK_INFO);
        }
    }

    /**
     * Failure path: removes dialog 3 and shows a long toast. Unlike the other callbacks, it leaves
     * pendingItem and metadataTask unchanged.
     */
    static final class ToastRunnable implements Runnable {
        final Audio598448 outer;

        ToastRunnable(Audio598448 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
