/*
 * Stand-in for CameraX's PreviewView (a device's preview, not served): shows the frames that the
 * camera stand-in hands it, scaled to fill the view with what overflows cut off.
 */
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PreviewView extends ImageView {
    public enum ScaleType { FILL_CENTER }

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FILL_CENTER);
    }

    public void setScaleType(ScaleType scaleType) {
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }
}
