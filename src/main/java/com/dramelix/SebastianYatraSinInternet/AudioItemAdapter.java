/*
 * Binds a Playlist to a RecyclerView. Each row shows its track's title, and only the playlist's
 * current index also shows an icon for playlist.playerState, which AudioService keeps updated.
 * Taps and context-menu requests go to the two listeners with the holder's adapter position. The
 * adapter itself neither plays nor changes the playlist.
 */
package com.dramelix.SebastianYatraSinInternet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track with its title; the current row also shows the player state. A tap plays the
 * row, a long press opens its context menu.
 */
public class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.ViewHolder>
{
    private final LayoutInflater inflater;

    private final ItemClickListener itemClickListener;

    private final ItemContextMenuListener itemContextMenuListener;

    /**
     * May be null; getItemCount then reports 0 rows, so no row is bound without a playlist.
     */
    Playlist playlist;

    public AudioItemAdapter(Context context, ItemClickListener itemClickListener,
        ItemContextMenuListener itemContextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.itemContextMenuListener = itemContextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist may differ in size and order.
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(this.inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = this.playlist.get(position);
        // A position with no item shows an empty title.
        holder.titleView.setText((item != null) ? item.title : null);

        // Each bind sets the icon's visibility, since a recycled holder would otherwise keep the
        // icon of the row it showed before.
        if(!this.playlist.isCurrentIndex(position) || (this.playlist.playerState == null))
        {
            holder.stateView.setVisibility(View.GONE);
            return;
        }

        // playerState is known to be non-null here because of the check above.
        switch(this.playlist.playerState)
        {
            case Paused:
                holder.stateView.setImageResource(R.drawable.ic_pause);
                break;

            case Stopped:
                holder.stateView.setImageResource(R.drawable.ic_stop);
                break;

            default:
                // Preparing shows play too, since playback is about to start.
                holder.stateView.setImageResource(R.drawable.ic_play);
                break;
        }

        // The icon is shown only after its image is set for the current state.
        holder.stateView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount()
    {
        // A null playlist gives an empty list rather than an exception.
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;

        final ImageView stateView;

        ViewHolder(View itemView)
        {
            super(itemView);
            this.titleView = (TextView)itemView.findViewById(R.id.item_title);
            this.stateView = (ImageView)itemView.findViewById(R.id.item_state);
            itemView.setOnClickListener(this);
            // Also makes the row long-clickable; a long press then shows the context menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is RecyclerView.NO_POSITION (-1) while the row is being rebound after a
            // data change; the listener receives it unchanged.
            AudioItemAdapter.this.itemClickListener.onItemClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // Uses the same adapter position as a tap, so the menu acts on the row that was
            // long-pressed.
            AudioItemAdapter.this.itemContextMenuListener.onCreateItemContextMenu(menu, this.getAdapterPosition());
        }
    }
}
