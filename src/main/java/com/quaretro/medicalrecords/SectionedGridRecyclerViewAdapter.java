/*
 * Shows the items of a wrapped grid adapter with section header rows mixed in. setSections maps
 * each section's item position to its row in this adapter. Every view type, bind and position call
 * then translates between the two numberings before delegating to the wrapped adapter. Any change
 * the wrapped adapter reports triggers a full refresh here, and a span lookup makes each header
 * fill a whole grid row. The RecyclerView must already have a GridLayoutManager when this adapter
 * is built.
 */
package com.quaretro.medicalrecords;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

/**
 * Wraps a grid adapter and puts a full-width header row before the item at each section's first
 * position. Headers show only while the wrapped adapter has items.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header rows use view type 0; the wrapped adapter's types are shifted up by one so they
     * never collide with it.
     */
    private static final int SECTION_TYPE = 0;

    private final LayoutInflater mLayoutInflater;
    private final int mSectionResourceId;
    private final int mTextResourceId;
    private final RecyclerView.Adapter mBaseAdapter;
    /**
     * Sections keyed by their position in this adapter, headers included.
     */
    private final SparseArray<Section> mSections = new SparseArray<>();

    public SectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                            RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
        mLayoutInflater = LayoutInflater.from(context);
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;

        // Every fine-grained change is turned into a full refresh because the header offsets make
        // the wrapped adapter's positions differ from this adapter's.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });

        // The cast fails if the RecyclerView's layout manager is not a GridLayoutManager, and
        // setSpanSizeLookup fails if no layout manager is set.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header takes every span so it sits on its own row, while each item takes one
                // span.
                return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    public static class Section {
        /**
         * The section's first item, as a position in the wrapped adapter.
         */
        int firstPosition;
        /**
         * Set by setSections and left at 0 until then.
         */
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = view.findViewById(textResourceId);
        }
    }

    /**
     * Each header shifts the items after it down by one: sections at 0 and 4 sit at 0 and 5.
     */
    public void setSections(Section[] sections) {
        mSections.clear();
        // The clone is shallow, so the caller's array order is kept, but the Section objects are
        // shared and get their sectionedPosition rewritten.
        Section[] sorted = sections.clone();
        Arrays.sort(sorted, (a, b) -> Integer.compare(a.firstPosition, b.firstPosition));
        int offset = 0;
        for (Section section : sorted) {
            section.sectionedPosition = section.firstPosition + offset;
            // append fits here because keys arrive in ascending order. Two sections with the same
            // firstPosition 3 and offset 0 get the consecutive keys 3 and 4.
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }
        notifyDataSetChanged();
    }

    public boolean isSectionHeaderPosition(int position) {
        // While the wrapped adapter is empty, no position is a header, which matches getItemCount
        // returning 0.
        return mBaseAdapter.getItemCount() > 0 && mSections.get(position) != null;
    }

    /**
     * The wrapped adapter's position for a row of this adapter, or NO_POSITION for a header.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }
        // Counts the headers at or before this row and subtracts them. With headers at 0 and 5,
        // row 7 passes both and maps to 7 - 2 = 5. SparseArray iterates its keys in ascending
        // order, so the break is valid.
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = mLayoutInflater.inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId);
        }
        // Removes the +1 added in getItemViewType before asking the wrapped adapter for its
        // holder.
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) holder).title.setText(mSections.get(position).title);
        } else {
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        int count = mBaseAdapter.getItemCount();
        // Zero items hide every header as well. Otherwise each section adds exactly one row.
        return count > 0 ? count + mSections.size() : 0;
    }
}
