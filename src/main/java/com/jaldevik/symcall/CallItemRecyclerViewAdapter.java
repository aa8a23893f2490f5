/*
 * Shows each call record as a row of name, number, city and date, draws unanswered calls in red,
 * and reports a tapped row's record to the listener. It reads straight from the list it was given,
 * so when the owner changes that list it must call notifyDataSetChanged for the rows to update.
 */
package com.jaldevik.symcall;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link CallItemData.CallItem} and makes a call to the
 * specified {@link CallRecordListFragment.OnCallRecordListFragmentInteractionListener}.
 */
public class CallItemRecyclerViewAdapter extends RecyclerView.Adapter<CallItemRecyclerViewAdapter.ViewHolder> {

    private final List<CallItemData.CallItem> mValues;
    private final CallRecordListFragment.OnCallRecordListFragmentInteractionListener mListener;

    public CallItemRecyclerViewAdapter(List<CallItemData.CallItem> items, CallRecordListFragment.OnCallRecordListFragmentInteractionListener listener) {
        // Keeps the caller's list object itself, so additions and clears made later through that
        // same list reach this adapter.
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_call_record_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        Utils.logwtf("onBindViewHolder: call number:" + holder.mItem.number);

        // A record with isAnswered false paints name, number and date red; the city text keeps
        // whatever colour the layout gives it.
        int clr = holder.mItem.isAnswered ? Color.BLACK : Color.RED;
        holder.mCallUsrNameView.setTextColor(clr);
        holder.mCallNumberView.setTextColor(clr);
        holder.mCallDateView.setTextColor(clr);

        holder.mCallUsrNameView.setText(mValues.get(position).name);
        holder.mCallNumberView.setText(mValues.get(position).number);
        holder.mCallCityView.setText(PhoneUtils.getPhoneNumberCity(mValues.get(position).number));
        holder.mCallDateView.setText(mValues.get(position).date);

        // The handler reads holder.mItem at tap time rather than capturing the record now, so a
        // recycled holder reports the record it was last bound to.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onCallRecordListFragmentInteraction(holder.mItem);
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
        public final TextView mCallUsrNameView;
        public final TextView mCallNumberView;
        public final TextView mCallCityView;
        public final TextView mCallDateView;

        /**
         * Set on every bind; the click handler depends on it being the current row's record.
         */
        public CallItemData.CallItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mCallUsrNameView = view.findViewById(R.id.tvCallUsrName);
            mCallNumberView = view.findViewById(R.id.tvCallNumber);
            mCallCityView = view.findViewById(R.id.tvCallCity);
            mCallDateView = view.findViewById(R.id.tvCallDate);
        }

        @Override
        public String toString() {
            // Appends the displayed name in quotes and then the number to the default description.
            return super.toString() + " '" + mCallUsrNameView.getText() + "'" + mCallNumberView.getText();
        }
    }
}
