package com.drarerex.android.idchecker.view;

import android.content.Context;

import com.drarerex.android.idchecker.data.Document;

/**
 * Dialog that shows the saved image of one captured document side large, zoomable as in
 * PhotoZoomDialog.
 */
public class DocumentZoomDialog extends PhotoZoomDialog {

    public DocumentZoomDialog(Context context) {
        super(context);
    }

    /**
     * Shows the image at document.path.
     */
    public void setDocument(Document document) {
        setBitmapPath(document.path);
    }
}
