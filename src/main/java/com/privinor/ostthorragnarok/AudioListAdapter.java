/*
 * Binds each playlist item to a row showing its title and, when not empty, its description, and
 * colours the selected row by the player state the playlist carries. Clicks and long presses are
 * passed on with the row's position to the listeners given at construction, so the owner maps
 * positions back to playlist items. setPlaylist swaps the data and redraws every row.
 */
package com.privinor.ostthorragnarok;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, marking the selected track and whether it plays.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null, in which case the list shows no rows; replace it through setPlaylist so the
     * rows are refreshed.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int selectedColor;
    private final int playingColor;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        // Both colours are resolved once here from the context given to the constructor.
        this.selectedColor = ContextCompat.getColor(context, R.color.audio_list_item_selected);
        this.playingColor = ContextCompat.getColor(context, R.color.audio_list_item_playing);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn since nothing tells which rows changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called for positions below getItemCount, so the playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // Set on every bind because rows are recycled and would otherwise keep an old colour.
        // Example: the selected row gets playingColor while the state is Playing and selectedColor
        // while Paused, Stopped or Preparing; other rows are transparent.
        int background = Color.TRANSPARENT;
        if (playlist.isSelected(position)) {
            background = playlist.playerState == AudioService.State.Playing ? playingColor : selectedColor;
        }
        holder.itemView.setBackgroundColor(background);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.audio_list_item_title);
            description = row.findViewById(R.id.audio_list_item_description);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's position at click time, not the one it
                    // was bound with, so it stays right after items shift.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            // A long press shows the row's context menu through the activity's window, which builds it here
            // and hands the pick to the activity's onContextItemSelected.
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
