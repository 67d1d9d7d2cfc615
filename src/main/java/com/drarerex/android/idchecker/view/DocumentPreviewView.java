package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.drarerex.android.idchecker.R;

/**
 * The captured sides as rows of DocumentPreviewAdapter thumbnails, as many to a row as fit at
 * document_preview_width each. Adapter, item click and item long click are the platform's
 * AdapterView ones.
 */
public class DocumentPreviewView extends GridView {

    public DocumentPreviewView(Context context) {
        super(context);
        init();
    }

    public DocumentPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DocumentPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setNumColumns(AUTO_FIT);
        setColumnWidth(getResources().getDimensionPixelSize(R.dimen.document_preview_width)
                + 2 * getResources().getDimensionPixelSize(R.dimen.spacing_small));
    }
}
