/*
 * Renders each settings entry as a row showing its title and reports a tap anywhere on the row to
 * the settings fragment's listener. The list is the one the fragment passes in, so the adapter
 * shows whatever that list holds at bind time.
 */
package com.jaldevik.symcall;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link com.jaldevik.symcall.UsrSettingItemData.UsrSettingItem} and makes a call to the
 * specified {@link com.jaldevik.symcall.UsrSettingListFragment.OnUsrSettingListFragmentInteractionListener}.
 */

public class UsrSettingItemRecyclerViewAdapter extends RecyclerView.Adapter<UsrSettingItemRecyclerViewAdapter.ViewHolder> {

    /**
     * The list object passed in, UsrSettingItemData.ITEMS in UsrSettingListFragment, not a copy.
     */
    private final List<UsrSettingItemData.UsrSettingItem> mValues;
    /**
     * May be null; the click handler checks it before each call.
     */
    private final UsrSettingListFragment.OnUsrSettingListFragmentInteractionListener mListener;

    public UsrSettingItemRecyclerViewAdapter(List<UsrSettingItemData.UsrSettingItem> items, UsrSettingListFragment.OnUsrSettingListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_usr_setting_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Kept on the holder so a click reports the item bound at that moment, even after the row
        // has been recycled.
        holder.mItem = mValues.get(position);
        Utils.logwtf("UsrSettingItem onBindViewHolder: title:" + holder.mItem.title);
        holder.mTitleView.setText(mValues.get(position).title);

        // The whole row is clickable, unlike the user list, where only the call icon reacts. Each
        // bind replaces the earlier listener.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onUsrSettingListFragmentInteraction(holder.mItem);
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
        public final TextView mTitleView;
        public UsrSettingItemData.UsrSettingItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // The title view is looked up once per inflated row and reused on every bind.
            mTitleView = view.findViewById(R.id.tvUsrSettingItemTitle);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText();
        }
    }
}
