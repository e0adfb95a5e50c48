/*
 * RecyclerView adapter that binds one row per item of the current Playlist, reading titles and the
 * current index on every bind. setPlaylist swaps the list and rebinds every row. Each ViewHolder
 * registers itself as the row's click and context-menu listener and forwards both to the adapter's
 * two listeners with its adapter position.
 */
package com.dranoto.dog.sounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist, one row per item: its title and, on the playlist's current
 * row, a word telling whether it is playing. A tap on a row goes to the ItemClickListener; a long
 * press opens the row's context menu, which the ContextMenuListener fills.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {

	/**
	 * Fills the context menu of the row at a position.
	 */
	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Told the position of a tapped row (RecyclerView.NO_POSITION while the row is being removed).
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	private final LayoutInflater inflater;
	private final ContextMenuListener contextMenuListener;
	private final ItemClickListener itemClickListener;
	/**
	 * May be null: getItemCount then reports no rows, so onBindViewHolder is never called without
	 * a playlist.
	 */
	Playlist playlist;

	public TrackAdapter(final Context context, final ContextMenuListener contextMenuListener, final ItemClickListener itemClickListener, final Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.contextMenuListener = contextMenuListener;
		this.itemClickListener = itemClickListener;
		this.playlist = playlist;
	}

	/**
	 * Shows another playlist (or the same one after its items or current index changed).
	 */
	void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// A full rebind is needed because a change of current index moves the state word between
		// rows the adapter cannot name.
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		return new ViewHolder(this.inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	/**
	 * The state word is "Playing" or "Current" on the playlist's current row and empty on the
	 * others.
	 */
	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final AudioItem item = this.playlist.get(position);
		// A null item shows an empty title instead of failing.
		holder.titleView.setText(item != null ? item.title : "");
		if (this.playlist.isCurrentIndex(position)) {
			// The word depends only on the playlist's playing flag: "Playing" while it plays,
			// "Current" otherwise.
			holder.stateView.setText(this.playlist.playing ? R.string.track_state_playing : R.string.track_state_current);
		}
		else {
			// Holders are reused, so a row that once held the current item must have its word
			// cleared here.
			holder.stateView.setText("");
		}
	}

	/**
	 * One row. Its context menu is built through the adapter's ContextMenuListener, so the
	 * activity needs no registerForContextMenu; the chosen item reaches
	 * Activity.onContextItemSelected.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView stateView;

		ViewHolder(final View itemView) {
			super(itemView);
			this.titleView = itemView.findViewById(R.id.track_row_title);
			this.stateView = itemView.findViewById(R.id.track_row_state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View view) {
			// The position is read at tap time, so it follows inserts and moves. It is
			// RecyclerView.NO_POSITION, -1, while the row is being removed, and the listener must
			// check for that.
			TrackAdapter.this.itemClickListener.onItemClick(this.getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
			// The same position rule as onClick applies: a menu for a row being removed receives
			// -1.
			TrackAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, this.getAdapterPosition());
		}
	}
}
