/*
 * Binds a Playlist to RecyclerView rows: each row shows the track's title, or its uri when the
 * title is empty, and its description, hidden when empty. The current track is bold unless
 * playback is stopped. Clicks and context menus go to the two listeners with the row's adapter
 * position, and setPlaylist swaps the data and redraws every row.
 */
package com.syrania.operamusicradio;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, the current one in bold while it plays, and hands a row's click and
 * context menu to the activity.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_row_title);
            description = (TextView) row.findViewById(R.id.audio_row_description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * All rows are redrawn, since the old and new playlists are not compared.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so onBindViewHolder is never called without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        // The position is read at click time, not when the holder is made, because a holder is
        // reused for other rows; it can be RecyclerView.NO_POSITION while the data is changing.
        holder.itemView.setOnClickListener(view -> clickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener(
                (menu, view, info) -> contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Bold needs both the index match and a state other than Stopped: the current track at
        // index 3 turns normal once playback stops.
        boolean current = position == playlist.getCurrentIndex() && playlist.playbackState != AudioService.PlaybackState.Stopped;
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        boolean described = item.description != null && item.description.length() > 0;
        holder.description.setText(described ? item.description : "");
        // GONE, not INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(described ? View.VISIBLE : View.GONE);
    }
}
