/*
 * Adapts a Playlist to a RecyclerView whose rows come from the layout passed in, and sends row
 * taps and long presses back to the screen. The playlist can be null or swapped at any time
 * through setPlaylist, and a null playlist shows as an empty list. Each view holder finds its two
 * text views once and registers itself as the row's click and context-menu listener. At event time
 * it passes its current adapter position to the screen's ItemClickListener or ContextMenuHandler.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout that the screen gives, the current track's row
 * activated. A tap on a row selects the track; a long press opens the track's context menu, which
 * the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuHandler {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuHandler contextMenuHandler;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuHandler contextMenuHandler, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuHandler = contextMenuHandler;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row because the new playlist may differ in length, order and
        // current track; without this, rows would keep showing the old tracks.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is none there.
     */
    public AudioItem getItem(int position) {
        // isValidIndex keeps an out-of-range position from reaching the playlist, so a short or
        // empty playlist yields null rather than an exception.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // applies the row layout's own layout params.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item writes empty text, so a recycled row never keeps the title of the track it
        // showed before.
        holder.titleView.setText(item != null ? item.title : "");
        holder.descriptionView.setText(item != null ? item.description : "");
        // Set on every bind, true or false, because holders are reused; a row bound earlier to the
        // current track would otherwise stay activated.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View row) {
            super(row);
            // The row layout must hold TextViews with the ids row_title and row_description, else
            // these fields are null and binding fails.
            titleView = (TextView) row.findViewById(R.id.row_title);
            descriptionView = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or the data is pending a layout, so listeners can receive -1.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuHandler.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
