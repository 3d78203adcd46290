/* Stand-in for CameraX's ImageCaptureException (a device, not served): a picture that was not saved. */
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
