/*
 * Gives a button the medium-weight font loaded from the app's assets. Only the two-argument
 * constructor exists, which is the one layout inflation calls.
 */
package com.lansalia.joinnus.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class MediumButton extends Button {

    public MediumButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout editor's preview runs in edit mode, where the asset font is not loaded and
        // the default typeface stays.
        if(!isInEditMode()){
            /*
            TypeFace Gotham Medium
             */
            Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Medium.otf");
            setTypeface(myTypeface);
        }

    }
}
