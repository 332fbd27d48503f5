/*
 * Binds a Playlist to RecyclerView rows inflated from a caller-given layout, with each row showing
 * one track title. The adapter reads the list live, so the caller must notify it after changing
 * the current track or the order. setPlaylist swaps in another list and redraws every row. Taps
 * and long presses are forwarded by adapter position to the two listeners, which are called
 * without null checks and so must be non-null.
 */
package com.quavalin.blckpnklyric;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks by title, the current one in bold. A tap plays the row through
 * OnItemClickListener; a long press opens the row's context menu, which OnContextMenuListener
 * fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final OnContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * The list may be null, which shows no rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null for a position outside the list. */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows when no list is set, which also keeps onBindViewHolder from running against a
        // null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, the parent only supplies layout params, and RecyclerView adds
        // the row itself.
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        // The typeface is set on every bind because rows are recycled; otherwise a row reused from
        // the old current track would stay bold.
        holder.title.setTypeface(null,
                position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(View row) {
            super(row);
            // The row layout must contain a TextView with the id audio_row_title.
            title = (TextView) row.findViewById(R.id.audio_row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while an update is pending, and
            // that value reaches the listener unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            // Runs on a long press while the menu is built; the listener adds its entries for that
            // position.
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
