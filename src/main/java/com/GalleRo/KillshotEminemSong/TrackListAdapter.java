/*
 * Shows a Playlist in a RecyclerView through the platform's two-line list item, text1 holding the
 * title and text2 the description. The adapter keeps the playlist and both listeners. Each view
 * holder registers itself on its row as the click and context-menu listener, and passes the row's
 * current adapter position on to them. setPlaylist swaps the data and rebinds every row, which is
 * also how the bold current title moves.
 */
package com.GalleRo.KillshotEminemSong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist item with its title and description; the current item's title is bold. A
 * tap goes to onTrackClick and a long press opens the row's context menu through
 * onTrackContextMenu, both with the row's position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onTrackContextMenu(ContextMenu contextMenu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * May be null, in which case the list is empty; setPlaylist changes it and also refreshes the
     * rows.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to itself.
        return new TrackViewHolder(this.inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // A null item shows as a row with empty texts.
        AudioItem audioItem = this.playlist.getItem(position);
        holder.title.setText(audioItem != null ? audioItem.title : "");
        holder.description.setText(audioItem != null ? audioItem.description : "");
        // Set in both directions because rows are recycled and may still carry bold from another
        // position.
        holder.title.setTypeface(null, this.playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(android.R.id.text1);
            this.description = (TextView) itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position in the current data, or
            // RecyclerView.NO_POSITION while the row is being removed.
            TrackListAdapter.this.clickListener.onTrackClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            TrackListAdapter.this.menuListener.onTrackContextMenu(contextMenu, this.getAdapterPosition());
        }
    }
}
