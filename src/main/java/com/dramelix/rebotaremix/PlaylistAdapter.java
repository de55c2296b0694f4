/*
 * Shows a Playlist's tracks as RecyclerView rows of a given layout and forwards taps and
 * context-menu creation to optional listeners. onCreateViewHolder wires each row's listeners once,
 * and onBindViewHolder fills the title and description and marks the current track. getItemCount
 * and getItem treat a null playlist as empty. setPlaylist swaps the playlist and rebinds every
 * visible row.
 */
package com.dramelix.rebotaremix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Either listener and the playlist may be null. Every row layout holds @id/row_title and
     * @id/row_description.
     */
    public PlaylistAdapter(Context c, ItemClickListener click, ItemContextMenuListener menu, Playlist p,
            int rowLayoutRes) {
        inflater = LayoutInflater.from(c);
        clickListener = click;
        menuListener = menu;
        playlist = p;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no item at position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * A tap reaches onItemClick; a long press builds the row's context menu, whose selections
     * reach the activity's onContextItemSelected.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(rowLayoutRes, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to hold
        // the row.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
        };

        // Both listeners read getAdapterPosition when the event happens, not the position at
        // creation, because a holder is rebound to other positions; during a pending update it can
        // be RecyclerView.NO_POSITION, which is -1.
        row.setOnClickListener(v -> {
            if(clickListener != null) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener((menu, v, info) -> {
            if(menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * The title falls back to the url. The current row is activated while the playlist is playing
     * or paused.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        TextView title = (TextView) holder.itemView.findViewById(R.id.row_title);
        TextView description = (TextView) holder.itemView.findViewById(R.id.row_description);

        if(item == null) {
            return;
        }
        // A null or empty title shows the url instead; an empty description hides its view.
        title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        description.setText(item.description);
        description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        // Set on every bind, to true or false, so a recycled row does not keep the activation of
        // the track it showed before; a Stopped playlist activates no row.
        holder.itemView.setActivated(playlist.isCurrentIndex(position)
                && (playlist.playerState == AudioService.PlaybackState.Playing
                || playlist.playerState == AudioService.PlaybackState.Paused));
    }
}
