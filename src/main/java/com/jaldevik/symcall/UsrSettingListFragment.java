/*
 * Builds the settings screen. onCreate refills the shared static settings list with four titles
 * from string resources, in this order: authorization, logout, about, privacy. onCreateView shows
 * them as a divided list and keeps the TextView for the account id. Row taps go through the
 * adapter to the host activity. setUsrId writes into that TextView, so it works only after
 * onCreateView has run.
 */
package com.jaldevik.symcall;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnUsrSettingListFragmentInteractionListener}
 * interface.
 */
public class UsrSettingListFragment extends Fragment {

    /**
     * Created on the first getInstance call and returned on every later one; nothing in this class
     * clears it.
     */
    private static UsrSettingListFragment instance = null;

    private OnUsrSettingListFragmentInteractionListener mListener;

    private RecyclerView.Adapter mAdapter = null;
    private Context mContext = null;
    private UsrSettingItemData mUsrSettingItemData = UsrSettingItemData.getInstance();

    /**
     * Set in onCreateView; null before that.
     */
    private TextView        mTxtUsrId;

    static public UsrSettingListFragment getInstance(){
        if(instance == null)
            instance = new UsrSettingListFragment();
        return instance;
    }
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public UsrSettingListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ITEMS and ITEM_MAP are static and outlive any fragment instance. Without this clear,
        // each onCreate would append another four rows.
        UsrSettingItemData.clearAll();
        // The order of these adds is the display order. ITEM_MAP is keyed by title, so entries
        // with the same title would share one map slot but still appear twice in the list.
        mUsrSettingItemData.addItem(mUsrSettingItemData.createUsrSettingItem(getString(R.string.usr_setting_item_authorization)));
        mUsrSettingItemData.addItem(mUsrSettingItemData.createUsrSettingItem(getString(R.string.usr_setting_item_logout)));
        mUsrSettingItemData.addItem(mUsrSettingItemData.createUsrSettingItem(getString(R.string.usr_setting_item_about)));
        mUsrSettingItemData.addItem(mUsrSettingItemData.createUsrSettingItem(getString(R.string.usr_setting_item_privacy)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usr_setting, container, false);

        mTxtUsrId = view.findViewById(R.id.val_usr_account_id);
        RecyclerView recyclerView = view.findViewById(R.id.usr_setting_list);
        // Set the adapter
        if (recyclerView instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // mListener is already set here because onAttach runs before onCreateView.
            mAdapter = new UsrSettingItemRecyclerViewAdapter(UsrSettingItemData.ITEMS, mListener);
            recyclerView.setAdapter(mAdapter);
            DividerItemDecoration divider = new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL);
            divider.setDrawable(getResources().getDrawable(R.drawable.divider_recyclerview));
            recyclerView.addItemDecoration(divider);
            Utils.logwtf("UsrSettingListFragment: set the adapter");
        }
        return view;
    }

    /**
     * Requires mTxtUsrId, which exists only after onCreateView.
     */
    public void setUsrId(String id) {
        mTxtUsrId.setText(id);
        Utils.logwtf("UsrSettingListFragment id=" + id);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here with a RuntimeException.
        if (context instanceof OnUsrSettingListFragmentInteractionListener) {
            mListener = (OnUsrSettingListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnUsrSettingListFragmentInteractionListener");
        }
        mContext = context;
        Utils.logwtf("UsrSettingListFragment onAttach: mContext=" + mContext);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mContext  = null;
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnUsrSettingListFragmentInteractionListener {
        /**
         * Receives the tapped item; the host can tell entries apart only by their title.
         */
        void onUsrSettingListFragmentInteraction(UsrSettingItemData.UsrSettingItem item);
    }

}
