/*
 * The adapter reads each row's title from its playlist field at bind time. Each holder passes its
 * current adapter position to one of the two listeners given to the constructor. Handing in a new
 * list through setPlaylist redraws every row.
 */
package com.dordarix.jefactorymp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the track list: each shows its track's title; a tap plays it through
 * OnTrackClickListener and a long press builds its context menu through
 * OnTrackContextMenuListener.
 */
class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        TrackHolder(View itemView) {
            super(itemView);
            // text1 is the one text view of simple_list_item_1, the layout inflated in
            // onCreateViewHolder.
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows moved rows; it is
            // RecyclerView.NO_POSITION while a row's place is not yet settled after a change.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    Playlist playlist;

    AudioListAdapter(Context context, OnTrackClickListener clickListener,
                     OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because the old and new lists are not compared item by item.
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        return new TrackHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        holder.titleView.setText(playlist.getItem(position).title);
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder never runs without a list.
        return playlist != null ? playlist.size() : 0;
    }
}
