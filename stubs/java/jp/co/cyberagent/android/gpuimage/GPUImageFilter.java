// Stand-in for GPUImage's GPUImageFilter (jp.co.cyberagent.android.gpuimage 1.x API). There is no
// GPU on the host: a filter's shaders are never compiled, so it stays uninitialized.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    // Called once the program exists; without a GPU that never happens.
    public void onInit() {
    }

    public void onInitialized() {
    }

    public int getProgram() {
        return 0;
    }

    public boolean isInitialized() {
        return false;
    }

    // Sets a uniform of the program; there is no program to set it on.
    protected void setFloat(int location, float floatValue) {
    }
}
