/*
 * Stand-in for ML Kit's BarcodeScanner (not served): finds every code of its formats in a picture,
 * decoded from the picture's pixels by ZXing.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    /** ZXing's format for each bit of ML Kit's format values, lowest bit first. */
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    private final Map<DecodeHintType, Object> mHints = new EnumMap<>(DecodeHintType.class);

    /**
     * Each value counts only by its lowest set bit, so a value that combines formats names just
     * one, unlike ML Kit's options, which take combined values.
     */
    public BarcodeScanner(int... formats) {
        List<BarcodeFormat> possible = new ArrayList<>();
        for (int format : formats) {
            possible.add(FORMATS[Integer.numberOfTrailingZeros(format)]);
        }
        mHints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    public Task<List<Barcode>> process(InputImage image) {
        List<Barcode> barcodes = new ArrayList<>();
        try {
            // Decoding happens here on the caller's thread before the task is returned, whereas ML
            // Kit decodes in the background.
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(read(image.getBitmap()), mHints)) {
                barcodes.add(new Barcode(result.getText()));
            }
        } catch (NotFoundException e) {
            // no code in the picture
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
        return new Task<>(barcodes, null);
    }

    private static BinaryBitmap read(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }
}
