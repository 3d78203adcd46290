/*
 * Stand-in for the scanner library's MNScanConfig (not served): the scanner's settings. It keeps
 * those that the camera, the views and the scanner screen of these stand-ins use; the others only
 * shape the library's own drawing and screen, which are not rebuilt here, and are taken and dropped.
 */
package com.maning.mlkitscanner.scan.model;

import com.google.mlkit.vision.barcode.Barcode;

import java.util.Arrays;

public class MNScanConfig {
    public enum LaserStyle { Line, Grid, Image }

    /** 自定义界面的绑定回调: these stand-ins bind no custom view. */
    public static Object mCustomViewBindCallback;

    private boolean showBeep = true;
    private boolean showVibrate = true;
    private boolean showToast;
    private boolean dirScanMulti;
    private int scanTimeSpace = 1000;
    private String perTipTitle = "";
    private String perTipMsg = "";
    private String rpCancelBtnText = "取消";
    private String scanColor = "#FF0000";
    private String scanHintText = "";
    private String scanHintTextColor = "#FF0000";
    private int scanHintTextSize = 14;
    /** QR codes, and the formats added by setMoreFormats. */
    private int[] formats = {Barcode.FORMAT_QR_CODE};

    public boolean isShowBeep() { return showBeep; }
    public boolean isShowVibrate() { return showVibrate; }
    public boolean isShowToast() { return showToast; }
    public boolean isDirScanMulti() { return dirScanMulti; }
    public int getScanTimeSpace() { return scanTimeSpace; }
    public String getPerTipTitle() { return perTipTitle; }
    public String getPerTipMsg() { return perTipMsg; }
    public String getRpCancelBtnText() { return rpCancelBtnText; }
    public String getScanColor() { return scanColor; }
    public String getScanHintText() { return scanHintText; }
    public String getScanHintTextColor() { return scanHintTextColor; }
    public int getScanHintTextSize() { return scanHintTextSize; }
    public int[] getFormats() { return formats; }

    public static class Builder {
        private final MNScanConfig config = new MNScanConfig();

        public Builder isShowBeep(boolean showBeep) { config.showBeep = showBeep; return this; }
        public Builder isShowVibrate(boolean showVibrate) { config.showVibrate = showVibrate; return this; }
        public Builder isShowToast(boolean showToast) { config.showToast = showToast; return this; }
        public Builder isDirScanMulti(boolean dirScanMulti) { config.dirScanMulti = dirScanMulti; return this; }
        public Builder setScanTimeSpace(int scanTimeSpace) { config.scanTimeSpace = scanTimeSpace; return this; }
        public Builder setPerTipTitle(String perTipTitle) { config.perTipTitle = perTipTitle; return this; }
        public Builder setPerTipMsg(String perTipMsg) { config.perTipMsg = perTipMsg; return this; }
        public Builder setRpCancelBtnText(String rpCancelBtnText) { config.rpCancelBtnText = rpCancelBtnText; return this; }
        public Builder setScanColor(String scanColor) { config.scanColor = scanColor; return this; }
        public Builder setScanHintText(String scanHintText) { config.scanHintText = scanHintText; return this; }
        public Builder setScanHintTextColor(String scanHintTextColor) { config.scanHintTextColor = scanHintTextColor; return this; }
        public Builder setScanHintTextSize(int scanHintTextSize) { config.scanHintTextSize = scanHintTextSize; return this; }

        /** 自己设置额外的格式: added to QR codes. */
        public Builder setMoreFormats(int... moreFormats) {
            int[] formats = Arrays.copyOf(config.formats, config.formats.length + moreFormats.length);
            System.arraycopy(moreFormats, 0, formats, config.formats.length, moreFormats.length);
            config.formats = formats;
            return this;
        }

        // Taken and dropped: the library's own laser, lights, album, zoom, grid and result point drawing.
        public Builder setLaserStyle(LaserStyle laserStyle) { return this; }
        public Builder isToastImgFail(boolean toastImgFail) { return this; }
        public Builder setLightOnText(String lightOnText) { return this; }
        public Builder setLightOffText(String lightOffText) { return this; }
        public Builder setResultPointConfigs(int withdHeight, int corners, int strokeWidth, String strokeColor, String color) { return this; }
        public Builder isContinuous(boolean continuous) { return this; }
        public Builder isFacingFront(boolean facingFront) { return this; }
        public Builder isShowPhotoAlbum(boolean showPhotoAlbum) { return this; }
        public Builder isShowLightController(boolean showLightController) { return this; }
        public Builder setSupportZoom(boolean supportZoom) { return this; }
        public Builder setBgColor(String bgColor) { return this; }
        public Builder setGridScanLineColumn(int gridScanLineColumn) { return this; }
        public Builder setGridScanLineHeight(int gridScanLineHeight) { return this; }

        public MNScanConfig builder() {
            return config;
        }
    }
}
