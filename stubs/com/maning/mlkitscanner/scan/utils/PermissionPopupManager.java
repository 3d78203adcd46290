/* Stand-in for the scanner library's PermissionPopupManager (not served): a popup telling why a permission is asked. */
package com.maning.mlkitscanner.scan.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PermissionPopupManager {
    private static final PermissionPopupManager INSTANCE = new PermissionPopupManager();
    private PopupWindow mPopupWindow;

    public static PermissionPopupManager getInstance() {
        return INSTANCE;
    }

    public void showPopupWindow(Activity activity, ViewGroup parent, String message, String title) {
        dismissPopupWindow();
        TextView text = new TextView(activity);
        text.setText(title + "\n" + message);
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.WHITE);
        text.setPadding(32, 32, 32, 32);
        mPopupWindow = new PopupWindow(text, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.showAtLocation(parent, Gravity.TOP, 0, 0);
    }

    public void dismissPopupWindow() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }
}
