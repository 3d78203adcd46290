/*
 * Stand-in for the scanner library's MNScanManager (not served): opens the full-screen scanner, a
 * camera preview run by CameraManager, which ends at the first decode (0, with the codes), on back
 * (2) or when the camera can't start (1, with why) and tells the MNScanCallback.
 */
package com.maning.mlkitscanner.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.camera.view.PreviewView;

import com.google.mlkit.vision.barcode.Barcode;
import com.maning.mlkitscanner.scan.callback.act.MNScanCallback;
import com.maning.mlkitscanner.scan.camera.CameraManager;
import com.maning.mlkitscanner.scan.model.MNScanConfig;

import java.util.ArrayList;

public class MNScanManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_CANCLE = 2;
    private static final int REQUEST_CODE_SCAN = 10086;
    private static MNScanConfig sScanConfig;
    private static MNScanCallback sScanCallback;

    public static void startScan(Activity activity, MNScanConfig scanConfig, MNScanCallback scanCallback) {
        sScanConfig = scanConfig;
        sScanCallback = scanCallback;
        activity.startActivityForResult(new Intent(activity, ScanActivity.class), REQUEST_CODE_SCAN);
    }

    public static class ScanActivity extends Activity {
        private CameraManager mCameraManager;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreviewView previewView = new PreviewView(this);
            setContentView(previewView);
            mCameraManager = CameraManager.getInstance(this, previewView);
            mCameraManager.setScanConfig(sScanConfig);
            mCameraManager.setOnCameraAnalyserCallback((bitmap, barcodes) -> {
                mCameraManager.playBeepSoundAndVibrate();
                ArrayList<String> results = new ArrayList<>();
                for (Barcode barcode : barcodes) {
                    results.add(barcode.getRawValue());
                }
                finish(RESULT_SUCCESS, new Intent().putStringArrayListExtra("INTENT_KEY_RESULT_SUCCESS", results)
                        .putExtra("INTENT_KEY_IS_IMG", false));
            });
            try {
                mCameraManager.startCamera();
            } catch (IllegalStateException e) {
                finish(RESULT_FAIL, new Intent().putExtra("INTENT_KEY_RESULT_ERROR", e.getMessage()));
            }
        }

        @Override
        public void onBackPressed() {
            finish(RESULT_CANCLE, new Intent());
        }

        @Override
        protected void onDestroy() {
            mCameraManager.release();
            super.onDestroy();
        }

        private void finish(int resultCode, Intent data) {
            setResult(resultCode, data);
            finish();
            sScanCallback.onActivityResult(resultCode, data);
        }
    }
}
