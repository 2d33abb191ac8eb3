/*
 * Lets a view take a DragController, allow or refuse drags, and learn drop results.
 */
package com.zallavio.wiap2.controls.drag;

import android.view.View;

public interface DragSource {

    void setDragController(DragController dragger);

    void onDropCompleted (View target, boolean success);

    boolean allowDrag();

}
