/*
 * Holds back setRefreshing calls made before the first measure pass, keeping only the latest
 * requested state. The first onMeasure hands that state to SwipeRefreshLayout, and later calls go
 * straight through.
 */
package com.lansalia.joinnus.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class SwipeRefreshJoinnus extends SwipeRefreshLayout {

    private boolean mPreMeasureRefreshing = false;

    private boolean mMeasured = false;

    public SwipeRefreshJoinnus(Context context) {
        super(context);
    }

    public SwipeRefreshJoinnus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(!mMeasured){
            // The flag is set before calling setRefreshing so the call reaches the superclass and
            // does not just store the value again.
            mMeasured = true;
            setRefreshing(mPreMeasureRefreshing);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if(mMeasured){
            super.setRefreshing(refreshing);
        }else {
            mPreMeasureRefreshing = refreshing;
        }
    }
}
