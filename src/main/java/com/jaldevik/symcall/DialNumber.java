/*
 * Wires twelve keypad buttons so that each press appends its character to a shared number display
 * and at once reports that single character to a listener as a DTMF key. The owner passes in the
 * display text view and may also edit or clear it, so each press rebuilds the number from the
 * view's current text rather than from state kept here. No key works until createView has run,
 * since it finds the buttons and attaches their handlers.
 */
package com.jaldevik.symcall;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 拨号键盘
 *
 */
public class DialNumber {

    // 广播触摸事件 （外部调用）
    public interface OnDialNumberListener {
        /**
         * Receives one key per press, not the whole number: typing 1 then 2 gives calls with "1"
         * and "2" while the display shows "12".
         */
        void onDialNumberSendDtmf(String strEntry);
    }

    private TextView tv_num;
    private Button bt_zero, bt_one, bt_two, bt_three,
            bt_four, bt_five, bt_six, bt_seven,
            bt_eight, bt_nine, bt_star, bt_sharp;

    private final String STR_ZERO = "0";
    private final String STR_ONE = "1";
    private final String STR_TWO = "2";
    private final String STR_THREE = "3";
    private final String STR_FOUR = "4";
    private final String STR_FIVE = "5";
    private final String STR_SIX = "6";
    private final String STR_SEVEN = "7";
    private final String STR_EIGHT = "8";
    private final String STR_NINE = "9";
    private final String STR_STAR = "*";
    private final String STR_SHARP = "#";

    private OnDialNumberListener mListener;// 按键统一监听点击

    /**
     * Scratch buffer for the current press; each handler overwrites it before reading, so a value
     * left from an earlier press is never used.
     */
    private String all = "";

    /**
     * tv_num is shared with the owner. The listener may be null, in which case presses only update
     * the display.
     */
    public DialNumber(TextView tv_num, OnDialNumberListener mListener) { //外部初始化
        this.tv_num = tv_num;
        this.mListener = mListener;
    }

    public View createView(View mView) { //拨号键盘初始化

        // The buttons are looked up on mView, the whole layout passed in, not inside this returned
        // keypad view. Every id must be present there, or setting its handler throws
        // NullPointerException.
        View dialNumber = mView.findViewById(R.id.dial_number); //获取拨号键盘界面

        //获取0~9数字键及*、#键
        bt_zero = mView.findViewById(R.id.bt_zero);
        bt_one = mView.findViewById(R.id.bt_one);
        bt_two = mView.findViewById(R.id.bt_two);
        bt_three = mView.findViewById(R.id.bt_three);
        bt_four = mView.findViewById(R.id.bt_four);
        bt_five = mView.findViewById(R.id.bt_five);
        bt_six = mView.findViewById(R.id.bt_six);
        bt_seven = mView.findViewById(R.id.bt_seven);
        bt_eight = mView.findViewById(R.id.bt_eight);
        bt_nine = mView.findViewById(R.id.bt_nine);
        bt_star = mView.findViewById(R.id.bt_star);
        bt_sharp = mView.findViewById(R.id.bt_sharp);

        //添加事件监听
        bt_zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the display first so that a deletion or clearing done elsewhere since the
                // last press is kept; with "12" shown, this press makes "120" and sends "0".
                all = tv_num.getText().toString();
                all += STR_ZERO;
                tv_num.setText(all);
                sendDtmf(STR_ZERO);
            }
        });

        bt_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                all = tv_num.getText().toString();
                all += STR_ONE;
                tv_num.setText(all);
                sendDtmf(STR_ONE);
            }
        });

        bt_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                all = tv_num.getText().toString();
                all += STR_TWO;
                tv_num.setText(all);
                sendDtmf(STR_TWO);
            }
        });

        bt_three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                all = tv_num.getText().toString();
                all += STR_THREE;
                tv_num.setText(all);
                sendDtmf(STR_THREE);
            }
        });

        bt_four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                all = tv_num.getText().toString();
                all += STR_FOUR;
                tv_num.setText(all);
                sendDtmf(STR_FOUR);
            }
        });

        bt_five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                all = tv_num.getText().toString();
                all += STR_FIVE;
                tv_num.setText(all);
                sendDtmf(STR_FIVE);
            }
        });

        bt_six.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                all = tv_num.getText().toString();
                all += STR_SIX;
                tv_num.setText(all);
                sendDtmf(STR_SIX);
            }
        });

        bt_seven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                all = tv_num.getText().toString();
                all += STR_SEVEN;
                tv_num.setText(all);
                sendDtmf(STR_SEVEN);
            }
        });

        bt_eight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                all = tv_num.getText().toString();
                all += STR_EIGHT;
                tv_num.setText(all);
                sendDtmf(STR_EIGHT);
            }
        });

        bt_nine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                all = tv_num.getText().toString();
                all += STR_NINE;
                tv_num.setText(all);
                sendDtmf(STR_NINE);
            }
        });

        // Star and sharp follow the same steps as the digits, so the displayed number can contain
        // * and #, and DialPanel's call button passes it on as typed.
        bt_star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                all = tv_num.getText().toString();
                all += STR_STAR;
                tv_num.setText(all);
                sendDtmf(STR_STAR);
            }
        });

        bt_sharp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                all = tv_num.getText().toString();
                all += STR_SHARP;
                tv_num.setText(all);
                sendDtmf(STR_SHARP);
            }
        });

        // DialPanel ignores this return value; the handlers attached above are what make the
        // keypad work.
        return dialNumber;
    }

    /**
     * Shared by all twelve handlers. It skips reporting when no listener was given, while the
     * display still updates.
     */
    private void sendDtmf(String number) {
        if (null != mListener) {
            mListener.onDialNumberSendDtmf(number);
        }

    }
}
