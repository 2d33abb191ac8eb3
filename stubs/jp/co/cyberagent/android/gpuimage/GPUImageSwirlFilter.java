// Stand-in for GPUImage 1.x's GPUImageSwirlFilter (a swirl of the given radius and angle around a centre).
// The stand-in renderer applies no filter (see GPUImage), so the values are not used.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageSwirlFilter extends GPUImageFilter {

	public GPUImageSwirlFilter(float radius, float angle, PointF center) {
	}
}
