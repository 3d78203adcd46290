/*
 * Stand-in for the scanner library's ScanResultPointView (not served): when a frame holds several
 * codes, one tappable point a code to choose it, and a cancel button.
 */
package com.maning.mlkitscanner.scan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.mlkit.vision.barcode.Barcode;
import com.maning.mlkitscanner.scan.model.MNScanConfig;

import java.util.List;

public class ScanResultPointView extends LinearLayout {
    public interface OnResultPointClickListener {
        void onPointClick(String result);

        void onCancle();
    }

    private OnResultPointClickListener mListener;
    private MNScanConfig mScanConfig;

    public ScanResultPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }

    public void setOnResultPointClickListener(OnResultPointClickListener listener) {
        mListener = listener;
    }

    public void setScanConfig(MNScanConfig scanConfig) {
        mScanConfig = scanConfig;
    }

    /**
     * The bitmap is ignored, and the points are stacked in a column rather than placed where each
     * code sits in the frame, as the library's view places them.
     */
    public void setDatas(List<Barcode> barcodes, Bitmap bitmap) {
        removeAllPoints();
        for (Barcode barcode : barcodes) {
            View point = new View(getContext());
            point.setBackgroundColor(Color.GREEN);
            point.setContentDescription(barcode.getRawValue());
            point.setOnClickListener(v -> mListener.onPointClick(barcode.getRawValue()));
            LayoutParams params = new LayoutParams(64, 64);
            params.setMargins(16, 16, 16, 16);
            addView(point, params);
        }
        Button cancel = new Button(getContext());
        cancel.setText(mScanConfig.getRpCancelBtnText());
        cancel.setOnClickListener(v -> mListener.onCancle());
        addView(cancel);
    }

    public void removeAllPoints() {
        removeAllViews();
    }
}
