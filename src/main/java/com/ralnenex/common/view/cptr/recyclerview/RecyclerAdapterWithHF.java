/*
 * Passes each call the list makes (item count, view type, creating and binding rows) straight to
 * the wrapped adapter, and adds one step: after each bind while a listener is set, it puts a click
 * handler on the row that reports this adapter, the holder and the row's position at click time.
 */
package com.ralnenex.common.view.cptr.recyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Wraps a list adapter for the pull-to-refresh list and adds item clicks. No header or footer
 * rows are added, so positions are the wrapped adapter's.
 */
public class RecyclerAdapterWithHF extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    private OnItemClickListener mOnItemClickListener;

    /**
     * No observer is registered on the wrapped adapter here, so change notices reach the list only
     * through this adapter's own notify calls.
     */
    public RecyclerAdapterWithHF(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        mAdapter = adapter;
    }

    /** Call after the wrapped adapter's data changed. */
    public void notifyDataSetChangedHF() {
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return mAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        mAdapter.onBindViewHolder(holder, position);
        // Handlers are attached only during binding, so a listener set after rows are bound
        // reaches them once they are bound again.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the row is clicked, not when it was bound, so a
                    // row moved since binding reports where it is now.
                    mOnItemClickListener.onItemClick(RecyclerAdapterWithHF.this, holder, holder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerAdapterWithHF adapter, RecyclerView.ViewHolder vh, int position);
    }
}
