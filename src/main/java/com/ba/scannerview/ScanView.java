/*
 * Embeds a live camera preview as a uni-app component and reports barcodes decoded from it as
 * events. The framework first creates the PreviewView host, then applying the "load" property
 * builds an MNScanConfig, binds a CameraManager to the context and preview, registers the analyser
 * callback, and starts the camera once camera permission is held, possibly after a runtime request
 * answered in onRequestPermissionsResult. Each decoded barcode triggers beep and vibration, starts
 * a TimerHandler whose expiry re-enables analysis, and fires both a component "onScan" event and a
 * global "baScanViewEvent". The camera manager is released when permission is denied or the
 * Activity is destroyed.
 */
package com.ba.scannerview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.Toast;

import androidx.camera.view.PreviewView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.mlkit.vision.barcode.Barcode;
import com.maning.mlkitscanner.scan.callback.OnCameraAnalyserCallback;
import com.maning.mlkitscanner.scan.camera.CameraManager;
import com.maning.mlkitscanner.scan.model.MNScanConfig;
import com.maning.mlkitscanner.scan.utils.TimerHandler;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanView extends UniComponent<PreviewView> {
    /**
     * Set in initComponentHostView; initPermission casts it to Activity, so the component must be
     * hosted in an Activity.
     */
    Context mContext;
    PreviewView mPreviewView;
    /**
     * 相机权限
     */
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 10011;
    /**
     * Null until load runs; the analyser callback and startScanTimeSpace read it.
     */
    private MNScanConfig mScanConfig;
    /**
     * Null until load runs, which is why the destroy handler wraps release in a catch.
     */
    CameraManager cameraManager;
    /**
     * Replaced only when no timer is running, so a single timer governs the pause between results.
     */
    TimerHandler timerHandler;

    public ScanView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected PreviewView initComponentHostView(Context context) {
        mContext = context;
        mPreviewView = new PreviewView(context);
        // FILL_CENTER fills the whole view with the preview, cropping whatever overflows.
        mPreviewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        return mPreviewView;
    }

    /**
     * Runs whenever the framework applies the "load" property and relies on initComponentHostView
     * having already set mContext and mPreviewView.
     */
    @UniComponentProp(name = "load")
    public void onLoad(JSONObject options) {
        MNScanConfig.Builder builder = new MNScanConfig.Builder();
        // With null options the builder's own defaults are used and the camera still starts.
        if (options != null) {
            if (options.containsKey("scanTimeSpace")) {
                builder.setScanTimeSpace(options.getInteger("scanTimeSpace"));
            }

            if (options.containsKey("isShowToast")) {
                builder.isShowToast(options.getBoolean("isShowToast"));
            }

            //自己设置额外的格式
            if (options.containsKey("barcodeFormats")) {
                // Same name-to-format mapping as in Manager: exact, case-sensitive names, both QR
                // spellings accepted, unknown names skipped, and any exception only printed so the
                // camera still starts.
                try {
                    List<String> barcodeFormats = JSONArray.parseArray(options.getJSONArray("barcodeFormats").toJSONString(), String.class);
                    if (barcodeFormats != null && barcodeFormats.size() > 0) {
                        List<Integer> formats = new ArrayList<Integer>();
                        for (int i = 0; i < barcodeFormats.size(); i++) {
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
                        if (formats.size() > 0) {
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
            //是否支持缩放
            builder.setSupportZoom(options.containsKey("zoom") ? options.getBoolean("zoom") : false);
        }

        // Order matters: initCamera hands mScanConfig to the camera manager, and initPermission
        // may call startCamera, which needs cameraManager already set.
        mScanConfig = builder.builder();
        initCamera();
        initPermission();
    }

    private void initCamera() {
        // Gets the manager for this context and preview view; the config and analyser callback are
        // set on it before the camera is started.
        cameraManager = CameraManager.getInstance(mContext, mPreviewView);
        //设置配置
        cameraManager.setScanConfig(mScanConfig);
        //设置回调
        cameraManager.setOnCameraAnalyserCallback(new OnCameraAnalyserCallback() {
            @Override
            public void onSuccess(Bitmap bitmap, List<Barcode> barcodes) {
                String rawValue;
                // Both branches report only the first barcode's raw value, whatever the list size.
                if (barcodes.size() == 1) {
                    Barcode barcode = barcodes.get(0);
                    rawValue = barcode.getRawValue();
                } else {
                    Barcode barcode = barcodes.get(0);
                    rawValue = barcode.getRawValue();
                }
                //播放提示音
                cameraManager.playBeepSoundAndVibrate();
                //开始计时器
                startScanTimeSpace();

                // The same event map, shaped as {detail: {result: rawValue}}, goes to the
                // component's onScan listener and to global baScanViewEvent listeners.
                Map<String, Object> event = new HashMap<>();
                Map<String, Object> detail = new HashMap<>();
                detail.put("result", rawValue);
                event.put("detail", detail);
                fireEvent("onScan", event);
                mUniSDKInstance.fireGlobalEventCallback("baScanViewEvent",event);
                // Shows the raw value as a short toast only when isShowToast was enabled in the
                // options.
                if (mScanConfig.isShowToast()) {
                    Toast.makeText(mContext, rawValue, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initPermission() {
        Activity mActivity = (Activity) mContext;
        //先判断是否有权限。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous; the camera starts later from
                // onRequestPermissionsResult when this request code comes back granted.
                mActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION_CAMERA);
            } else {
                startCamera();
            }
        } else {
            startCamera();
        }
    }

    private void startCamera() {
        cameraManager.startCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION_CAMERA) {
            // An empty grantResults, as when the request is interrupted, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(mContext, "初始化相机失败,相机权限被拒绝", Toast.LENGTH_SHORT).show();
                // Denial releases the camera manager through finishFinal; the message itself is
                // only shown in the toast.
                finishFailed("初始化相机失败,相机权限被拒绝");
            }
        }
        // Always forwarded to the superclass, including for request codes this component did not
        // send.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        try {
            // Release errors, including a manager never created because load did not run, are only
            // printed.
            cameraManager.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void finishFailed(String msg) {
        finishFinal();
    }

    private void finishFinal() {
        // Clears the static custom view callback held on MNScanConfig before releasing the camera.
        MNScanConfig.mCustomViewBindCallback = null;
        cameraManager.release();
    }

    //停止计时器
    public void stopScanTimeSpace() {
        // Re-enables frame analysis first, then stops the timer if it is still running.
        cameraManager.setAnalyze(true);
        if (timerHandler != null && timerHandler.isRunning) {
            timerHandler.onStop();
        }
    }

    //启动计时器
    public void startScanTimeSpace() {
        int scanTimeSpace = mScanConfig.getScanTimeSpace();
        // A new timer is made only when none is running, so results inside an active interval
        // neither restart nor extend it.
        if (timerHandler == null || !timerHandler.isRunning) {
            timerHandler = new TimerHandler(mContext, scanTimeSpace, new TimerHandler.TimerHandlerListener() {
                @Override
                public void onTimerRun() {
                    // When the interval elapses, analysis resumes and the timer stops, so the next
                    // result starts a fresh interval.
                    stopScanTimeSpace();
                }
            }, false);
            timerHandler.onStart();
        }
    }
}
