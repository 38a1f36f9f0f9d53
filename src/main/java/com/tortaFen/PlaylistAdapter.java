/*
 * Rows are read from the Playlist object at bind time, so the bold row and its icon follow that
 * object's current index and playerState. setPlaylist swaps the object and redraws every row, but
 * nothing here redraws rows when the held playlist changes in place. Taps and long presses reach
 * the two listeners given at construction as adapter positions.
 */
package com.tortaFen;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in rows of the given layout, each with the TextViews title and
 * description. The current track's row is bold and shows the playlist's player state. A tap
 * selects a track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
	public interface TrackSelectListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackSelectListener trackSelectListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * When null, the list shows no rows, because getItem and getItemCount both check for it.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackSelectListener trackSelectListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.trackSelectListener = trackSelectListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText((item != null) ? item.title : "");
		holder.description.setText((item != null) ? item.description : "");

		// Rows are bound only when getItemCount is above zero, so playlist is not null here.
		boolean current = playlist.isCurrentTrack(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Only the left drawable is set. Passing 0 clears it, so a recycled row that was the
		// current track loses its state icon.
		holder.title.setCompoundDrawablesWithIntrinsicBounds(current ? getStateIcon(playlist.playerState) : 0, 0, 0, 0);
		holder.itemView.setActivated(current);
	}

	/**
	 * Preparing shows the same play icon as Playing. Any other state returns 0, which shows no
	 * icon.
	 */
	private static int getStateIcon(AudioService.PlaybackState state) {
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
			return android.R.drawable.ic_media_play;
		if (state == AudioService.PlaybackState.Paused)
			return android.R.drawable.ic_media_pause;
		return 0;
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is being
			// removed, and the listener receives that value unchanged.
			trackSelectListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
