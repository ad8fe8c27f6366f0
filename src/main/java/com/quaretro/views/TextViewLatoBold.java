/*
 * A TextView that sets the bold Lato typeface from every constructor, whether it is created from a
 * layout or in code.
 */
package com.quaretro.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import quaretro.com.quaretro.R;

/**
 * A TextView in the bold Lato face (res/font/lato_bold).
 */
public class TextViewLatoBold extends AppCompatTextView {

    public TextViewLatoBold(Context context) {
        super(context);
        init(context);
    }

    public TextViewLatoBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextViewLatoBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Runs after the superclass has applied XML attributes, so this face wins over any
        // fontFamily or textStyle set there. A missing font resource throws NotFoundException.
        setTypeface(ResourcesCompat.getFont(context, R.font.lato_bold));
    }
}
