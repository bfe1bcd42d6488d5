package com.evvivia.kooaba.paperboy.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several adapters into one list. Each section starts with a header row, built by
 * getHeaderView, followed by the rows of its own adapter. Position 0 is the first header.
 */
public abstract class SectionedAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    private final List<Section> sections = new ArrayList<Section>();

    protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

    public void addSection(String caption, Adapter adapter) {
        sections.add(new Section(caption, adapter));
    }

    /**
     * The returned section's adapter may be replaced; call notifyDataSetChanged afterwards.
     */
    public Section getSection(int index) {
        return sections.get(index);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Section section : sections) {
            // one header row per section
            total += section.adapter.getCount() + 1;
        }
        return total;
    }

    /**
     * Returns the caption for a header row, otherwise the item of the section's adapter.
     */
    @Override
    public Object getItem(int position) {
        for (Section section : sections) {
            if (position == 0) {
                return section.caption;
            }
            int size = section.adapter.getCount() + 1;
            if (position < size) {
                return section.adapter.getItem(position - 1);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The header type comes first, then the types of each section's adapter in turn.
     */
    @Override
    public int getViewTypeCount() {
        int total = 1;
        for (Section section : sections) {
            total += section.adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = TYPE_SECTION_HEADER + 1;
        for (Section section : sections) {
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            int size = section.adapter.getCount() + 1;
            if (position < size) {
                int type = section.adapter.getItemViewType(position - 1);
                return type < 0 ? type : typeOffset + type;
            }
            position -= size;
            typeOffset += section.adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Header rows cannot be clicked.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int index = 0;
        for (Section section : sections) {
            if (position == 0) {
                return getHeaderView(section.caption, index, convertView, parent);
            }
            int size = section.adapter.getCount() + 1;
            if (position < size) {
                return section.adapter.getView(position - 1, convertView, parent);
            }
            position -= size;
            index++;
        }
        return null;
    }

    public static class Section {
        public String caption;
        public Adapter adapter;

        Section(String caption, Adapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }
    }
}
