/*
 * Turns a Playlist into list rows: each row shows the track's title, or its address when the title
 * is null, and the row at the playlist's current index is activated and tinted. A ViewHolder
 * forwards taps and context-menu creation to the two callbacks, passing its adapter position at
 * the moment of the event. A null playlist gives zero rows, and setPlaylist swaps the data and
 * rebinds every row.
 */
package com.evretec.airplane.sounds;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the sound list: one per track with its title, the current track marked. Taps and
 * long presses go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClicked(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * Resolved once in the constructor, so binding a row does not look the colour up again.
     */
    private final int currentColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.currentColor = ContextCompat.getColor(context, R.color.current_track);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in any row, so every visible row is rebound.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null.
     */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getTrackCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem track = playlist.getTrack(position);
        holder.title.setText(track.title != null ? track.title : track.address);
        boolean current = playlist.isCurrentIndex(position);
        // Both states are set on every bind, the transparent case included: holders are recycled,
        // so a row last bound as current would otherwise keep the tint.
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(current ? currentColor : Color.TRANSPARENT);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            // Listeners are set once per created view. The position is read when the event fires
            // rather than captured here, so a recycled holder reports its current row.
            title = itemView.findViewById(R.id.item_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
