/*
 * Shows the call-record list above a dial panel and switches between the two. The panel is visible
 * by default, scrolling the list hides it, and a floating button brings it back. The host context
 * supplies all three listener interfaces in onAttach, which runs before onCreate builds the
 * DialPanel from them and before onCreateView lays out its views. Fresh records arrive through
 * onRecvCallList and are copied into the static CallItemData collections that the adapter reads.
 * The adapter is then told to redraw.
 */
package com.jaldevik.symcall;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A fragment representing a list of call records.
 */

public class CallRecordListFragment extends Fragment {

    private OnCallRecordListFragmentInteractionListener mListener;
    private DialPanel.OnDialPanelListener mDialPanelListener;// 拨号面板触摸点击事件监听
    private DialNumber.OnDialNumberListener mDialNumberListener; //拨号键盘触摸点击事件监听

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CallRecordListFragment() {
    }


    private RecyclerView.Adapter mAdapter = null;

    /**
     * Static methods of CallItemData are called through this reference, so it works on the same
     * shared collections as any other caller.
     */
    private CallItemData mCallItemData = CallItemData.getInstance();


    private Context mContext = null;

    private View mDialPanelView = null;
    private DialPanel mDialPanel = null;
    private FloatingActionButton mBtnFloatingDial = null;

    /**
     * Returns one shared fragment until onDestroy clears the reference; after that, the next call
     * makes a new one.
     */
    public static CallRecordListFragment getInstance() {

        if (null == instance) {
            instance = new CallRecordListFragment();
        }

        return instance;
    }

    private static CallRecordListFragment instance = null; //单例模式

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Depends on onAttach having already set both listener fields; a panel built before that
        // would hold nulls.
        mDialPanel = new DialPanel(mDialPanelListener, mDialNumberListener);
    }

    @Override
    public void onDestroy() {
        CallRecordListFragment.instance = null; //清空单例
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_call_record_list, container, false);

        View recyclerView = view.findViewById(R.id.call_record_list);
        // Set the adapter
        if (recyclerView instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recView = (RecyclerView) recyclerView;

            recView.setLayoutManager(new LinearLayoutManager(context));

            // Binds the adapter to the static CallItemData.ITEMS list itself, which is why
            // updateCallRecordList refills that list in place.
            mAdapter = new CallItemRecyclerViewAdapter(CallItemData.ITEMS, mListener);
            recView.setAdapter(mAdapter);
            Utils.logwtf("CallRecordListFragment: set the adapter");
        }

        // 初始化拨号面板、浮动拨号按钮
        mDialPanelView = mDialPanel.createView(view); //拨号面板
        mDialPanelView.setOnClickListener(null);
        mDialPanelView.setBackgroundColor(Color.WHITE); //拨号面板背景改为白色
        mBtnFloatingDial = view.findViewById(R.id.floating_dial_btn); //浮动拨号按钮
        showDialPanel(); //默认显示拨号面板

        // Only ACTION_MOVE hides the panel, so a tap on the list leaves it open. Returning false
        // lets the RecyclerView still handle the event and scroll.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                Utils.logwtf("onTouch action=" + event.getAction());

                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    //滑动时表示用户浏览列表中，隐藏拨号面板
                    Utils.logwtf(" move down");
                    hideDialPanel();
                }

                return false;
            }
        });

        return view;
    }

    /**
     * While the panel shows, the floating button is hidden and has no click handler, so the two
     * are not offered together.
     */
    private void showDialPanel() {
        mDialPanelView.setVisibility(View.VISIBLE);//显示拨号面板
        mBtnFloatingDial.setVisibility(View.INVISIBLE); //隐藏浮动拨号按钮
        mBtnFloatingDial.setOnClickListener(null);//清除浮动拨号按钮点击监听
    }

    private void hideDialPanel() {
        mDialPanelView.setVisibility(View.INVISIBLE);//隐藏拨号面板
        mBtnFloatingDial.setVisibility(View.VISIBLE);//显示浮动拨号按钮
        mBtnFloatingDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.logwtf("floating button onClick");
                showDialPanel();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        //更新和刷新通话记录列表
        Utils.logwtf("CallRecordListFragment onResume acquire call list");
        // Asks the host for the records each time the fragment resumes. Then init empties the
        // number typed on the panel, which needs onCreateView to have run so that the panel's text
        // view exists.
        mListener.onAcquireCallRecordList();

        mDialPanel.init(); //清空拨号面板上拨打的号码
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the first interface is checked. If the context lacks the dial-panel or dial-number
        // interface, the two casts below throw ClassCastException instead of the message in the
        // else branch.
        if (context instanceof OnCallRecordListFragmentInteractionListener) {
            mListener = (OnCallRecordListFragmentInteractionListener) context;

            mDialPanelListener = (DialPanel.OnDialPanelListener) context;//初始化拨号面板触摸事件监听
            mDialNumberListener = (DialNumber.OnDialNumberListener) context;//初始化拨号键盘触摸事件监听

            //获取上下文
            mContext = context;
            Utils.logwtf("CallRecordListFragment onAttach: mContext=" + mContext);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCallRecordListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mContext = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnCallRecordListFragmentInteractionListener {

        //获取通话记录列表，同步或者更新本地列表
        void onAcquireCallRecordList();

        void onCallRecordListFragmentInteraction(CallItemData.CallItem item);
    }

    private void updateCallRecordList(ArrayList<CallItemData.CallItem> callRecordList) {

        Utils.logwtf("update call record list: mContext=" + mContext);

        // A null list leaves the rows already shown untouched rather than emptying them.
        if (callRecordList == null) {
            return;
        }

        // Clears both the list and the number map before refilling, so records from the previous
        // update do not pile up alongside the new ones.
        mCallItemData.clearAll(); //清空列表

        //更新通话记录列表数据
        Utils.logwtf("callRecordList size:" + callRecordList.size());
        for (int i = 0; i < callRecordList.size(); i++) {

            CallItemData.CallItem item = callRecordList.get(i);

            String name = item.name;
            String date = item.date;
            String number = item.number;
            boolean isAnswered = item.isAnswered;

            // Each record is copied into a new CallItem rather than added as is, so the shared
            // collections do not hold the caller's objects.
            mCallItemData.addItem(CallItemData.createCallItem(name, number, date, isAnswered));
        }

        refreshItems();
    }

    //刷新通话记录列表
    public void refreshItems() {
        //view的操作及刷新必须在ui线程中
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * 向MainActivity，SymFragmentContract提供接口，收到通话记录列表
     * 解析通话记录列表，更新adapter
     *
     * @param callRecordList 通话记录列表
     */
    public void onRecvCallList(ArrayList<CallItemData.CallItem> callRecordList) {
        // Public entry for incoming records; a null argument is logged and then ignored by
        // updateCallRecordList.
        Utils.logwtf("onRecvCallList: " + callRecordList);

        //更新通话记录列表
        updateCallRecordList(callRecordList);
    }
}
