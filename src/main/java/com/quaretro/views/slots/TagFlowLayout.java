package com.quaretro.views.slots;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A FlowLayout of tags from a {@link TagAdapter}. A tap on a tag toggles its selected state
 * ({@link View#setSelected}, so a tag background can style "state_selected") and then reports the
 * tap with the new state. While tags are not clickable a tap leaves the state as it is and is
 * still reported.
 */
public class TagFlowLayout extends FlowLayout {

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent, boolean isSelected);
    }

    private TagAdapter mTagAdapter;
    private OnTagClickListener mOnTagClickListener;
    private boolean mTagClickable = true;

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(TagAdapter adapter) {
        if (mTagAdapter != null) {
            mTagAdapter.attach(null);
        }
        mTagAdapter = adapter;
        if (adapter != null) {
            adapter.attach(this);
        }
        onChanged();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mOnTagClickListener = listener;
    }

    public void setTagClickable(boolean clickable) {
        mTagClickable = clickable;
    }

    /** Rebuilds the tag views from the adapter, with their selected states. */
    @SuppressWarnings("unchecked")
    void onChanged() {
        removeAllViews();
        if (mTagAdapter == null) return;
        for (int i = 0; i < mTagAdapter.getCount(); i++) {
            final int position = i;
            final View tagView = mTagAdapter.getView(this, i, mTagAdapter.getItem(i));
            tagView.setSelected(mTagAdapter.isSelected(i));
            tagView.setOnClickListener(v -> onTagTapped(tagView, position));
            addView(tagView);
        }
    }

    private void onTagTapped(View tagView, int position) {
        if (mTagClickable) {
            boolean selected = !tagView.isSelected();
            tagView.setSelected(selected);
            mTagAdapter.setSelected(position, selected);
        }
        if (mOnTagClickListener != null) {
            mOnTagClickListener.onTagClick(tagView, position, this, tagView.isSelected());
        }
    }
}
