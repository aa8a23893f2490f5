/*
 * Combines the keypad with a number display, a call button and a delete button, and relays keypad
 * events to the host. It implements the keypad listener itself and forwards each key to the host's
 * listener. init and both button handlers act on the display, so createView must run first.
 */
package com.jaldevik.symcall;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 拨号面板
 *
 */
public class DialPanel implements DialNumber.OnDialNumberListener {

    // 广播触摸事件 （外部调用）
    public interface OnDialPanelListener {
        void onDialPanelMakeCall(String strEntry);
    }

    private DialNumber.OnDialNumberListener mDialNumberListener;
    private OnDialPanelListener mListener;// 按键统一监听点击

    private DialNumber mDialNumber;

    private TextView numTv; // 获取拨打的号码
    private ImageView dialBtn; // 获取拨号控制按钮
    private Button deleteBtn; // 获取删除控制按钮

    public DialPanel(OnDialPanelListener mListener, DialNumber.OnDialNumberListener mDialNumberListener) { //外部初始化
        this.mListener = mListener; //指向宿主，宿主必须实现该接口
        this.mDialNumberListener = mDialNumberListener; //指向宿主，宿主必须实现该接口
    }

    public View createView(View mView) { //初始化拨号面板

        View dialPanel = mView.findViewById(R.id.dial_panel); //获取拨号面板界面

        numTv = mView.findViewById(R.id.tv_num); //初始化拨打的号码
        dialBtn = mView.findViewById(R.id.bt_call); //初始化拨号控制按钮
        deleteBtn = mView.findViewById(R.id.bt_delete); //初始化删除控制按钮

        mDialNumber = new DialNumber(numTv, this); //初始化拨号键盘，并映射号码输入区域
        mDialNumber.createView(mView); //创建拨号键盘面板

        dialBtn.setOnClickListener(new View.OnClickListener() { //拨号控制按钮监听
            @Override
            public void onClick(View view) {
                //解析输入的号码，进行拨号
                mListener.onDialPanelMakeCall(numTv.getText().toString()); //向宿主发送，组织拨打电话
                // Clears the display after handing over the text, so the next press starts a new
                // number; an empty display is still sent.
                numTv.setText(""); //清空拨打号码
            }
        });

        //处理删除按钮事件
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String numStr = numTv.getText().toString();
                // On an empty display delete does nothing; with "123" it leaves "12".
                if (numStr.length() > 0) {
                    numStr = numStr.substring(0, numStr.length() - 1);
                    numTv.setText(numStr); //更新删除后的号码
                }
            }
        });

        return dialPanel; //返回拨号面板
    }

    public void init() { //初始化拨号面板
        numTv.setText(""); //清空拨打号码
    }

    @Override
    public void onDialNumberSendDtmf(String dtmf) {
        // Unlike DialNumber.sendDtmf, this forward has no null check, so the host listener given
        // to the constructor has to be non-null.
        mDialNumberListener.onDialNumberSendDtmf(dtmf); //转接到DialPanel的调用者
    }

}
