/*
 * Embeds a barcode and QR scanner as a uni-app native component and exposes camera, torch, zoom,
 * photo and album actions to JavaScript. The "load" property must be applied first: it builds the
 * scan configuration, wires the result-point view, creates the camera manager with its analyser
 * callback, and then checks the camera permission before starting the camera. Live analyser hits
 * and album images both end in the three-argument finishSuccess, which fires an onScan component
 * event and a global baScanViewEvent with the same payload. After a live hit, a timer keeps
 * analysis paused for the configured interval. Album decoding instead resumes analysis as soon as
 * its result is delivered.
 */
package com.ba.scannerview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.view.PreviewView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ba.scannerview.widget.ScanSuitView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.maning.mlkitscanner.scan.callback.OnCameraAnalyserCallback;
import com.maning.mlkitscanner.scan.camera.CameraManager;
import com.maning.mlkitscanner.scan.model.MNScanConfig;
import com.maning.mlkitscanner.scan.utils.ImageUtils;
import com.maning.mlkitscanner.scan.utils.PermissionPopupManager;
import com.maning.mlkitscanner.scan.utils.TimerHandler;
import com.maning.mlkitscanner.scan.view.ScanResultPointView;
import com.maning.mlkitscanner.scan.view.ViewfinderView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A native view component whose host view is a ScanSuitView. Every JS method except the two status
 * queries calls cameraManager, and that field is assigned only when the load property runs. Most
 * methods post their work to the UI thread, because they touch views and the camera.
 */
public class ScanViewS extends UniComponent<ScanSuitView> {

    /**
     * 打开相册
     */
    private final static int REQUEST_CODE_PICK_IMAGE = 10010;
    /**
     * These request codes are kept distinct from each other and from REQUEST_CODE_PICK_IMAGE.
     * onRequestPermissionsResult and onActivityResult use them to tell their callbacks apart.
     */
    private final static int REQUEST_CODE_PERMISSION_CAMERA = 10011;
    private final static int REQUEST_CODE_PERMISSION_STORAGE = 10012;
    /**
     * This is set in initComponentHostView and cast to Activity throughout, so the host context
     * must be an Activity.
     */
    Context mContext;
    /**
     * 扫码配置
     */
    private MNScanConfig mScanConfig;
    /**
     * 包含预览控件，扫码框控件的父控件
     */
    ScanSuitView mScanSuitView;

    /**
     * 控件：相机预览
     */
    PreviewView mPreviewView;
    /**
     * 控件：关闭镜头时遮罩
     */
    View mCloseShade;
    /**
     * 控件：预览框，动画效果
     */
    ViewfinderView mViewfinderView;
    /**
     * 控件：闪光点，扫码结果选择点的view
     */
    ScanResultPointView mResultPointView;
    /**
     * 相机管理类
     * 使用这个类CameraX初始化，打开相机，关闭相机，回调监听等
     */
    CameraManager cameraManager;
    /**
     * Tracks the last torch request made through this component, not the hardware state, and
     * isLightOn reports exactly this flag. The open and close methods check it so that a repeated
     * request is skipped.
     */
    private boolean is_light_on = false;
    /**
     * Starts as true, so analyser results are delivered as soon as the camera runs. The analyser
     * callback drops results while it is false.
     */
    private boolean isScanOpen = true;
    /**
     * Holds the pause timer created by startScanTimeSpace. It is null until the first live scan
     * result.
     */
    TimerHandler timerHandler;

