// Stand-in for the MultiViewPager library (not served for the JVM): a plain ViewPager.
package com.pixplicity.multiviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager used for the ticket pages.
 */
public class MultiViewPager extends ViewPager {

    public MultiViewPager(Context context) {
        super(context);
    }

    /**
     * Ignores MultiViewPager's own attributes.
     */
    public MultiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
