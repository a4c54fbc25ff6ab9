/*
 * Render target that creates its surface at the given size right after the base class receives the
 * EGL core.
 */
package jaldalix.optional.screenrecord;

public class ResizableSurfaceCapture extends SizedRenderBase {

    public ResizableSurfaceCapture(EglCore eglCore, int width, int height) {
        super(eglCore);
        createSurface(width,height);
    }
}
