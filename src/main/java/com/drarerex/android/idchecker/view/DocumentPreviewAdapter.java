/*
 * Supplies a list with one row per Document, taken from a map that groups documents under an
 * integer type. getCount and getItem flatten the groups in the map's entry order, so a position
 * counts across all groups, and getView loads the item at that position from its file path as a
 * scaled preview bitmap. The add, remove, set and clear methods change that shared map; the
 * adapter never calls notifyDataSetChanged itself, so callers must do that after a change. destroy
 * drops the context, inflater and map, so it belongs at the end of the adapter's life.
 */
package com.drarerex.android.idchecker.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarerex.android.idchecker.R;
import com.drarerex.android.idchecker.data.Document;
import com.drarerex.android.idchecker.util.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Integer-keyed HashMap is kept, so the lint check that suggests a SparseArray is silenced.
 */
@SuppressLint("UseSparseArrays")
public class DocumentPreviewAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Keys are Document.type values; a null list under a key counts as an empty group in the loops
     * below.
     */
    private Map<Integer, List<Document>> mDocumentsByType;

    public DocumentPreviewAdapter(Context ctx) {
        mContext = ctx;
        mLayoutInflater = LayoutInflater.from(mContext);
        mDocumentsByType = new HashMap<Integer, List<Document>>();
    }

    @Override
    public int getCount() {
        // Sums every group's size, so groups of 2 and 3 give 5 rows.
        int ctr = 0;
        for (Map.Entry<Integer, List<Document>> entry : mDocumentsByType.entrySet()) {
            List<Document> documents = entry.getValue();
            if (documents != null) {
                ctr += documents.size();
            }
        }
        return ctr;
    }

    @Override
    public Object getItem(int position) {
        // Walks groups in entry order and counts positions across them: with groups [a, b] then
        // [c], position 2 returns c. A negative or too-large position returns null.
        int index = 0;
        for (Map.Entry<Integer, List<Document>> entry : mDocumentsByType.entrySet()) {
            List<Document> documents = entry.getValue();
            if (documents != null) {
                int size = documents.size();
                for (int i = 0; i < size; i++) {
                    if (index == position) {
                        return documents.get(i);
                    }
                    index++;
                }
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the flattened position, so it shifts when earlier groups grow or shrink.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null document leaves the row as it is and returns it unchanged.
        Document document = (Document) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.view_document_preview_row, null);
            holder = new ViewHolder();
            holder.imagePreview = (RoundedImageView) convertView.findViewById(R.id.image_preview);
            holder.imagePreview.setRoundedPixels(14);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (document != null) {
            FileInputStream fis = null;
            try {
                // The image view's tag holds the path last decoded into it, so a recycled row
                // already showing this file skips the disk read.
                Object tag = holder.imagePreview.getTag();
                if (!TextUtils.isEmpty(document.path) && (tag == null || !tag.toString().equals(document.path))) {
                    File imageFile = new File(document.path);
                    fis = new FileInputStream(imageFile);
                    BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                    // The first pass reads only the width and height, without allocating pixels.
                    bfOptions.inJustDecodeBounds = true; //only fetch the bounds
                    BitmapFactory.decodeFileDescriptor(fis.getFD(), null, bfOptions);
                    int actualWidth = bfOptions.outWidth;
                    int actualHeight = bfOptions.outHeight;
                    int reqWidth = mContext.getResources().getDimensionPixelSize(R.dimen.document_preview_width);
                    int reqHeight = mContext.getResources().getDimensionPixelSize(R.dimen.document_preview_height);
                    // ImageUtils derives the subsampling factor from the measured bounds and the
                    // preview dimensions in pixels.
                    int inSampleSize = ImageUtils.calculateInSampleSize(bfOptions, reqWidth, reqHeight);
                    bfOptions.inDither = false;
                    bfOptions.inInputShareable = true;
                    bfOptions.inJustDecodeBounds = false;
                    // RGB_565 stores 2 bytes per pixel instead of the 4 that ARGB_8888 takes.
                    bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    bfOptions.inPurgeable = true;
                    bfOptions.inSampleSize = inSampleSize;
                    // Portrait images are shown as they are; landscape and square ones are turned
                    // 90 degrees, so a 4000x3000 photo appears as 3000x4000, scaled down by the
                    // sample factor.
                    if (actualWidth < actualHeight) {
                        holder.imagePreview.setImageBitmap(BitmapFactory.decodeFileDescriptor(fis.getFD(), null, bfOptions));
                    } else {
                        Bitmap bm = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, bfOptions);
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90, bm.getWidth() / 2, bm.getHeight() / 2);
                        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                        holder.imagePreview.setImageBitmap(bm);
                    }
                    // The tag is set only after a successful decode, so a row that failed is tried
                    // again on its next bind.
                    holder.imagePreview.setTag(document.path);
                }
            } catch (Exception e) {
                // Any failure leaves whatever bitmap the recycled view already showed.
                e.printStackTrace();
            } finally {
                // The stream is closed in finally, so the file is released even when decoding
                // throws.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return convertView;
    }

    public void setDocumentsByType(Map<Integer, List<Document>> documentsByType) {
        // Stores the caller's map itself, so later add and remove calls change that same map.
        mDocumentsByType = documentsByType;
    }

    public void addDocument(Document document) {
        if (document != null) {
            List<Document> documents;
            // The first document of a type starts a new list; put then stores it, and for an
            // existing list it just stores the same reference again.
            if (mDocumentsByType.containsKey(document.type)) {
                documents = mDocumentsByType.get(document.type);
            } else {
                documents = new ArrayList<Document>();
            }
            documents.add(document);
            mDocumentsByType.put(document.type, documents);
        }
    }

    public void removeDocumentsByType(int documentType) {
        if (mDocumentsByType.containsKey(documentType)) {
            // Drops the whole group for that type at once.
            mDocumentsByType.remove(documentType);
        }
    }

    public void removeDocument(Document document) {
        if (document != null && mDocumentsByType.containsKey(document.type)) {
            List<Document> documents = mDocumentsByType.get(document.type);
            if (documents != null) {
                // Removes the first element equal to the given document, leaving an empty list in
                // the map that counts as zero rows.
                documents.remove(document);
            }
        }
    }

    public void clearDocuments() {
        mDocumentsByType.clear();
    }

    public void destroy() {
        mContext = null;
        mLayoutInflater = null;
        mDocumentsByType = null;
    }

    /**
     * Caches the row's image view, so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        public RoundedImageView imagePreview;
    }

}
