// Stand-in for GPUImage's GPUImage class; only its ScaleType is used.
package jp.co.cyberagent.android.gpuimage;

public class GPUImage {

    public enum ScaleType { FIT_INSIDE }
}
