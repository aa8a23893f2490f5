/*
 * Binds each user item from a shared list into a row showing a user icon, a call icon, a name and
 * an id. A tap on the call icon goes to the list fragment's listener. The adapter reads the list
 * it was given on every count and bind, so its owner changes that list and then calls
 * notifyDataSetChanged, as SymUsrListFragment.refreshItems does.
 */
package com.jaldevik.symcall;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link SymUsrData.SymUsrItem} and makes a call to the
 * specified {@link SymUsrListFragment.OnSymUsrListFragmentInteractionListener}.
 */
public class SymUsrItemRecyclerViewAdapter extends RecyclerView.Adapter<SymUsrItemRecyclerViewAdapter.ViewHolder> {

    /**
     * The same list object the caller passed in, not a copy. Items added to it or cleared from it
     * show up only after the adapter is notified.
     */
    private final List<SymUsrData.SymUsrItem> mValues;
    /**
     * May be null; the click handler checks it before each call.
     */
    private final SymUsrListFragment.OnSymUsrListFragmentInteractionListener mListener;

    public SymUsrItemRecyclerViewAdapter(List<SymUsrData.SymUsrItem> items, SymUsrListFragment.OnSymUsrListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_sym_usr_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so the click listener reads the item bound at click time. Holders
        // are recycled across positions, so a position captured at bind time could go stale.
        holder.mItem = mValues.get(position);
        holder.mUsrIconView.setImageDrawable(mValues.get(position).usrIcon);
        holder.mCallIconView.setImageDrawable(mValues.get(position).callIcon);
        // Both text colours are set on every bind because recycled rows reuse the same TextViews.
        holder.mUsrIdView.setTextColor(Color.BLACK);
        holder.mUsrNameView.setTextColor(Color.BLACK);
        holder.mUsrIdView.setText(mValues.get(position).id);
        holder.mUsrNameView.setText(mValues.get(position).name);

        // Each bind replaces the previous listener. Only the call icon reacts, not the whole row.
        holder.mCallIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onSymUsrFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mUsrIconView;
        public final ImageView mCallIconView;
        public final TextView mUsrNameView;
        public final TextView mUsrIdView;
        public SymUsrData.SymUsrItem mItem;

        /**
         * The view lookups run once per inflated row and are then reused across every later bind
         * of that holder.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mUsrIconView = view.findViewById(R.id.ivUsrIcon);
            mCallIconView = view.findViewById(R.id.ivCallIcon);
            mUsrNameView = view.findViewById(R.id.tvSymUsrName);
            mUsrIdView = view.findViewById(R.id.tvSymUsrId);
        }

        @Override
        public String toString() {
            // Appends the shown name in quotes followed directly by the id, e.g. "... 'Ann'42".
            return super.toString() + " '" + mUsrNameView.getText() + "'" + mUsrIdView.getText();
        }
    }
}
