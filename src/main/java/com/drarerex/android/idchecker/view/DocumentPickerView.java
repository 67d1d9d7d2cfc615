/*
 * Layout holding a single full-size ListView backed by a DocumentSelectionAdapter, which each
 * constructor builds. The setters pass the selections, current document types and pick listener
 * straight to the adapter. The first two also call notifyDataSetChanged so the list redraws with
 * the new data. The pick listener is held by the adapter, not by this view.
 */
package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.drarerex.android.idchecker.data.DocumentSelection;

import java.util.List;
import java.util.Set;

public class DocumentPickerView extends RelativeLayout
{
	public interface DocumentPickerListener
	{
		public void onDocumentPicked(DocumentSelection documentSelection);
	}
	
	private ListView mListDocumentSelections;
	private DocumentSelectionAdapter mDocumentSelectionAdapter;
	
	public DocumentPickerView(Context context)
	{
		super(context);
		initListDocumentSelections();
	}
	
	public DocumentPickerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initListDocumentSelections();
	}
	
	public DocumentPickerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initListDocumentSelections();
	}
	
	public void setDocumentSelections(List<DocumentSelection> documentSelections)
	{
		mDocumentSelectionAdapter.setDocumentSelections(documentSelections);
		// Without this, the ListView would keep showing rows from the previous data.
		mDocumentSelectionAdapter.notifyDataSetChanged();
	}
	
	public void setCurrentDocumentTypes(Set<Integer> currentDocumentTypes)
	{
		mDocumentSelectionAdapter.setCurrentDocumentTypes(currentDocumentTypes);
		mDocumentSelectionAdapter.notifyDataSetChanged();
	}
	
	public void setDocumentPickerListener(DocumentPickerListener documentPickerListener)
	{
		mDocumentSelectionAdapter.setDocumentPickerListener(documentPickerListener);
	}
	
	private void initListDocumentSelections()
	{
		// Built in the constructor so the setters can use the adapter right after the view is
		// created.
		mDocumentSelectionAdapter = new DocumentSelectionAdapter(getContext());
		
		mListDocumentSelections = new ListView(getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		mListDocumentSelections.setAdapter(mDocumentSelectionAdapter);
		mListDocumentSelections.setLayoutParams(params);
		// No list background; with a transparent cache hint, the parent's background shows
		// through, including while scrolling.
		mListDocumentSelections.setBackgroundDrawable(null);
		mListDocumentSelections.setCacheColorHint(getContext().getResources().getColor(android.R.color.transparent));
		// Rows are drawn with no divider between them.
		mListDocumentSelections.setDivider(null);
		
		addView(mListDocumentSelections);
	}
}
