/*
 * Shows the user directory in a pull-to-refresh list and serves as the search target for other
 * parts of the host activity. onAttach takes the host activity as listener and registers this
 * fragment for searches. onCreateView builds an adapter over the shared SymUsrData.ITEMS list.
 * onResume asks the host for the directory with refresh false, and a pull gesture asks again with
 * refresh true after one second. The host hands the result back through onRecvSymbook, which
 * rebuilds ITEMS without the local user and notifies the adapter. onDetach unregisters the search
 * target and drops the listener and context.
 */
package com.jaldevik.symcall;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldevik.symcall.Views.PullRefreshLayout;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnSymUsrListFragmentInteractionListener}
 * interface.
 */
public class SymUsrListFragment extends Fragment implements SymUsrSearchInterface {

    /**
     * Cached by getInstance and cleared in onDestroy, so the next getInstance call after a destroy
     * builds a new fragment.
     */
    static private SymUsrListFragment instance = null;

    private OnSymUsrListFragmentInteractionListener mListener;
    private RecyclerView.Adapter mAdapter = null;
    private SymUsrData mSymUsrData = SymUsrData.getInstance();
    /**
     * Set in onAttach and cleared in onDetach. updateSymUsrList needs it to load the default
     * icons.
     */
    private Context mContext          = null;

    RecyclerView       mRecyclerView;

    static public  SymUsrListFragment getInstance(){
        if(instance == null)
            instance = new SymUsrListFragment();
        return instance;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SymUsrListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy(){
        // Cleared before super.onDestroy so getInstance does not hand back a destroyed fragment.
        instance = null;
        super.onDestroy();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sym_usr_list, container, false);

        // Set the adapter
        if (view.findViewById(R.id.symcall_usr_list) instanceof RecyclerView) {
            Context context = view.getContext();
            mRecyclerView = view.findViewById(R.id.symcall_usr_list);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The adapter wraps SymUsrData.ITEMS itself, so updateSymUsrList's changes appear once
            // refreshItems notifies it. mListener is already set because onAttach runs before
            // onCreateView.
            mAdapter = new SymUsrItemRecyclerViewAdapter(SymUsrData.ITEMS, mListener);
            mRecyclerView.setAdapter(mAdapter);
            DividerItemDecoration divider = new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL);
            divider.setDrawable(getResources().getDrawable(R.drawable.divider_recyclerview));
            mRecyclerView.addItemDecoration(divider);
            Utils.logwtf("SymUsrListFragment: set the adapter");
            final PullRefreshLayout layout = view.findViewById(R.id.swipeRefreshLayout);

            // listen refresh event
            layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // start refresh
                    layout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // mListener is null once the fragment has been detached
                            if (mListener != null) {
                                mListener.onSymUsrListAcquireSymbook(true);
                            }
                            layout.setRefreshing(false);

                        }
                    }, 1000);
                }
            });

            // Starts with the indicator hidden until the user pulls.
            layout.setRefreshing(false);

            // color of the refresh indicator
            layout.setColor(Color.rgb(0, 122, 255));

            // style
            layout.setRefreshStyle(4);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here with a RuntimeException. A host
        // that does receives this fragment as its search target.
        if (context instanceof OnSymUsrListFragmentInteractionListener) {
            mListener = (OnSymUsrListFragmentInteractionListener) context;
            mListener.onSymUsrSearchListenerSet(this);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSymUsrListFragmentInteractionListener");
        }
        mContext = context;
        Utils.logwtf("SymUsrListFragment onAttach: mContext=" + mContext);
    }

    @Override
    public void onResume(){
        super.onResume();
        Utils.logwtf("SymUsrListFragment onResume acquire symbook");
        // false marks a plain fetch, while the pull gesture passes true. mListener is non-null
        // here because onAttach precedes onResume.
        mListener.onSymUsrListAcquireSymbook(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters the search target before the listener reference is dropped.
        mListener.onSymUsrSearchListenerSet(null);
        mListener = null;
        mContext  = null;
    }

    /**
     * A null list leaves the current items unchanged. Otherwise it clears all items and adds one
     * per element whose usr_id differs from the local user's id, all sharing the same two default
     * drawables, then notifies the adapter. Example: elements with ids A, B and C and local id B
     * give items A and C.
     */
    private void updateSymUsrList(ArrayList<SymConnMsg.SymElemSymUsr> elementSymUsrArrayList){

        Utils.logwtf("update symcall usr list: mContext=" + mContext);

        if(elementSymUsrArrayList != null){
            mSymUsrData.clearAll();
            // Needs mContext, so it only works while the fragment is attached.
            Drawable defUsrIcon = ContextCompat.getDrawable(mContext, R.drawable.usr_ic);
            Drawable defCallIcon = ContextCompat.getDrawable(mContext, R.drawable.call_ic);

            Utils.logwtf("symUsrList size:" +  elementSymUsrArrayList.size());
            String localUsrId = mListener.onSymUsrListUsrIdGet();
            for(int i = 0; i < elementSymUsrArrayList.size(); ++i){
                SymConnMsg.SymElemSymUsr elemSymUsr = elementSymUsrArrayList.get(i);
                if(!elemSymUsr.usr_id.equals(localUsrId)){
                    mSymUsrData.addItem(mSymUsrData.createSymUsrItem(defUsrIcon, defCallIcon, elemSymUsr.usr_name, elemSymUsr.usr_id));
                }
            }

            refreshItems();
        }

    }

    /**
     * mAdapter is null until onCreateView has run. Earlier calls skip the notify, and the data
     * already in ITEMS shows once the adapter is created.
     */
    public void refreshItems(){
        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    public void onRecvSymbook(ArrayList<SymConnMsg.SymElemSymUsr> elementSymUsrArrayList){
        // Null input is dropped here, before updateSymUsrList is reached.
        if(elementSymUsrArrayList == null)
            return;
        updateSymUsrList(elementSymUsrArrayList);
    }

    @Override
    public boolean onSearchQuery(String queryStr) {
        boolean isFound = false;
        int foundIdx = 0;

        Utils.logwtf("onSearchQuery: queryStr = " + queryStr);
        // The adapter's count equals ITEMS.size() because the adapter wraps that same list.
        for(int i = 0; i < mAdapter.getItemCount(); ++i) {
            if(mSymUsrData.ITEMS.get(i).id.equals(queryStr) ||
                    mSymUsrData.ITEMS.get(i).name.equals(queryStr)){
                isFound = true;
                foundIdx = i;
                Utils.logwtf("moveToPosition = " + foundIdx);
                break;
            }
        }

        if(isFound) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            // An offset of 0 puts the found row at the top edge of the list.
            layoutManager.scrollToPositionWithOffset(foundIdx, 0);
        }

        return isFound;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnSymUsrListFragmentInteractionListener {
        /**
         * Receives this fragment on attach and null on detach.
         */
        void onSymUsrSearchListenerSet(SymUsrSearchInterface listener);
        void onSymUsrFragmentInteraction(SymUsrData.SymUsrItem item);
        /**
         * Receives true from the pull-to-refresh gesture and false from onResume.
         */
        void onSymUsrListAcquireSymbook(boolean refresh);
        /**
         * Supplies the local user's id; the entry with that id is left out of the list.
         */
        String onSymUsrListUsrIdGet();

    }
}
