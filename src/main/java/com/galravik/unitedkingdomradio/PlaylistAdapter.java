/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read whichever playlist is
 * currently held. onCreateViewHolder inflates the row layout given at construction. Each RowHolder
 * passes taps and context-menu requests to the two listeners, together with the row's adapter
 * position. setPlaylist swaps the data and redraws every row, and the now-playing marker is worked
 * out from the playlist's current index and playbackState each time a row is bound.
 */
package com.galravik.unitedkingdomradio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items in a station's list, one row each from the station's row layout, and marks the
 * current row while the playlist is playing, preparing or paused. A tap plays a row; a long press opens its
 * context menu, which the station fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Inflated for every row, so it must hold row_title, row_description and row_now_playing, or
     * the holder's view fields come back null.
     */
    private final int rowLayoutRes;
    /**
     * May be null, in which case getItem and getItemCount report no items; it is not final so
     * setPlaylist can replace it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in size and content.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null when there is no playlist; otherwise Playlist.getItem handles the position.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // With no playlist this reports zero rows, so RecyclerView asks onBindViewHolder for no
        // rows and playlist is never read there while null.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The marker shows in every state except Stopped; for example, a playlist paused at index
        // 2 keeps row 2 marked.
        boolean nowPlaying = playlist.isCurrentIndex(position)
                && playlist.playbackState != AudioService.PlaybackState.Stopped;
        holder.nowPlaying.setVisibility(nowPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Not static, so each holder can reach the adapter's two listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            nowPlaying = row.findViewById(R.id.row_now_playing);
            // The holder itself handles taps and long-press menus on the whole row.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the tap happens, not when the row was bound, so it is
            // still right after rows have moved.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
