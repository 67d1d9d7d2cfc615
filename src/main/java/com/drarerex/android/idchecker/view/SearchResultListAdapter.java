package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarerex.android.idchecker.R;
import com.drarerex.android.idchecker.config.Config;
import com.drarerex.android.idchecker.constant.SearchStatus;
import com.drarerex.android.idchecker.data.Search;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * One row per Search: full name, date of birth, valid date and the status text of its statusField.
 * Callers must call notifyDataSetChanged after setSearches.
 */
public class SearchResultListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<Search> mSearches;

    public SearchResultListAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return (mSearches != null ? mSearches.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return mSearches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Search search = (Search) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.view_search_result_row, parent, false);
            holder = new ViewHolder();
            holder.textName = (TextView) convertView.findViewById(R.id.text_name);
            holder.textDOB = (TextView) convertView.findViewById(R.id.text_dob);
            holder.textValidDate = (TextView) convertView.findViewById(R.id.text_valid_date);
            holder.textStatus = (TextView) convertView.findViewById(R.id.text_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textName.setText(search.fullNameField);
        holder.textDOB.setText(formatDate(search.dateOfBirthField));
        holder.textValidDate.setText(formatDate(search.expirarydateField));
        // A status without a text (see SearchStatus) shows an empty label.
        holder.textStatus.setText(SearchStatus.getString(mContext, search.statusField));
        return convertView;
    }

    /**
     * Null is taken as no results.
     */
    public void setSearches(List<Search> searches) {
        mSearches = searches;
    }

    /**
     * The service's date and time become a date, as on the detail screen; a value that does not
     * parse shows empty.
     */
    private String formatDate(String date) {
        DateFormat sdfIn = new SimpleDateFormat(Config.API_DATE_FORMAT);
        DateFormat sdfOut = new SimpleDateFormat(Config.APP_DATE_FORMAT);
        try {
            return sdfOut.format(sdfIn.parse(date));
        } catch (Exception e) {
            return "";
        }
    }

    private static class ViewHolder {
        public TextView textName;
        public TextView textDOB;
        public TextView textValidDate;
        public TextView textStatus;
    }

}
