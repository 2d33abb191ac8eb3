package com.zallavio.wiap2.controls.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * The picture of the dragged view that follows the finger inside the DragLayer.
 */
public class DragView extends ImageView {

    public DragView(Context context, Bitmap bitmap) {
        super(context);
        setImageBitmap(bitmap);
    }

}
