// Stand-in for GPUImage's GPUImageFilterGroup: holds filters that would run one after another on
// the GPU.
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> mFilters = new ArrayList<GPUImageFilter>();

    public GPUImageFilterGroup() {
    }

    public void addFilter(GPUImageFilter aFilter) {
        mFilters.add(aFilter);
    }
}
