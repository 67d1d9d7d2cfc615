/*
 * Shows DocumentSelection entries as one button per row, marking the buttons whose type is among
 * the current document types. getView binds each button by storing its selection in the button's
 * tag, and the adapter's own onClick reads that tag back to report the pick to a
 * DocumentPickerListener. The selection list, the set of current types and the listener come
 * through setters and are read when rows are bound or clicked. destroy drops the context, inflater
 * and list.
 */
package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.drarerex.android.idchecker.R;
import com.drarerex.android.idchecker.data.DocumentSelection;
import com.drarerex.android.idchecker.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DocumentSelectionAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<DocumentSelection> mDocumentSelections;
    /**
     * Types whose buttons are drawn in the pressed style.
     */
    private Set<Integer> mCurrentDocumentTypes;
    private DocumentPickerView.DocumentPickerListener mDocumentPickerListener;

    public DocumentSelectionAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mDocumentSelections = new ArrayList<DocumentSelection>();
        mCurrentDocumentTypes = new HashSet<Integer>();
    }

    @Override
    public int getCount() {
        // A null list yields no rows.
        return (mDocumentSelections != null ? mDocumentSelections.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position returns null instead of throwing.
        return (mDocumentSelections != null && position >= 0 && position < mDocumentSelections.size() ? mDocumentSelections.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DocumentSelection documentSelection = (DocumentSelection) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.view_document_selection_row, null);
            holder = new ViewHolder();
            holder.buttonSelectDocument = (Button) convertView.findViewById(R.id.button_select_document);
            // One listener serves every button. It finds the row through the tag, not the
            // position, so recycled rows report the selection they currently show.
            holder.buttonSelectDocument.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (documentSelection != null) {
            // A null selection leaves the recycled button with its previous tag and look.
            initButtonSelectDocument(documentSelection, holder.buttonSelectDocument);
        }
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // A button that was never bound has no tag, so the click is ignored.
        DocumentSelection documentSelection = (DocumentSelection) view.getTag();
        if (documentSelection != null && mDocumentPickerListener != null) {
            mDocumentPickerListener.onDocumentPicked(documentSelection);
        }
    }

    public void destroy() {
        mContext = null;
        mLayoutInflater = null;
        mDocumentSelections = null;
    }

    public void setDocumentSelections(List<DocumentSelection> documentSelections) {
        mDocumentSelections = documentSelections;
    }

    public void setCurrentDocumentTypes(Set<Integer> documentTypes) {
        // Stores the caller's set itself; rows bound afterwards reflect its contents at bind time.
        mCurrentDocumentTypes = documentTypes;
    }

    public void setDocumentPickerListener(DocumentPickerView.DocumentPickerListener documentPickerListener) {
        mDocumentPickerListener = documentPickerListener;
    }

    private void initButtonSelectDocument(DocumentSelection documentSelection, Button buttonSelectDocument) {
        buttonSelectDocument.setTag(documentSelection);
        // A type already current gets the down drawable; any other type gets the up drawable.
        if (mCurrentDocumentTypes.contains(documentSelection.type)) {
            buttonSelectDocument.setBackgroundResource(R.drawable.menu_item_empty_down);
        } else {
            buttonSelectDocument.setBackgroundResource(R.drawable.menu_item_empty_up);
        }
        // StringUtils.ellipsize with a limit of 20 shortens long names for the button.
        buttonSelectDocument.setText(StringUtils.ellipsize(documentSelection.name, 20));
    }

    private static class ViewHolder {
        public Button buttonSelectDocument;
    }

}
