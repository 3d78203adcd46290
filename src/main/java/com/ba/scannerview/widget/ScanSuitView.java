/*
 * Inflates the scan_suit_view layout straight into this FrameLayout, so the layout's views become
 * its own children.
 */
package com.ba.scannerview.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ba.scannerview.R;

/**
 * 扫码套件：相机预览、关闭镜头时的遮罩、扫码框和扫码结果选择点，叠放在一起
 */
public class ScanSuitView extends FrameLayout {

    public ScanSuitView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.scan_suit_view, this);
    }
}