    public ScanViewS(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * 拍照保存到本地
     * @param callback
     */
    @UniJSMethod()
    public void takePicture(UniJSCallback callback, JSONObject options) {
        ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The photo is written to temp.jpg in the app's external files directory unless
                // options supply "path". Without "isFull" the saved image is cropped, and with
                // zoom at 0 or below, cropToPreview gets true as its second argument.
                String path = mContext.getExternalFilesDir("") + "/temp.jpg";
                boolean isFull = false;
                float zoom = 0;
                if (options != null) {
                    if (options.containsKey("path")) path = options.getString("path");
                    if (options.containsKey("isFull")) isFull = options.getBoolean("isFull");
                    if (options.containsKey("zoom")) zoom = options.getFloat("zoom");
                }

                // The anonymous callback below may only capture effectively final locals, so the
                // values are copied here after the options have overridden them.
                boolean isFullFinal = isFull;
                String pathFinal = path;
                float zoomFinal = zoom;
                cameraManager.takePicture(path, new ImageCapture.OnImageSavedCallback() {

                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {

                        boolean status = true;
                        if (!isFullFinal) {
                            // The status reported to JS comes from the crop step; a full-frame
                            // photo always reports true. For example, isFull false with zoom 1.5
                            // calls cropToPreview(path, false, 1.5).
                            status = cameraManager.cropToPreview(pathFinal, zoomFinal <= 0, zoomFinal);
                        }

                        if (callback != null) {
                            JSONObject ret = new JSONObject();
                            ret.put("path", pathFinal);
                            ret.put("status", status);
                            // Uses invoke rather than invokeAndKeepAlive, so each takePicture call
                            // gets a single reply.
                            callback.invoke(ret);
                        }
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        if (callback == null) {
                            return;
                        }
                        JSONObject ret = new JSONObject();
                        // On a capture error the reply is {path: "", status: false}. Nothing is
                        // sent when no callback was given.
                        ret.put("path", "");
                        ret.put("status", false);
                        callback.invoke(ret);
                    }
                });
            }
        });

    }


    /**
     * 相机（摄像头）拍照
     * @param callback
     * @param options
     */
    @UniJSMethod()
    public void takePhoto(UniJSCallback callback, JSONObject options) {

        ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike takePicture, cameraManager.takePhoto returns its outcome directly. Any
                // exception leaves status false, and the reply then carries an empty path instead
                // of the attempted one.
                JSONObject ret = new JSONObject();
                boolean status = false;
                String path = "";
                try {
                    path = mContext.getExternalFilesDir("") + "/temp.jpg";
                    boolean isFull = false;
                    float zoom = 0;
                    if (options != null) {
                        if (options.containsKey("path")) path = options.getString("path");
                        if (options.containsKey("isFull"))
                            isFull = options.getBoolean("isFull");
                        if (options.containsKey("zoom")) zoom = options.getFloat("zoom");
                    }
                    // The third argument follows the same rule as in takePicture: zoom values of 0
                    // or below pass true. For example, options {isFull: true} with no zoom calls
                    // takePhoto(defaultPath, true, true, 0).
                    status = cameraManager.takePhoto(path, isFull, zoom <= 0, zoom);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ret.put("status", status);
                ret.put("path", status ? path : "");
                if (callback != null) {
                    callback.invoke(ret);
                }
            }
        });

    }

    /**
     * 打开灯光，扫描界面的灯
     */
    @UniJSMethod()
    public void openScanLight() {
        // The flag is read on the calling thread but only changed inside the posted runnable, just
        // before the torch call.
        if (!is_light_on) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    is_light_on = true;
                    cameraManager.openLight();
                }
            });
        }
    }

    /**
     * 关闭灯光，扫描界面的灯
     */
    @UniJSMethod()
    public void closeScanLight() {
        // Only acts when the flag says the torch was turned on through this component.
        if (is_light_on) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    is_light_on = false;
                    cameraManager.closeLight();
                }
            });
        }
    }

    /**
     * 是否打开灯光，获取状态
     * @param callback
     */
    @UniJSMethod()
    public void isLightOn(UniJSCallback callback) {
        // Answers synchronously from the flag without touching the camera.
        if (callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("isLightOn", is_light_on);
            callback.invoke(ret);
        }
    }

    /**
     * 打开扫码
     */
    @UniJSMethod()
    public void openScan() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-enables analysis and marks scanning open, so the analyser callback stops
                // discarding results. The viewfinder is shown again; a failure to show it is only
                // logged.
                cameraManager.setAnalyze(true);
                isScanOpen = true;
                try {
                    mViewfinderView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 关闭扫码
     */
    @UniJSMethod()
    public void closeScan() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Turns analysis off, and also hides the point view so that stale result markers
                // do not remain on screen.
                cameraManager.setAnalyze(false);
                isScanOpen = false;
                try {
                    mViewfinderView.setVisibility(View.GONE);
                    mResultPointView.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 扫码机是否打开
     * @param callback
     */
    @UniJSMethod()
    public void isScanOpen(UniJSCallback callback) {
        // Reports the isScanOpen flag that openScan and closeScan maintain. The flag starts as
        // true.
        if (callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("isScanOpen", isScanOpen);
            callback.invoke(ret);
        }
    }

    /**
     * 打开摄像头，初始化相机（启动相机）
     * @param callback
     */
    @UniJSMethod()
    public void openCamera(UniJSCallback callback) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The shade that closeCamera shows is hidden only after startCamera returns
                // without throwing. Any exception, including one from a missing cameraManager, is
                // reported as ok false with the exception message.
                try {
                    startCamera();
                    mCloseShade.setVisibility(View.GONE);
                    onResult(callback, true, "success");
                } catch (Exception e) {
                    e.printStackTrace();
                    onResult(callback, false, "openCamera error " + e.getMessage());
                }
            }
        });

    }

    /**
     * 关闭摄像头，销毁相机
     * @param callback
     */
    @UniJSMethod()
    public void closeCamera(UniJSCallback callback, JSONObject options) {
        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The shade color defaults to black. An empty bgColor stops the camera but
                    // leaves the shade hidden. A malformed color makes Color.parseColor throw
                    // after stopCamera has already run, so the reply is ok false even though the
                    // camera is stopped.
                    String bgColor = "#000000";
                    if (options != null) {
                        if (options.containsKey("bgColor"))
                            bgColor = options.getString("bgColor");
                    }
                    cameraManager.stopCamera();
                    if (!TextUtils.isEmpty(bgColor)) {
                        mCloseShade.setVisibility(View.VISIBLE);
                        mCloseShade.setBackgroundColor(Color.parseColor(bgColor));
                    }
                    onResult(callback, true, "success");
                } catch (Exception e) {
                    e.printStackTrace();
                    onResult(callback, false, "closeCamera error " + e.getMessage());
                }
            }
        });

    }

    /**
     * Delegates to getImageFromAlbum on the UI thread. Any result or decoded code arrives later
     * through onActivityResult and finishSuccess, never through a callback here.
     */
    @UniJSMethod()
    public void openAlbumPage() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getImageFromAlbum();
            }
        });
    }

    /**
     * 缩放
     * @param options
     * @param callback
     */
    @UniJSMethod()
    public void zoomTo(JSONObject options, UniJSCallback callback) {
        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The ratio defaults to 1 when it is absent and is passed to the camera
                    // manager unchanged. Errors are reported through the kept-alive callback as ok
                    // false.
                    float ratio = 1;
                    if (options != null) {
                        if (options.containsKey("ratio"))
                            ratio = options.getFloatValue("ratio");
                    }
                    cameraManager.zoomTo(ratio);
                    onResult(callback, true, "success");
                } catch (Exception e) {
                    e.printStackTrace();
                    onResult(callback, false, "error " + e.getMessage());
                }
            }
        });
    }


    /**
     * The framework calls this before any property is applied, so the child view references used
     * by onLoad and the JS methods are bound here. FILL_CENTER fills the component's bounds with
     * the preview, cropping it rather than leaving bars.
     */
    @Override
    protected ScanSuitView initComponentHostView(@NonNull Context context) {
        this.mContext = context;
        mScanSuitView = new ScanSuitView(context);
        mPreviewView = mScanSuitView.findViewById(R.id.previewView);
        mCloseShade = mScanSuitView.findViewById(R.id.closeShade);
        mViewfinderView = mScanSuitView.findViewById(R.id.viewfinderView);
        mResultPointView = mScanSuitView.findViewById(R.id.result_point_view);
        mPreviewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);

        return mScanSuitView;
    }

    /**
     * Applies the "load" property. When options are null, the builder's own defaults are used.
     * Initialization still runs in the fixed order config, views, camera, permission: the views
     * and the camera need mScanConfig, and initPermission may start the camera that initCamera
     * creates.
     */
    @UniComponentProp(name = "load")
    public void onLoad(JSONObject options) {

        MNScanConfig.Builder builder = new MNScanConfig.Builder();
        if (options != null) {

            if (options.containsKey("scanImage") && options.getBoolean("scanImage"))
                builder.setLaserStyle(MNScanConfig.LaserStyle.Image);

            if (options.containsKey("isToastImgFail"))
                builder.isToastImgFail(options.getBoolean("isToastImgFail"));

            if (options.containsKey("perTipTitle"))
                builder.setPerTipTitle(options.getString("perTipTitle"));

            if (options.containsKey("perTipMsg"))
                builder.setPerTipMsg(options.getString("perTipMsg"));

            if (options.containsKey("lightOnText"))
                builder.setLightOnText(options.getString("lightOnText"));

            if (options.containsKey("lightOffText"))
                builder.setLightOffText(options.getString("lightOffText"));

            String resultPointColor = "";
            if (options.containsKey("resultPointColor"))
                resultPointColor = options.getString("resultPointColor");

            String resultPointStrokeColor = "";
            if (options.containsKey("resultPointStrokeColor"))
                resultPointStrokeColor = options.getString("resultPointStrokeColor");

            int resultPointWithdHeight = 0;
            if (options.containsKey("resultPointWithdHeight"))
                resultPointWithdHeight = options.getInteger("resultPointWithdHeight");

            int resultPointCorners = 0;
            if (options.containsKey("resultPointCorners"))
                resultPointCorners = options.getInteger("resultPointCorners");

            int resultPointStrokeWidth = 0;
            if (options.containsKey("resultPointStrokeWidth"))
                resultPointStrokeWidth = options.getInteger("resultPointStrokeWidth");

            // Missing result-point keys reach the builder as 0 for the sizes and an empty string
            // for the colors, since all five values are always passed together.
            builder.setResultPointConfigs(resultPointWithdHeight, resultPointCorners, resultPointStrokeWidth, resultPointStrokeColor, resultPointColor);

            if (options.containsKey("rpCancelBtnText"))
                builder.setRpCancelBtnText(options.getString("rpCancelBtnText"));

            if (options.containsKey("isDirScanMulti"))
                builder.isDirScanMulti(options.getBoolean("isDirScanMulti"));

            if (options.containsKey("scanTimeSpace"))
                builder.setScanTimeSpace(options.getInteger("scanTimeSpace"));

            if (options.containsKey("isShowToast"))
                builder.isShowToast(options.getBoolean("isShowToast"));

            if (options.containsKey("isFacingFront"))
                builder.isFacingFront(options.getBoolean("isFacingFront"));

            // Maps human-readable format names to ML Kit constants. Unknown names are skipped
            // silently, and duplicate names add duplicate entries. For example, ["QR Code",
            // "EAN-13", "Foo"] gives [FORMAT_QR_CODE, FORMAT_EAN_13]. If no name matches,
            // setMoreFormats is not called at all. Any parsing exception is only logged, and the
            // remaining options are still applied.
            if (options.containsKey("barcodeFormats")) {
                try {
                    JSONArray barcodeFormats = options.getJSONArray("barcodeFormats");
                    List<String> barcodeFormatList = JSONArray.parseArray(barcodeFormats.toJSONString(), String.class);
                    if (barcodeFormatList != null && barcodeFormatList.size() > 0) {
                        List<Integer> barcodeFormatIntList = new ArrayList<>();
                        for (int i = 0; i < barcodeFormatList.size(); i++) {
                            switch (barcodeFormatList.get(i)) {
                                case "Code 128":
                                    barcodeFormatIntList.add(Barcode.FORMAT_CODE_128);
                                    break;
                                case "Code 39":
                                    barcodeFormatIntList.add(Barcode.FORMAT_CODE_39);
                                    break;
                                case "Code 93":
                                    barcodeFormatIntList.add(Barcode.FORMAT_CODE_93);
                                    break;
                                case "Codabar":
                                    barcodeFormatIntList.add(Barcode.FORMAT_CODABAR);
                                    break;
                                case "Data Matrix":
                                    barcodeFormatIntList.add(Barcode.FORMAT_DATA_MATRIX);
                                    break;
                                case "EAN-13":
                                    barcodeFormatIntList.add(Barcode.FORMAT_EAN_13);
                                    break;
                                case "EAN-8":
                                    barcodeFormatIntList.add(Barcode.FORMAT_EAN_8);
                                    break;
                                // "IFF" and "ITF" both select FORMAT_ITF, just as both
                                // capitalizations of "QR code" select FORMAT_QR_CODE.
                                case "IFF":
                                case "ITF":
                                    barcodeFormatIntList.add(Barcode.FORMAT_ITF);
                                    break;
                                case "QR code":
                                case "QR Code":
                                    barcodeFormatIntList.add(Barcode.FORMAT_QR_CODE);
                                    break;
                                case "UPC-A":
                                    barcodeFormatIntList.add(Barcode.FORMAT_UPC_A);
                                    break;
                                case "UPC-E":
                                    barcodeFormatIntList.add(Barcode.FORMAT_UPC_E);
                                    break;
                                case "PDF417":
                                    barcodeFormatIntList.add(Barcode.FORMAT_PDF417);
                                    break;
                                case "Aztec":
                                    barcodeFormatIntList.add(Barcode.FORMAT_AZTEC);
                                    break;
                            }
                        }

                        if (barcodeFormatIntList.size() > 0) {
                            int[] types = new int[barcodeFormatIntList.size()];
                            for (int i = 0; i < barcodeFormatIntList.size(); i++) {
                                types[i] = barcodeFormatIntList.get(i);
                            }

                            builder.setMoreFormats(types);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


            // From here each option is always set, falling back to a default when the key is
            // absent: vibrate and beep on, zoom support off, a green scan color, a red 14-size
            // hint, an empty background color, and a 30-column grid with a height of 300.
            builder.isShowVibrate(options.containsKey("isShowVibrate") ? options.getBoolean("isShowVibrate") : true);
            builder.isShowBeep(options.containsKey("isShowBeep") ? options.getBoolean("isShowBeep") : true);
            builder.setSupportZoom(options.containsKey("zoom") ? options.getBoolean("zoom") : false);
            builder.setScanColor(options.containsKey("scanColor") ? options.getString("scanColor") : "#00FF00");
            // This always sets a laser style and so replaces the Image style chosen earlier. The
            // next line re-applies Image, giving the precedence Image over Grid over Line.
            builder.setLaserStyle(options.containsKey("scanGrid") && options.getBoolean("scanGrid") ? MNScanConfig.LaserStyle.Grid : MNScanConfig.LaserStyle.Line);
            if (options.containsKey("scanImage") && options.getBoolean("scanImage"))
                builder.setLaserStyle(MNScanConfig.LaserStyle.Image);
            builder.setScanHintText(options.containsKey("hintText") ? options.getString("hintText") : "扫二维码/条形码");
            builder.setScanHintTextColor(options.containsKey("hintTextColor") ? options.getString("hintTextColor") : "#FF0000");
            builder.setScanHintTextSize(options.containsKey("hintTextSize") ? options.getInteger("hintTextSize") : 14);
            builder.setBgColor(options.containsKey("bgColor") ? options.getString("bgColor") : "");
            builder.setGridScanLineColumn(options.containsKey("gridScanLineColumn") ? options.getInteger("gridScanLineColumn") : 30);
            builder.setGridScanLineHeight(options.containsKey("gridScanLineHeight") ? options.getInteger("gridScanLineHeight") : 300);

        }
        mScanConfig = builder.builder();
        initViewS();
        initCamera();
        initPermission();
    }

    /**
     * 初始化视图
     */
    private void initViewS() {
        //获取扫描结果
        mResultPointView.setOnResultPointClickListener(new ScanResultPointView.OnResultPointClickListener() {
            // A tap on a marker returns that code's value as a single-item result.
            @Override
            public void onPointClick(String result) {
                finishSuccess(result);
            }

            // Cancelling the marker choice resumes analysis before the markers are cleared and
            // hidden, so scanning continues without a result being fired.
            @Override
            public void onCancle() {
                //恢复分析，清除标记
                cameraManager.setAnalyze(true);
                mResultPointView.removeAllPoints();
                mResultPointView.setVisibility(View.GONE);
            }
        });
        mViewfinderView.setScanConfig(mScanConfig);
        mResultPointView.setScanConfig(mScanConfig);
    }

    /**
     * 初始化相机
     */
    private void initCamera() {
        //初始化相机管理器
        cameraManager = CameraManager.getInstance(mContext, mPreviewView);
        // The configuration must be set before the analyser callback can rely on mScanConfig, for
        // example its isDirScanMulti flag.
        cameraManager.setScanConfig(mScanConfig);
        //相机自动分析的代理回调
        cameraManager.setOnCameraAnalyserCallback(new OnCameraAnalyserCallback() {
            @Override
            public void onSuccess(Bitmap bitmap, List<Barcode> barcodes) {

                // Results that arrive while scanning is closed are dropped before any marker is
                // drawn.
                if (!isScanOpen) return;
                //扫描成功，更新UI
                mResultPointView.setDatas(barcodes, bitmap);
                // The markers are shown for every hit. With exactly one code the result fires
                // immediately. With several codes it fires only when isDirScanMulti is set;
                // otherwise the markers stay visible until the user taps one or cancels.
                mResultPointView.setVisibility(View.VISIBLE);
                //判断返回条件
                if (barcodes.size() == 1) {
                    //单个码
                    finishSuccess(barcodes.get(0).getRawValue());
                } else if (mScanConfig.isDirScanMulti()) {
                    //如果是多个码直接返回
                    finishSuccess(barcodes);
                }
            }
        });
    }

    /**
     * 初始化权限
     */
    private void initPermission() {

        // Runtime permission checks exist only from API 23 onward. Below that the permission is
        // granted at install time, so the camera starts directly.
        final Activity activity = (Activity) mContext;
        //先判断当前系统
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断是否有相机权限
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                //打开相机
                startCamera();
            } else {
                //请求相机权限
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION_CAMERA);
                //弹出提示
                final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                // The tip text is read from the config now, and the popup is shown over the decor
                // view 500 ms after the request is issued. onRequestPermissionsResult dismisses it
                // once the user answers.
                final String message = mScanConfig.getPerTipMsg();
                final String title = mScanConfig.getPerTipTitle();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PermissionPopupManager.getInstance().showPopupWindow(activity, decorView, message, title);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            }
        } else {
            startCamera();
        }
    }

    /**
     * 开启相机
     */
    private void startCamera() {
        // The single entry point used by initPermission, openCamera and the permission grant path
        // to start the camera manager.
        cameraManager.startCamera();
    }

    /**
     * 返回结果，多个码
     *
     * @param barcodes
     */
    private void finishSuccess(List<Barcode> barcodes) {
        // Collects each code's raw value in ML Kit's order and reports it as a live camera result,
        // not an image result.
        ArrayList<String> results = new ArrayList<>();
        for (Barcode barcode : barcodes) {
            results.add(barcode.getRawValue());
        }
        finishSuccess(results,false);
    }

    /**
     * 返回结果，单个码
     *
     * @param result
     */
    private void finishSuccess(String result) {
        // Wraps a single value into a one-element list, so every path reaches the same event
        // format.
        ArrayList<String> results = new ArrayList<>();
        results.add(result);
        finishSuccess(results,false);
    }

    /**
     * 关闭，返回，回调
     */
    private void finishSuccess(ArrayList<String> results,boolean isImg) {

        // For a live scan, the pause timer is started, and analysis resumes when it fires. For an
        // album image, stopScanTimeSpace resumes analysis at once, because onActivityResult turned
        // it off. For results ["A", "B"], detail becomes {results: "[\"A\",\"B\"]", result: "A"};
        // note that "results" is a JSON string, not an array. The same event map goes to the
        // onScan component event and to the global baScanViewEvent. Any exception in these steps
        // is only logged.
        try {
            //播放声音和震动
            cameraManager.playBeepSoundAndVibrate();
            //清除标记
            mResultPointView.removeAllPoints();
            //隐藏控件
            mResultPointView.setVisibility(View.GONE);
            // 图片识别时恢复分析，相机扫码时开始扫描间隔
            if(isImg){
                stopScanTimeSpace();
            }else{
                startScanTimeSpace();
            }

            Map<String, Object> event = new HashMap<>();
            HashMap<String, Object> detail = new HashMap<>();
            detail.put("results",JSON.toJSONString(results));
            detail.put("result",results.get(0));
            event.put("detail", detail);
            fireEvent("onScan",event);

            mUniSDKInstance.fireGlobalEventCallback("baScanViewEvent", event);

            if (mScanConfig.isShowToast() && results != null && results.size() > 0) Toast.makeText(mContext, results.get(0), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Camera denial shows a toast and releases the camera through finishFailed. Camera grant
     * starts the camera. Storage grant retries getImageFromAlbum, which re-checks the permission
     * before opening the picker. Every request code, handled or not, is also passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_CAMERA:
                PermissionPopupManager.getInstance().dismissPopupWindow();
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(mContext, "初始化相机失败,相机权限被拒绝", Toast.LENGTH_SHORT).show();
                    finishFailed("初始化相机失败,相机权限被拒绝");
                } else {
                    startCamera();
                }
                break;
            case REQUEST_CODE_PERMISSION_STORAGE:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(mContext, "打开相册失败,读写权限被拒绝", Toast.LENGTH_SHORT).show();
                } else {
                    getImageFromAlbum();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * cameraManager is still null if load was never applied, and that exception is caught along
     * with any thrown by release.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        try {
            cameraManager.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message is not used; failure goes straight to finishFinal.
     */
    private void finishFailed(String errorMsg) {
        finishFinal();
    }

    /**
     * 结束扫码
     */
    private void finishFinal() {
        // Clears a static field shared through MNScanConfig before releasing the camera manager.
        MNScanConfig.mCustomViewBindCallback = null;

        cameraManager.release();

    }

    /**
     * 停止扫描间隔，恢复分析
     */
    public void stopScanTimeSpace() {
        // Runs both when the timer fires and directly after an album result. It resumes analysis,
        // then stops the timer only if one is still running.
        cameraManager.setAnalyze(true);
        if (timerHandler != null && timerHandler.isRunning) {
            timerHandler.onStop();
        }
    }

    /**
     * 开始扫描间隔
     */
    public void startScanTimeSpace() {
        // At most one pause timer runs at a time: a new result arriving during a pause does not
        // extend it. When the timer fires, its listener calls stopScanTimeSpace, which resumes
        // analysis.
        int timeSpace = mScanConfig.getScanTimeSpace();
        if (timerHandler != null && timerHandler.isRunning) {
            return;
        }
        timerHandler = new TimerHandler(mContext, timeSpace, new TimerHandler.TimerHandlerListener() {
            @Override
            public void onTimerRun() {
                stopScanTimeSpace();
            }
        }, false);
        timerHandler.onStart();
    }


    /**
     * 相册读取
     */
    public void getImageFromAlbum() {
        // When the permission is missing, checkStoragePermission has just issued a request, so
        // this returns without opening the picker. The grant branch of onRequestPermissionsResult
        // calls this method again.
        boolean hasPermission = checkStoragePermission();
        if (!hasPermission) {
            return;
        }
        ((Activity) mContext).startActivityForResult(new Intent().setAction(Intent.ACTION_PICK).setType("image/*"), REQUEST_CODE_PICK_IMAGE);

    }


    /**
     * 检测相册存储的读写权限
     *
     * @return
     */
    private boolean checkStoragePermission() {
        boolean hasPermissions = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only WRITE_EXTERNAL_STORAGE is checked, but both read and write are requested. The
            // method returns false whenever it has issued a request, and true on devices below API
            // 23.
            if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //请求读写权限
                ((Activity)mContext).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_STORAGE);
            } else {
                hasPermissions = true;
            }
        } else {
            hasPermissions = true;
        }
        return hasPermissions;
    }


    /**
     * 打开相册的结果回调
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with REQUEST_CODE_PICK_IMAGE is handled; other request codes are
        // left to super. A null intent or an undecodable image returns before analysis is turned
        // off, so live scanning is not affected.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            //选择图片成功
            Uri uri = data.getData();

            final Bitmap decodeAbleBitmap = ImageUtils.getBitmap(mContext, uri);
            if (decodeAbleBitmap == null) {
                Log.e("======", "decodeAbleBitmap == null");
                return;
            }
            //停止相机分析
            cameraManager.setAnalyze(false);
            // Analysis is turned off before decoding so that live results cannot interleave with
            // the image result. The image is built with rotation 0 and processed on a new thread
            // by the analyser's own barcode scanner, so the same format settings apply.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //识别图片中的码
                    InputImage image = InputImage.fromBitmap(decodeAbleBitmap, 0);
                    cameraManager.getBarcodeAnalyser().getBarcodeScanner().process(image)
                            .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                                @Override
                                public void onSuccess(final List<Barcode> barcodes) {
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.e("======", "barcodes.size():" + barcodes.size());

                                            // With no codes found, analysis resumes and a toast
                                            // explains the miss. Otherwise every raw value is
                                            // reported in order, and finishSuccess with isImg true
                                            // resumes analysis.
                                            if (barcodes.size() == 0) {
                                                //识别失败
                                                cameraManager.setAnalyze(true);
                                                Toast.makeText(mContext, "未找到二维码或者条形码",Toast.LENGTH_SHORT).show();
                                            } else {
                                                //识别成功

                                                ArrayList<String> results = new ArrayList<>();
                                                for (Barcode barcode : barcodes) {
                                                    String value = barcode.getRawValue();
                                                    Log.e("======", "value:" + value);

                                                    results.add(value);
                                                }
                                                //回调结果
                                                finishSuccess(results,true);

                                            }
                                        }
                                    });
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.e("======", "onFailure---:" + e.toString());
                                    // A recognition failure only logs and resumes analysis;
                                    // nothing is reported to JS.
                                    cameraManager.setAnalyze(true);
                                }
                            });
                }
            }).start();

        }
    }

    /**
     * Shorthand for a reply that carries no data payload.
     */
    private void onResult(UniJSCallback callback, boolean ok, String msg) {
        onResult(callback, ok, msg, null);
    }

    /**
     * A null callback is ignored. The reply is {ok, msg}, with "data" added only when one is
     * given. invokeAndKeepAlive keeps the JS callback registered after this reply, unlike the
     * plain invoke used by takePicture and takePhoto.
     */
    private void onResult(UniJSCallback callback, boolean ok, @NonNull String msg, @Nullable JSONObject data) {
        if (callback == null) {
            return;
        }
        JSONObject ret = new JSONObject();
        ret.put("ok", ok);
        ret.put("msg", msg);
        if (data != null) {
            ret.put("data", data);
        }
        callback.invokeAndKeepAlive(ret);
    }

}
