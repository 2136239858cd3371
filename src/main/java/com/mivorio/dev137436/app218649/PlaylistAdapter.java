/*
 * Adapts a playlist to RecyclerView rows. Rows are inflated from a caller-chosen layout, and each
 * holder's click and context-menu handlers are wired once at creation. Binding reads the playlist
 * item and asks the page cache for its state. Replacing the playlist or the cache redraws every
 * row, and a null playlist shows no rows.
 */
package com.mivorio.dev137436.app218649;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a podcast list: each shows its episode's title and cache state, marks the playlist's
 * current episode, opens it on a tap and builds its context menu through the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;
    private PageCache cache;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener,
            Playlist playlist, PageCache cache, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Null both when no playlist is set and when the playlist itself yields no item for the
     * position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheSource(PageCache cache) {
        this.cache = cache;
        // Passing null blanks the state text of every row at the next bind.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Rows exist only with a playlist, so onBindViewHolder can call playlist methods without a
        // null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not bind time, so it follows rows that have
                // moved. It can be -1 for a row no longer bound, which the screen's onItemClick
                // ignores.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position may likewise be -1, and the screen adds entries only for a valid
                // index.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Without a cache or an item the state is null, and the state text is left empty.
        CacheItem.CacheState state = cache != null && item != null ? cache.getItemType(item.fileUri) : null;
        holder.state.setText(state != null ? state.getDisplayText(context) : "");
        // Activated styling marks the playlist's current episode on this row.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
