package com.jaldevik.symcall.Views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh container of the contact list; the pulling is the support library's
 * SwipeRefreshLayout.
 */
public class PullRefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }

    public void setColor(int color) {
        setColorSchemeColors(color);
    }

    /**
     * SwipeRefreshLayout draws one spinner style, so every style shows that spinner.
     */
    public void setRefreshStyle(int style) {
    }
}
