// Stand-in for the GPUImage 1.x renderer (jp.co.cyberagent.android.gpuimage.GPUImage). There is no GPU
// renderer here: the filter is kept but not applied, and getBitmapWithFilterApplied() returns the image
// unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
	private GPUImageFilter mFilter;
	private Bitmap mImage;

	public GPUImage(Context context) {
	}

	public void setFilter(GPUImageFilter filter) {
		mFilter = filter;
	}

	public void setImage(Bitmap bitmap) {
		mImage = bitmap;
	}

	public Bitmap getBitmapWithFilterApplied() {
		return mImage;
	}
}
