/*
 * Exposes an onScan method to uni-app script code that turns an options JSON object into an
 * MNScanConfig and opens the MNScanManager scanner activity from the host Activity. Each option
 * key is applied only when present, while a set of visual and behaviour settings always receive a
 * value, either from options or from a literal default. The scanner's activity result is turned
 * into a JSON object with a "code" field and sent back through the script callback, which is kept
 * alive so it can receive more than one result. Setup failures and a missing or non-Activity
 * context are reported once through the same callback with code "failed".
 */
package com.ba.scannerview;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.mlkit.vision.barcode.Barcode;
import com.maning.mlkitscanner.scan.MNScanManager;
import com.maning.mlkitscanner.scan.callback.act.MNScanCallback;
import com.maning.mlkitscanner.scan.model.MNScanConfig;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class Manager extends UniModule {
    public static final int REQUEST_CODE = 1;
    public static final String TAG = "Manager";

    /**
     * Overwritten by every onScan call; the result listener below captures the method parameter,
     * which shadows this field, so each launched scan reports to the callback passed with it.
     */
    UniJSCallback callback;

    /**
     * The annotation has uni-app run this method on the UI thread, where the scanner activity is
     * started.
     */
    @UniJSMethod(uiThread = true)
    public void onScan(JSONObject options, final UniJSCallback callback) {
        this.callback = callback;
        // The context is cast to Activity when the scan starts, so a null instance or a
        // non-Activity context skips setup and goes straight to the failure branch at the end.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            try {
                //自定义配置
                MNScanConfig.Builder builder = new MNScanConfig.Builder();
                // Every optional key is guarded with containsKey; a key that is present but holds
                // null makes the Boolean unboxing throw, and the outer catch turns that into a
                // "failed" callback.
                if(options.containsKey("scanImage") && options.getBoolean("scanImage")){
                    builder.setLaserStyle(MNScanConfig.LaserStyle.Image);
                }
                if(options.containsKey("isToastImgFail")){
                    builder.isToastImgFail(options.getBoolean("isToastImgFail"));
                }
                //权限提示信息
                if (options.containsKey("perTipTitle")) {
                    builder.setPerTipTitle(options.getString("perTipTitle"));
                }
                if (options.containsKey("perTipMsg")) {
                    builder.setPerTipMsg(options.getString("perTipMsg"));
                }

                if (options.containsKey("lightOnText")) {
                    builder.setLightOnText(options.getString("lightOnText"));
                }
                if (options.containsKey("lightOffText")) {
                    builder.setLightOffText(options.getString("lightOffText"));
                }

                //自定义识别出来之后的特殊角标
                String resultPointColor = "";
                if (options.containsKey("resultPointColor")) {
                    resultPointColor = options.getString("resultPointColor");
                }
                String resultPointStrokeColor = "";
                if (options.containsKey("resultPointStrokeColor")) {
                    resultPointStrokeColor = options.getString("resultPointStrokeColor");
                }
                int resultPointWithdHeight = 0;  //角上点的宽度
                if (options.containsKey("resultPointWithdHeight")) {
                    // A present but null value throws here while unboxing into the int, ending
                    // setup with a "failed" callback.
                    resultPointWithdHeight = options.getInteger("resultPointWithdHeight");
                }
                int resultPointCorners = 0; //角上点的留圆角
                if (options.containsKey("resultPointCorners")) {
                    resultPointCorners = options.getInteger("resultPointCorners");
                }
                int resultPointStrokeWidth = 0; //描边宽度
                if (options.containsKey("resultPointStrokeWidth")) {
                    resultPointStrokeWidth = options.getInteger("resultPointStrokeWidth");
                }

                // Always called, so when no result point keys are given the builder still receives
                // zero sizes and empty color strings.
                builder.setResultPointConfigs(resultPointWithdHeight, resultPointCorners, resultPointStrokeWidth, resultPointStrokeColor, resultPointColor);
                if (options.containsKey("isContinuous")) {
                    builder.isContinuous(options.getBoolean("isContinuous"));
                }
                if (options.containsKey("rpCancelBtnText")) {
                    builder.setRpCancelBtnText(options.getString("rpCancelBtnText"));
                }
                if (options.containsKey("isDirScanMulti")) {
                    builder.isDirScanMulti(options.getBoolean("isDirScanMulti"));
                }
                if (options.containsKey("scanTimeSpace")) {
                    builder.setScanTimeSpace(options.getInteger("scanTimeSpace"));
                }
                if (options.containsKey("isShowToast")) {
                    builder.isShowToast(options.getBoolean("isShowToast"));
                }
                if (options.containsKey("isFacingFront")) {
                    builder.isFacingFront(options.getBoolean("isFacingFront"));
                }
                //自己设置额外的格式
                if (options.containsKey("barcodeFormats")) {
                    // Nested try so that a malformed barcodeFormats value only prints a stack
                    // trace and the scan still starts, just without extra formats.
                    try {
                        // Round-trips the array through its JSON text to get a typed List<String>.
                        List<String> barcodeFormats = JSONArray.parseArray(options.getJSONArray("barcodeFormats").toJSONString(), String.class);
                        if (barcodeFormats != null && barcodeFormats.size() > 0) {
                            List<Integer> formats = new ArrayList<Integer>();
                            for (int i = 0; i < barcodeFormats.size(); i++) {
                                // Names must match exactly and case-sensitively, except that both
                                // "QR Code" and "QR code" are accepted; unknown names are skipped
                                // and duplicates are kept. For ["EAN-13", "foo", "QR code"] the
                                // list becomes [FORMAT_EAN_13, FORMAT_QR_CODE]. A null element
                                // makes the string switch throw, which drops the whole list
                                // through the catch below.
                                switch (barcodeFormats.get(i)) {
                                    case "Code 128":
                                        formats.add(Barcode.FORMAT_CODE_128);
                                        break;
                                    case "Code 39":
                                        formats.add(Barcode.FORMAT_CODE_39);
                                        break;
                                    case "Code 93":
                                        formats.add(Barcode.FORMAT_CODE_93);
                                        break;
                                    case "Codabar":
                                        formats.add(Barcode.FORMAT_CODABAR);
                                        break;
                                    case "Data Matrix":
                                        formats.add(Barcode.FORMAT_DATA_MATRIX);
                                        break;
                                    case "EAN-13":
                                        formats.add(Barcode.FORMAT_EAN_13);
                                        break;
                                    case "EAN-8":
                                        formats.add(Barcode.FORMAT_EAN_8);
                                        break;
                                    case "IFF":
                                    case "ITF":
                                        formats.add(Barcode.FORMAT_ITF);
                                        break;
                                    case "QR Code":
                                    case "QR code":
                                        formats.add(Barcode.FORMAT_QR_CODE);
                                        break;
                                    case "UPC-A":
                                        formats.add(Barcode.FORMAT_UPC_A);
                                        break;
                                    case "UPC-E":
                                        formats.add(Barcode.FORMAT_UPC_E);
                                        break;
                                    case "PDF417":
                                        formats.add(Barcode.FORMAT_PDF417);
                                        break;
                                    case "Aztec":
                                        formats.add(Barcode.FORMAT_AZTEC);
                                        break;
                                }
                            }
                            // setMoreFormats is called only when at least one name was recognised,
                            // so a list of only unknown names leaves the builder's formats
                            // untouched.
                            if (formats.size() > 0) {
                                // Unboxes the Integer list into the int[] that setMoreFormats
                                // takes.
                                int[] intArray = new int[formats.size()];
                                for (int i = 0; i < formats.size(); i++) {
                                    intArray[i] = formats.get(i);
                                }
                                builder.setMoreFormats(intArray);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //是否震动
                builder.isShowVibrate(options.containsKey("isShowVibrate") ? options.getBoolean("isShowVibrate") : true);
                //是否有提示音
                builder.isShowBeep(options.containsKey("isShowBeep") ? options.getBoolean("isShowBeep") : true);
                //是否显示相册
                builder.isShowPhotoAlbum(options.containsKey("isShowPhotoAlbum") ? options.getBoolean("isShowPhotoAlbum") : true);
                //显示闪光灯图标
                builder.isShowLightController(options.containsKey("isShowLightController") ? options.getBoolean("isShowLightController") : true);
                //是否支持缩放
                builder.setSupportZoom(options.containsKey("zoom") ? options.getBoolean("zoom") : false);
                //扫描颜色
                builder.setScanColor(options.containsKey("scanColor") ? options.getString("scanColor") : "#FF0000");
                // 扫码的方式
                builder.setLaserStyle(options.containsKey("scanImage") && options.getBoolean("scanImage") ? MNScanConfig.LaserStyle.Image : options.containsKey("scanGrid") && options.getBoolean("scanGrid") ? MNScanConfig.LaserStyle.Grid : MNScanConfig.LaserStyle.Line);
                // 提示
                builder.setScanHintText(options.containsKey("hintText") ? options.getString("hintText") : "扫二维码/条形码");
                // From here on the hint text, colors, sizes and grid settings are always set,
                // falling back to the literal defaults when the key is absent.
                builder.setScanHintTextColor(options.containsKey("hintTextColor") ? options.getString("hintTextColor") : "#FF0000");
                // The default size 14 applies only when the key is missing; a present null value
                // throws while the ternary unboxes it.
                builder.setScanHintTextSize(options.containsKey("hintTextSize") ? options.getInteger("hintTextSize") : 14);
                builder.setBgColor(options.containsKey("bgColor") ? options.getString("bgColor") : "");
                // Grid column count and line height fall back to 30 and 300 when not supplied.
                builder.setGridScanLineColumn(options.containsKey("gridScanLineColumn") ? options.getInteger("gridScanLineColumn") : 30);
                builder.setGridScanLineHeight(options.containsKey("gridScanLineHeight") ? options.getInteger("gridScanLineHeight") : 300);
                MNScanConfig mnScanConfig = builder.builder();

                //跳转
                MNScanManager.startScan((Activity) mUniSDKInstance.getContext(), mnScanConfig, new MNScanCallback() {
                    // Called by the scanner library when the scan activity returns, with
                    // resultCode selecting which extras of data are read.
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // Any exception here, such as a null data intent or an empty result list,
                        // is only printed, so script code gets no callback for that result.
                        try {
                            if (callback != null) {
                                JSONObject resultJson = new JSONObject();
                                // Result codes other than 0, 1 and 2 produce no callback.
                                switch (resultCode) {
                                    // Code 0 is success: the result list and the image flag are
                                    // read from data.
                                    case MNScanManager.RESULT_SUCCESS:
                                        ArrayList<String> result = data.getStringArrayListExtra("INTENT_KEY_RESULT_SUCCESS");
                                        boolean isImg = data.getBooleanExtra("INTENT_KEY_IS_IMG", false);
                                        resultJson.put("code","success");
                                        resultJson.put("isImg",isImg);
                                        // Only the first string of the result list is reported,
                                        // even when the list holds several.
                                        resultJson.put("result",result.get(0));
                                        // invokeAndKeepAlive leaves the script callback
                                        // registered, so later results from the same scan reach
                                        // the same function.
                                        callback.invokeAndKeepAlive(resultJson);
                                        break;
                                    case MNScanManager.RESULT_FAIL:
                                        // Code 1 forwards the library's error message under "msg".
                                        String msg = data.getStringExtra("INTENT_KEY_RESULT_ERROR");
                                        resultJson.put("code","failed");
                                        resultJson.put("msg",msg);
                                        callback.invokeAndKeepAlive(resultJson);
                                        break;
                                    case MNScanManager.RESULT_CANCLE:
                                        // Code 2 reports cancellation with the code string
                                        // "cancle" and a fixed message.
                                        resultJson.put("code","cancle");
                                        resultJson.put("msg","取消扫码");
                                        callback.invokeAndKeepAlive(resultJson);
                                        break;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                // Errors while building the config or starting the scan are reported once with
                // invoke, using the exception's message, which may be null.
                if (callback != null) {
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("code","failed");
                    resultJson.put("msg",ex.getMessage());
                    callback.invoke(resultJson);
                }
            }
        } else {
            // No scan is started on this path; the callback, if any, gets a single "failed"
            // result.
            if (callback != null) {
                JSONObject resultJson = new JSONObject();
                resultJson.put("code","failed");
                resultJson.put("msg","mUniSDKInstance is null or not activity");
                callback.invoke(resultJson);
            }
        }
    }
}
