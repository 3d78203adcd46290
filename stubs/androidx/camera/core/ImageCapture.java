/* Stand-in for CameraX's ImageCapture (a device, not served): how a saved picture is reported. */
package androidx.camera.core;

public class ImageCapture {
    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static class OutputFileResults {
    }
}
