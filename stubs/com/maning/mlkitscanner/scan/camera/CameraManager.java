/*
 * Stand-in for the scanner library's CameraManager (a device, not served). The camera sees the
 * picture file that the system property "scanner.camera" names, read again for each frame, so a new
 * value or a new file changes what it sees. While it runs, a frame comes every FRAME_MILLIS on the
 * main thread and shows in the preview; while analysis is on, each frame is scanned by the ML Kit
 * stand-in, and on codes analysis pauses and onSuccess runs.
 */
package com.maning.mlkitscanner.scan.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.view.PreviewView;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.common.InputImage;
import com.maning.mlkitscanner.scan.callback.OnCameraAnalyserCallback;
import com.maning.mlkitscanner.scan.model.MNScanConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraManager {
    public static final String CAMERA_PICTURE = "scanner.camera";
    private static final String TAG = "CameraManager";
    private static final int FRAME_MILLIS = 100;

    /** Hands camera frames to the barcode scanner. */
    public static class BarcodeAnalyser {
        private final BarcodeScanner mBarcodeScanner;

        BarcodeAnalyser(BarcodeScanner barcodeScanner) {
            mBarcodeScanner = barcodeScanner;
        }

        public BarcodeScanner getBarcodeScanner() {
            return mBarcodeScanner;
        }
    }

    private final Context mContext;
    private final PreviewView mPreviewView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mNextFrame = this::nextFrame;
    private MNScanConfig mScanConfig;
    private BarcodeAnalyser mBarcodeAnalyser;
    private OnCameraAnalyserCallback mOnCameraAnalyserCallback;
    /** What the camera sees now; null while it is stopped. */
    private Bitmap mFrame;
    private boolean mAnalyze = true;
    private boolean mLightOn;
    private float mZoom = 1;

    private CameraManager(Context context, PreviewView previewView) {
        mContext = context;
        mPreviewView = previewView;
    }

    public static CameraManager getInstance(Context context, PreviewView previewView) {
        return new CameraManager(context, previewView);
    }

    public void setScanConfig(MNScanConfig scanConfig) {
        mScanConfig = scanConfig;
        mBarcodeAnalyser = new BarcodeAnalyser(new BarcodeScanner(scanConfig.getFormats()));
    }

    public void setOnCameraAnalyserCallback(OnCameraAnalyserCallback onCameraAnalyserCallback) {
        mOnCameraAnalyserCallback = onCameraAnalyserCallback;
    }

    public BarcodeAnalyser getBarcodeAnalyser() {
        return mBarcodeAnalyser;
    }

    /** Throws, saying why, when the camera sees no picture. */
    public void startCamera() {
        mFrame = readFrame();
        mPreviewView.setImageBitmap(mFrame);
        mHandler.removeCallbacks(mNextFrame);
        mHandler.post(mNextFrame);
    }

    public void stopCamera() {
        mHandler.removeCallbacks(mNextFrame);
        mFrame = null;
        mPreviewView.setImageBitmap(null);
    }

    public void release() {
        stopCamera();
        mOnCameraAnalyserCallback = null;
    }

    public void setAnalyze(boolean analyze) {
        mAnalyze = analyze;
    }

    private Bitmap readFrame() {
        String path = System.getProperty(CAMERA_PICTURE);
        Bitmap frame = path != null && new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
        if (frame == null) {
            throw new IllegalStateException("the camera sees no picture: " + CAMERA_PICTURE + "=" + path);
        }
        return frame;
    }

    private void nextFrame() {
        try {
            mFrame = readFrame();
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage());
            stopCamera();
            return;
        }
        mPreviewView.setImageBitmap(mFrame);
        if (mAnalyze && mOnCameraAnalyserCallback != null) {
            Bitmap frame = mFrame;
            mBarcodeAnalyser.getBarcodeScanner().process(InputImage.fromBitmap(frame, 0)).addOnSuccessListener(barcodes -> {
                if (!barcodes.isEmpty() && mAnalyze && mOnCameraAnalyserCallback != null) {
                    mAnalyze = false;
                    mOnCameraAnalyserCallback.onSuccess(frame, barcodes);
                }
            });
        }
        mHandler.postDelayed(mNextFrame, FRAME_MILLIS);
    }

    public void playBeepSoundAndVibrate() {
        if (mScanConfig.isShowBeep()) {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        if (mScanConfig.isShowVibrate()) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    public void openLight() {
        mLightOn = true;
    }

    public void closeLight() {
        mLightOn = false;
    }

    public void zoomTo(float zoom) {
        mZoom = zoom;
    }

    /** Saves the whole current frame as JPEG at path. */
    public void takePicture(String path, ImageCapture.OnImageSavedCallback callback) {
        if (save(mFrame, path)) {
            callback.onImageSaved(new ImageCapture.OutputFileResults());
        } else {
            callback.onError(new ImageCaptureException("no picture taken to " + path + (mFrame == null ? ": the camera is closed" : ""), null));
        }
    }

    /** Saves the current frame at path, cut to what the preview shows unless isFull. */
    public boolean takePhoto(String path, boolean isFull, boolean useCameraZoom, float zoom) {
        return save(mFrame, path) && (isFull || cropToPreview(path, useCameraZoom, zoom));
    }

    /**
     * Cuts the picture at path to what the preview shows, the frame scaled to cover it and centred,
     * then to its central 1/zoom: the given zoom, or the camera's with useCameraZoom.
     */
    public boolean cropToPreview(String path, boolean useCameraZoom, float zoom) {
        Bitmap picture = BitmapFactory.decodeFile(path);
        if (picture == null) {
            return false;
        }
        float width = picture.getWidth();
        float height = picture.getHeight();
        int previewWidth = mPreviewView.getWidth();
        int previewHeight = mPreviewView.getHeight();
        if (previewWidth > 0 && previewHeight > 0) {
            float scale = Math.max(previewWidth / width, previewHeight / height);
            width = Math.min(width, previewWidth / scale);
            height = Math.min(height, previewHeight / scale);
        }
        float ratio = useCameraZoom ? mZoom : zoom;
        if (ratio > 1) {
            width /= ratio;
            height /= ratio;
        }
        int cropWidth = Math.max(1, Math.round(width));
        int cropHeight = Math.max(1, Math.round(height));
        return save(Bitmap.createBitmap(picture, (picture.getWidth() - cropWidth) / 2,
                (picture.getHeight() - cropHeight) / 2, cropWidth, cropHeight), path);
    }

    private boolean save(Bitmap picture, String path) {
        if (picture == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "can't write " + path, e);
            return false;
        }
    }
}
