/*
 * Stand-in for ExpandableLinearLayout (com.github.aakira.expandablelayout), which isn't served
 * here: a LinearLayout that shows its full height when expanded and none when collapsed, sliding
 * between the two. It starts collapsed unless app:ael_expanded="true".
 */
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import quaretro.com.quaretro.R;

public class ExpandableLinearLayout extends LinearLayout {

    /**
     * Every slide here takes a fixed 300 ms, unlike the library, which reads its duration from the
     * ael_duration attribute.
     */
    private static final long DURATION_MS = 300;

    private boolean mExpanded;
    /** Share of the full height shown while sliding. */
    private float mShown = -1f;
    private ValueAnimator mAnimator;

    public ExpandableLinearLayout(Context context) {
        this(context, null);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLinearLayout, defStyleAttr, 0);
        // Only ael_expanded is read; this stub ignores the library's other attributes, such as its
        // duration and orientation.
        mExpanded = a.getBoolean(R.styleable.ExpandableLinearLayout_ael_expanded, false);
        a.recycle();
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void expand() {
        if (!mExpanded) {
            mExpanded = true;
            slide(0f, 1f);
        }
    }

    public void collapse() {
        if (mExpanded) {
            mExpanded = false;
            slide(1f, 0f);
        }
    }

    private void slide(float from, float to) {
        if (mAnimator != null) {
            from = mShown;
            mAnimator.cancel();
        }
        mShown = from;
        mAnimator = ValueAnimator.ofFloat(from, to).setDuration(DURATION_MS);
        mAnimator.addUpdateListener(animation -> {
            mShown = (float) animation.getAnimatedValue();
            requestLayout();
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator == animation) {
                    mAnimator = null;
                    mShown = -1f;
                    requestLayout();
                }
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mShown >= 0f) {
            setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * mShown));
        } else if (!mExpanded) {
            setMeasuredDimension(getMeasuredWidth(), 0);
        }
    }
}
