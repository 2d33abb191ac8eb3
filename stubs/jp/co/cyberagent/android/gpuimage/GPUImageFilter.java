// Stand-in for GPUImage 1.x's GPUImageFilter, the base of its filters. The stand-in renderer applies no
// filter (see GPUImage).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
}
