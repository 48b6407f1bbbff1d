/*
 * Gives a text view the medium-weight font loaded from the app's assets. Only the two-argument
 * constructor exists, which is the one layout inflation calls.
 */
package com.lansalia.joinnus.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MediumTextView extends TextView {
    /**
     * TextView Gotham Medium
     */
    public MediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout editor's preview runs in edit mode, where the asset font is not loaded and
        // the default typeface stays and the view still renders.
        if(!isInEditMode()){
            /*
            TypeFace Gotham Medium
             */
            Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Medium.otf");
            setTypeface(myTypeface);
        }

    }
}
