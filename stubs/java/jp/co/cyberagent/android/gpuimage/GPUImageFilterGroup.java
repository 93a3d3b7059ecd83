// Stand-in for GPUImage's GPUImageFilterGroup, whose filters would run one after another on the
// GPU. There is no GPU on the host, so no filter is run or kept.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilterGroup extends GPUImageFilter {

    public void addFilter(GPUImageFilter aFilter) {
    }
}
