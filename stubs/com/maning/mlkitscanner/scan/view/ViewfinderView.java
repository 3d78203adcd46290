/* Stand-in for the scanner library's ViewfinderView (a renderer, not rebuilt): a plain frame in scanColor with the hint. */
package com.maning.mlkitscanner.scan.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.maning.mlkitscanner.scan.model.MNScanConfig;

public class ViewfinderView extends TextView {
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setScanConfig(MNScanConfig scanConfig) {
        setText(scanConfig.getScanHintText());
        setTextColor(Color.parseColor(scanConfig.getScanHintTextColor()));
        setTextSize(scanConfig.getScanHintTextSize());
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(4, Color.parseColor(scanConfig.getScanColor()));
        setBackground(frame);
    }
}
