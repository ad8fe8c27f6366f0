package com.quaretro.views.slots;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Supplies the tag views of a {@link TagFlowLayout} and keeps which tags are selected. Selection
 * is kept by value: a tag is selected when its item equals one of the selected values.
 */
public abstract class TagAdapter<T> {

    private final List<T> mTagDatas;
    private final Set<T> mSelectedValues = new HashSet<>();
    private TagFlowLayout mAttachedLayout;

    public TagAdapter(List<T> datas) {
        mTagDatas = datas == null ? new ArrayList<>() : datas;
    }

    /**
     * The view shown for the tag at position; the layout hands this same view to its click
     * listener.
     */
    public abstract View getView(FlowLayout parent, int position, T t);

    public int getCount() {
        return mTagDatas.size();
    }

    public T getItem(int position) {
        return mTagDatas.get(position);
    }

    /**
     * Selects exactly the tags whose items are in the list (by equals), and redraws the layout
     * the adapter is set on, if any.
     */
    public void setSelectedList(List<T> values) {
        mSelectedValues.clear();
        if (values != null) {
            mSelectedValues.addAll(values);
        }
        if (mAttachedLayout != null) {
            mAttachedLayout.onChanged();
        }
    }

    boolean isSelected(int position) {
        return mSelectedValues.contains(getItem(position));
    }

    void setSelected(int position, boolean selected) {
        if (selected) {
            mSelectedValues.add(getItem(position));
        } else {
            mSelectedValues.remove(getItem(position));
        }
    }

    void attach(TagFlowLayout layout) {
        mAttachedLayout = layout;
    }
}
