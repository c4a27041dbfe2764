/*
 * Defines a fixed set of motion search kinds, each holding an id plus label, hint and icon
 * resource ids, and an adapter that shows them as a list. The static array serves both lookups and
 * the adapter, whose row positions are the array indices.
 */
package com.bosch.onsite.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bosch.onsite.R;

public class SearchCriteria {
    public final int mId;
    /**
     * These hold string and drawable resource ids, not the texts or images themselves.
     */
    public final int mTxtId;
    /**
     * The any-motion entry uses its label resource as its hint as well.
     */
    public final int mHintId;
    public final int mImgId;

    public static final int ANY_MOTION = 0;
    public static final int CROSSING_LINE = 1;
    public static final int ENTERING_FIELD = 2;
    
    /**
     * Entries are listed in id order, so each entry's index equals its mId.
     */
    public static final SearchCriteria[] mSearchCriteria = new SearchCriteria[] {
            new SearchCriteria(ANY_MOTION,
                    R.string.key_search_side_panel_view_controller_any_motion,
                    R.string.key_search_side_panel_view_controller_any_motion,
                    R.drawable.ic_search_motion),
            new SearchCriteria(
                    CROSSING_LINE,
                    R.string.key_search_side_panel_view_controller_line_crossing,
                    R.string.key_search_side_panel_view_controller_line_crossing_hint,
                    R.drawable.ic_search_line),
            new SearchCriteria(
                    ENTERING_FIELD,
                    R.string.key_search_side_panel_view_controller_enter_field,
                    R.string.key_search_side_panel_view_controller_enter_field_hint,
                    R.drawable.ic_search_region) };
    
    /**
     * Holds no state of its own; every row comes from the shared static array.
     */
    public static class Adapter extends BaseAdapter {

        @Override
        public final int getCount() {
            return mSearchCriteria.length;
        }

        @Override
        public final Object getItem(int position) {
            return mSearchCriteria[position];
        }

        @Override
        public final long getItemId(int position) {
            // The row position doubles as the id, which matches mId for each entry.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView item = null;

            // A new row is built and styled only when there is no recycled view; a recycled one is
            // assumed to be a TextView made here.
            if (convertView == null) {
                Context ctx = parent.getContext();
                item = new TextView(ctx);
                item.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                item.setBackgroundResource(R.drawable.btn_toggle);
                item.setCompoundDrawablePadding(ctx.getResources().getDimensionPixelOffset(
                        R.dimen.vca_search_item_padding));
                item.setMinHeight(ctx.getResources().getDimensionPixelOffset(
                        R.dimen.vca_search_item_min_height));
                item.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                item.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
                item.setTextColor(ctx.getResources().getColor(R.color.White));
            }
            else {
                item = (TextView) convertView;
            }

            // Text and icon are set on every call because a recycled row still shows the previous
            // entry; the icon goes on the left, with no drawables on the other sides.
            item.setText(mSearchCriteria[position].mTxtId);
            item.setCompoundDrawablesWithIntrinsicBounds(mSearchCriteria[position].mImgId, 0, 0, 0);
            return item;
        }
    }
    
    public SearchCriteria(int id, int txtId, int hintId, int imgId) {
        mId = id;
        mTxtId = txtId;
        mHintId = hintId;
        mImgId = imgId;
    }
}
