/*
 * Wraps a ListView, inflated from a layout into this RelativeLayout, and passes row taps on as
 * Search objects. Each constructor runs init, which inflates the layout, finds the list and
 * registers this view for its clicks, so setAdapter can be called right after construction. The
 * adapter's items must be Search objects, because onItemClick casts them, and taps are dropped
 * while no listener is set.
 */
package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.drarerex.android.idchecker.R;
import com.drarerex.android.idchecker.data.Search;

/**
 * Inflates a list into itself. The rows come from the adapter set with setAdapter, and a tapped
 * row's Search goes to the listener.
 */
public class SearchResultListView extends RelativeLayout implements AdapterView.OnItemClickListener {

    /**
     * Looked up by id in the inflated layout; setAdapter passes straight through to it.
     */
    private ListView mListSearchResult;
    /**
     * Optional; while it is null, row taps are ignored.
     */
    private SearchResultListListener mSearchResultListListener;

    // ********************************************************************************
    // View constructors

    public SearchResultListView(Context context) {
        super(context);
        init();
    }

    public SearchResultListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchResultListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // ********************************************************************************
    // Public methods

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's Search is read back from the adapter; it is null when out of range.
        if (mSearchResultListListener != null) {
            // The cast holds only while the adapter's items are Search objects, as
            // SearchResultListAdapter returns them.
            mSearchResultListListener.onSearchResultRowClicked((Search) parent.getItemAtPosition(position));
        }
    }

    /**
     * This view keeps no reference to the adapter; data changes go through the adapter itself,
     * which must be notified as SearchResultListAdapter describes.
     */
    public void setAdapter(SearchResultListAdapter searchResultListAdapter) {
        mListSearchResult.setAdapter(searchResultListAdapter);
    }

    public void setSearchResultListListener(SearchResultListListener searchResultListListener) {
        mSearchResultListListener = searchResultListListener;
    }

    // ********************************************************************************
    // Private methods

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's views as its children.
        layoutInflater.inflate(R.layout.view_search_result_list, this);

        mListSearchResult = (ListView) findViewById(R.id.list_search_result);
        // This view receives the clicks itself and turns them into listener calls in onItemClick.
        mListSearchResult.setOnItemClickListener(this);
    }

    // ********************************************************************************
    // Public interfaces

    public interface SearchResultListListener {
        /**
         * Receives the tapped row's Search.
         */
        public void onSearchResultRowClicked(Search search);
    }
}
