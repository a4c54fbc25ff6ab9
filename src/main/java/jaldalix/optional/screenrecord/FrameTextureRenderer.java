/*
 * Draws a texture onto a full-viewport quad with OpenGL ES 3.x, either for frames passed to
 * drawFrame or for a single bitmap when used as a GLSurfaceView renderer. The constructor builds
 * the quad buffers and the flip/rotation matrix, and it compiles the shader program if an EGL
 * context is current; otherwise onSurfaceCreated compiles it. Constructor flags pick flipping, a
 * linear-to-gamma fragment shader and, on GL 3.1 or newer, an empty-frame test that uses atomic
 * counters to count all-zero fragments per draw. Each drawFrame call sets up GL state once, then
 * updates the texture binding, quad shape and rotation from the frame before drawing, and feeds
 * the counter readings into hit tracking that reportEmptyFrameTest sends as a metric. All GL calls
 * must run on the thread that owns the context.
 */
package jaldalix.optional.screenrecord;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.GLES30;
import android.opengl.GLES31;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;

import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.gl.Frame;
import com.bytedance.ttgame.record.video.gl.FrameRenderingProgram;
import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FrameTextureRenderer implements GLSurfaceView.Renderer, FrameRenderingProgram {
    /**
     * Flag bits are ORed together.
     */
    public static final int FLAG_ENABLED = 1;
    /**
     * FLAG_EMPTY_FRAME_TEST only takes effect when the reported GL version is at least 3.1;
     * otherwise compileProgram uses the shaders without counters. FLAG_FLIP_X and FLAG_FLIP_Y
     * negate the matrix's x and y scale, and FLAG_GAMMA_CORRECTION picks a gamma-encoding fragment
     * shader.
     */
    public static final int FLAG_EMPTY_FRAME_TEST = 32;
    public static final int FLAG_FLIP_X = 4;
    public static final int FLAG_FLIP_Y = 8;
    public static final int FLAG_GAMMA_CORRECTION = 2;
    /**
     * Static hook consulted by the PatchProxy checks at the top of many methods; when a check
     * yields a non-null result, the method returns early (or returns that result) and skips its
     * own body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Clip-space quad in top-left, bottom-left, bottom-right, top-right order, three floats per
     * vertex; computeVertexPositions rewrites the same layout with smaller extents.
     */
    private static final float[] QUAD_POSITIONS = {-1.0f, 1.0f, 0.0f, -1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f};
    /**
     * Texture coordinates paired with QUAD_POSITIONS: the top-left vertex samples (0,0), so row 0
     * of the texture is drawn at the top of the quad.
     */
    private static final float[] QUAD_TEX_COORDS = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    /**
     * Two triangles, (0,1,2) and (0,2,3), covering the quad; uploaded once into an element buffer
     * as 12 bytes of unsigned shorts.
     */
    private static final short[] QUAD_INDICES = {0, 1, 2, 0, 2, 3};
    private static final String TAG = "TextureRenderingProgram";
    /**
     * Multiplies each vertex by the matrix uniform, which carries the flip and rotation, and
     * passes texture coordinates through unchanged.
     */
    private static final String VERTEX_SHADER_SOURCE = "#version 300 es\nin vec4 a_position;\nin vec2 a_texCoords;\nuniform mat4 matrix;\nout vec2 v_texCoords;\nvoid main() {\n   gl_Position = matrix * a_position;\n   v_texCoords = a_texCoords;\n}";
    private static final String FRAGMENT_SHADER_BASIC = "#version 300 es \nprecision mediump float;\nuniform sampler2D u_Texture;\nin vec2 v_texCoords;\nout vec4 FragColor;\nvoid main() { \n   FragColor = texture(u_Texture, v_texCoords);\n}";
    /**
     * Encodes each color channel piecewise: values at or below 0 become 0, tiny values are scaled
     * by 12.92, values below 1 use 1.055·v^0.4166667−0.055 (so 0.5 becomes about 0.735), and
     * values at 1 or above use v^0.45454545. Alpha is left as sampled.
     */
    private static final String FRAGMENT_SHADER_GAMMA = "#version 300 es \nprecision mediump float;\nuniform sampler2D u_Texture;\nin vec2 v_texCoords;\nout vec4 FragColor;\nvoid linearToGammaSpaceExact(inout float value);\nvoid main() { \n   FragColor = texture(u_Texture, v_texCoords);\n   linearToGammaSpaceExact(FragColor.r);\n   linearToGammaSpaceExact(FragColor.g);\n   linearToGammaSpaceExact(FragColor.b);\n}\nvoid linearToGammaSpaceExact(inout float value) {\n   if (value <= 0.0) {\n       value = 0.0;\n   } else if (value <= 0.0031308F) {\n       value = 12.92 * value;\n   } else if (value < 1.0) {\n       value = 1.055 * pow(value, 0.4166667) - 0.055;\n   } else {\n       value = pow(value, 0.45454545);\n   }\n}\n";
    /**
     * Vectorised variant that skips the linear segment: channels are clamped at 0, raised to
     * 0.416666667, scaled and offset, then clamped at 0 again, so an input of 0 gives max(−0.055,
     * 0) = 0.
     */
    private static final String FRAGMENT_SHADER_GAMMA_V2 = "#version 300 es \nprecision mediump float;\nuniform sampler2D u_Texture;\nin vec2 v_texCoords;\nout vec4 FragColor;\nvoid main() {\n   FragColor = texture(u_Texture, v_texCoords);\n   FragColor.rgb = max(FragColor.rgb, vec3(0, 0, 0));\n   FragColor.rgb = max(1.055 * pow(FragColor.rgb, vec3(0.416666667,0.416666667,0.416666667)) - vec3(0.055, 0.055, 0.055), vec3(0, 0, 0));\n}\n";
    /**
     * Same output as the basic shader, plus two atomic counters in binding 0: offset 0 counts
     * fragments whose final RGBA is exactly zero, and offset 4 counts every fragment shaded. A
     * fully transparent black frame therefore gives equal counts.
     */
    private static final String FRAGMENT_SHADER_BASIC_ATOMIC = "#version 310 es \nprecision mediump float;\nuniform sampler2D u_Texture;\nlayout (binding = 0, offset=0) uniform atomic_uint zero_counter;\nlayout (binding = 0, offset=4) uniform atomic_uint exec_counter;\nin vec2 v_texCoords;\nout vec4 FragColor;\nvoid main() { \n   FragColor = texture(u_Texture, v_texCoords);\n   if(all(equal(FragColor, vec4(0)))) {\n       atomicCounterIncrement(zero_counter);\n   }\n   atomicCounterIncrement(exec_counter);\n}";
    /**
     * Gamma shader with the same counters; the zero test runs after encoding, which keeps zero
     * channels at zero.
     */
    private static final String FRAGMENT_SHADER_GAMMA_ATOMIC = "#version 310 es \nprecision mediump float;\nuniform sampler2D u_Texture;\nlayout (binding = 0, offset=0) uniform atomic_uint zero_counter;\nlayout (binding = 0, offset=4) uniform atomic_uint exec_counter;\nin vec2 v_texCoords;\nout vec4 FragColor;\nvoid linearToGammaSpaceExact(inout float value);\nvoid main() { \n   FragColor = texture(u_Texture, v_texCoords);\n   linearToGammaSpaceExact(FragColor.r);\n   linearToGammaSpaceExact(FragColor.g);\n   linearToGammaSpaceExact(FragColor.b);\n   if(all(equal(FragColor, vec4(0)))) {\n       atomicCounterIncrement(zero_counter);\n   }\n   atomicCounterIncrement(exec_counter);\n}\nvoid linearToGammaSpaceExact(inout float value) {\n   if (value <= 0.0) {\n       value = 0.0;\n   } else if (value <= 0.0031308F) {\n       value = 12.92 * value;\n   } else if (value < 1.0) {\n       value = 1.055 * pow(value, 0.4166667) - 0.055;\n   } else {\n       value = pow(value, 0.45454545);\n   }\n}\n";
    /**
     * V2 gamma shader with the same counters; the zero test again runs on the encoded color.
     */
    private static final String FRAGMENT_SHADER_GAMMA_V2_ATOMIC = "#version 310 es \nprecision mediump float;\nuniform sampler2D u_Texture;\nlayout (binding = 0, offset=0) uniform atomic_uint zero_counter;\nlayout (binding = 0, offset=4) uniform atomic_uint exec_counter;\nin vec2 v_texCoords;\nout vec4 FragColor;\nvoid main() {\n   FragColor = texture(u_Texture, v_texCoords);\n   FragColor.rgb = max(FragColor.rgb, vec3(0, 0, 0));\n   FragColor.rgb = max(1.055 * pow(FragColor.rgb, vec3(0.416666667,0.416666667,0.416666667)) - vec3(0.055, 0.055, 0.055), vec3(0, 0, 0));\n   if(all(equal(FragColor, vec4(0)))) {\n       atomicCounterIncrement(zero_counter);\n   }\n   atomicCounterIncrement(exec_counter);\n}\n";
    /**
     * Static switches shared by every instance; when false, updateVertices or updateRotation
     * returns without touching the quad or the matrix.
     */
    private static boolean enablePositionUpdate = true;
    private static boolean enableRotationUpdate = true;
    /**
     * Column-major 4x4 matrix uploaded as the matrix uniform; rebuilt by updateRotationMatrix
     * whenever the rotation changes.
     */
    private float[] transformMatrix = new float[16];
    /**
     * Zero means no program has been linked; compileProgram only runs its body while this is zero,
     * and drawFrame skips drawing in that case.
     */
    private int programId = 0;
    /**
     * True only when the linked program is one of the atomic-counter variants; counter buffer work
     * in setupBuffers and drawFrame also requires API level 21.
     */
    private boolean useAtomicCounter = false;
    private int atomicCounterBufferId;
    /**
     * Guards setupBuffers so that GL state and the element buffer are created only on the first
     * drawn frame.
     */
    private boolean buffersInitialized = false;
    /**
     * Direct buffer handed to glVertexAttribPointer as client memory; computeVertexPositions
     * overwrites it in place, so GL reads the new quad on the next draw.
     */
    private FloatBuffer positionBuffer;
    private FloatBuffer texCoordBuffer;
    private ShortBuffer indexBuffer;
    private int indexBufferId;
    /**
     * Size of the last frame drawn; updateVertices compares each frame against it to decide
     * whether the quad needs resizing.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * Reference size whose aspect ratio the quad is fitted to when a frame's ratio differs; set by
     * the constructor, setInitSize and onDrawFrame.
     */
    private int initWidth;
    private int initHeight;
    private int initRotation;
    /**
     * Last value applied by updateRotation; it starts at 0, so a frame reporting 0 never triggers
     * a matrix rebuild.
     */
    private int lastRotation;
    /**
     * Two native-order ints used to write zeros into the 8-byte counter buffer before each draw.
     */
    private IntBuffer counterBuffer = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).asIntBuffer();
    /**
     * Consecutive-hit state for the empty-frame test: the count and start time reset when a frame
     * fails the zero-pixel ratio, while the flag, final count and duration only change on a hit
     * and are reported by reportEmptyFrameTest.
     */
    private long emptyFrameHitCount = 0;
    private long emptyFrameStartTimeMs = 0;
    private boolean emptyFrameHit = false;
    private long emptyFrameFinalHitCount = 0;
    private long emptyFrameHitDurationMs = 0;
    private String vertexShaderSource;
    private String fragmentShaderSource;
    private int flags;
    private int bitmapTextureId;
    private Bitmap bitmap;

    /**
     * Package-private; create is the public entry. Compiling needs a current EGL context on the
     * calling thread, so without one programId stays 0 until onSurfaceCreated calls
     * compileProgram.
     */
    FrameTextureRenderer(int flags, int width, int height, int rotation) {
        this.flags = flags;
        this.initWidth = width;
        this.initHeight = height;
        this.initRotation = rotation;
        this.positionBuffer = toFloatBuffer(QUAD_POSITIONS);
        this.texCoordBuffer = toFloatBuffer(QUAD_TEX_COORDS);
        // Indices go in their own direct buffer, two bytes per short, rewound so that glBufferData
        // reads from the start.
        ShortBuffer shortBuffer = ByteBuffer.allocateDirect(QUAD_INDICES.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        this.indexBuffer = shortBuffer;
        shortBuffer.put(QUAD_INDICES).position(0);
        // The initial matrix uses initRotation; later changes come from updateRotation.
        updateRotationMatrix(this.initRotation);
        if (EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT) {
            compileProgram();
        } else {
            UlienLog.d(TAG, "skips compile program, no egl context.");
        }
    }

    public static FrameTextureRenderer create(int flags, int width, int height, int rotation) {
        // A non-null proxy result replaces the renderer that would otherwise be constructed.
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{new Integer(flags), new Integer(width), new Integer(height), new Integer(rotation)}, null, changeQuickRedirect, true, "446da968bf8783030e8a2980b7a7395a");
        if (proxy != null) {
            return (FrameTextureRenderer) proxy.result;
        }
        return new FrameTextureRenderer(flags, width, height, rotation);
    }

    /**
     * Gamma off picks the basic shader, atomic or not; gamma on picks the V2 or the original gamma
     * shader according to SettingsManager.enableLinearSpaceFragmentShaderV2, in its atomic form
     * when atomic is true.
     */
    private String selectFragmentShader(boolean gamma, boolean atomic) {
        return gamma ? atomic ? SettingsManager.enableLinearSpaceFragmentShaderV2 ? FRAGMENT_SHADER_GAMMA_V2_ATOMIC : FRAGMENT_SHADER_GAMMA_ATOMIC : !SettingsManager.enableLinearSpaceFragmentShaderV2 ? FRAGMENT_SHADER_GAMMA : FRAGMENT_SHADER_GAMMA_V2 : atomic ? FRAGMENT_SHADER_BASIC_ATOMIC : FRAGMENT_SHADER_BASIC;
    }

    private void updateRotationMatrix(int degrees) {
        if (PatchProxy.proxy(new Object[]{new Integer(degrees)}, this, changeQuickRedirect, false, "5e27ca51ca0749fe59a86a0d1135d9ad") != null) {
            return;
        }
        // Flips are written into the identity before rotateM post-multiplies the rotation, so a
        // vertex is rotated first and mirrored second: with flipX and 90 degrees, (0,1) rotates to
        // (−1,0) and is then mirrored to (1,0).
        boolean flipX = (this.flags & FLAG_FLIP_X) == FLAG_FLIP_X;
        boolean flipY = (this.flags & FLAG_FLIP_Y) == FLAG_FLIP_Y;
        Matrix.setIdentityM(this.transformMatrix, 0);
        if (flipX) {
            this.transformMatrix[0] *= -1.0f;
        }
        if (flipY) {
            this.transformMatrix[5] *= -1.0f;
        }
        UlienLog.d(TAG, "rotate matrix: degrees = " + degrees);
        Matrix.rotateM(this.transformMatrix, 0, degrees, 0.0f, 0.0f, 1.0f);
    }

    private static FloatBuffer toFloatBuffer(float[] values) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{values}, null, changeQuickRedirect, true, "80534ba00306477c70257120143f9423");
        if (proxy != null) {
            return (FloatBuffer) proxy.result;
        }
        // Four bytes per float in native order, rewound to 0 so that GL and later puts start at
        // the first element.
        FloatBuffer floatBuffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        floatBuffer.put(values).position(0);
        return floatBuffer;
    }

    private void compileProgram() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "d1c1def36d0441806f63bd6676d36a52") != null) {
            return;
        }
        // Runs once per renderer: a second call, such as from onSurfaceCreated after the
        // constructor compiled, does nothing while programId is non-zero.
        if (this.programId == 0) {
            float glVersion = GlErrorChecker.getGlVersion();
            UlienLog.d(TAG, "OpenGL ES Version: " + glVersion);
            // Atomic counters need GLSL ES 3.10, so the counter shaders are used only when the
            // context reports 3.1 or newer and the empty-frame flag is set.
            this.useAtomicCounter = glVersion >= 3.1f && (this.flags & FLAG_EMPTY_FRAME_TEST) == FLAG_EMPTY_FRAME_TEST;
            MonitorLog sdkEvent = MonitorConstants.sdkEvent("createProgram");
            this.fragmentShaderSource = selectFragmentShader((this.flags & FLAG_GAMMA_CORRECTION) == FLAG_GAMMA_CORRECTION, this.useAtomicCounter);
            String vertexSource = VERTEX_SHADER_SOURCE;
            if (this.useAtomicCounter) {
                // Both stages of a GLSL ES program must declare the same version, so the vertex
                // shader is raised to 310 to link with the 310 fragment shader.
                vertexSource = vertexSource.replace("#version 300 es", "#version 310 es");
            }
            this.vertexShaderSource = vertexSource;
            this.programId = GlErrorChecker.createProgram(vertexSource, this.fragmentShaderSource);
            // A result of zero or less from the counter shaders triggers one retry with the plain
            // 300 es shaders and counters turned off; the retry's result is kept as it is.
            if (this.programId <= 0) {
                // Fall back to the shaders without atomic counters.
                this.useAtomicCounter = false;
                String fragmentSource = selectFragmentShader((this.flags & FLAG_GAMMA_CORRECTION) == FLAG_GAMMA_CORRECTION, false);
                this.fragmentShaderSource = fragmentSource;
                this.vertexShaderSource = VERTEX_SHADER_SOURCE;
                this.programId = GlErrorChecker.createProgram(VERTEX_SHADER_SOURCE, fragmentSource);
            }
            UlienLog.i(TAG, "thread: " + Thread.currentThread().getName() + ", create program: " + this.programId);
            if (this.programId != 0) {
                GLES30.glBindAttribLocation(this.programId, 0, "a_position");
                GLES30.glBindAttribLocation(this.programId, 1, "a_texCoords");
            }
            // Records whether a program exists, the GL version, the requested gamma and
            // empty-frame flags, and whether counters ended up in use.
            sdkEvent.put("result", this.programId != 0 ? MonitorConstants.RESULT_SUCCESS : MonitorConstants.RESULT_FAILED).put("gl_version", glVersion).put("gamma_flag", (this.flags & FLAG_GAMMA_CORRECTION) == FLAG_GAMMA_CORRECTION).put("eft_flag", (this.flags & FLAG_EMPTY_FRAME_TEST) == FLAG_EMPTY_FRAME_TEST).put("use_eft", this.useAtomicCounter).flush();
        }
    }

    @Override // com.bytedance.ttgame.record.video.gl.FrameRenderingProgram
    public void setInitSize(int width, int height) {
        // Only stores the reference size; it affects the next quad fit computed in
        // computeVertexPositions.
        this.initWidth = width;
        this.initHeight = height;
    }

    @Override // com.bytedance.ttgame.record.video.gl.FrameRenderingProgram
    public void setInitRotation(int rotation) {
        // Only stores the value; the matrix was built in the constructor and later rotation
        // changes arrive through updateRotation, so this call rebuilds nothing.
        this.initRotation = rotation;
    }

    /**
     * Returns null when the frame's aspect ratio is close to the current content's; otherwise fits the quad
     * to the initial aspect ratio.
     */
    private FloatBuffer computeVertexPositions(int width, int height) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{new Integer(width), new Integer(height)}, this, changeQuickRedirect, false, "656e5b3b283dc4821c0f8f73b956ef52");
        if (proxy != null) {
            return (FloatBuffer) proxy.result;
        }
        // Ratios within 10% of the current content ratio keep the current quad: content 1920x1080
        // (1.778) and a 1920x1088 frame (1.765) differ by about 0.7%, so null is returned and the
        // attribute pointer is left alone.
        float contentRatio = this.contentWidth * 1.0f / this.contentHeight;
        float frameRatio = width * 1.0f / height;
        if (Math.abs(contentRatio - frameRatio) / contentRatio <= 0.1f) {
            return null;
        }
        float initRatio = this.initWidth * 1.0f / this.initHeight;
        // A frame that matches the reference ratio within 10% (measured against the content ratio)
        // gets the full quad back.
        if (Math.abs(initRatio - frameRatio) / contentRatio <= 0.1f) {
            if (this.positionBuffer == null) {
                this.positionBuffer = toFloatBuffer(QUAD_POSITIONS);
            } else {
                this.positionBuffer.put(QUAD_POSITIONS).position(0);
            }
            return this.positionBuffer;
        }
        float halfWidth = 1.0f;
        float halfHeight;
        // Otherwise one axis spans the full −1..1 range and the other is scaled: with a 16:9
        // reference (1.778) and a 1080x1920 frame (0.5625), initRatio is larger, so x runs from
        // −0.28125 to 0.28125 and y from −1 to 1.
        if (initRatio > frameRatio) {
            halfWidth = frameRatio * 1.0f * 0.5f;
            halfHeight = 1.0f;
        } else {
            // With a 9:16 reference and a 1920x1080 frame (1.778), the y extent is 1/1.778·0.5 =
            // 0.28125 and x stays at ±1.
            halfHeight = 1.0f / frameRatio * 0.5f;
        }
        float[] positions = new float[12];
        positions[0] = -halfWidth;
        positions[1] = halfHeight;
        positions[2] = 0.0f;
        positions[3] = -halfWidth;
        positions[4] = -halfHeight;
        positions[5] = 0.0f;
        positions[6] = halfWidth;
        positions[7] = -halfHeight;
        positions[8] = 0.0f;
        positions[9] = halfWidth;
        positions[10] = halfHeight;
        positions[11] = 0.0f;
        // Writes into the buffer already bound as a_position, so no allocation happens after the
        // first one.
        if (this.positionBuffer == null) {
            this.positionBuffer = toFloatBuffer(positions);
        } else {
            this.positionBuffer.put(positions).position(0);
        }
        return this.positionBuffer;
    }

    private void setupBuffers(TextureFrame textureFrame) {
        // One-time GL setup on the first frame; later calls return immediately.
        if (PatchProxy.proxy(new Object[]{textureFrame}, this, changeQuickRedirect, false, "f6250412c2fb165cbf156cd0873b30fe") != null || this.buffersInitialized) {
            return;
        }
        this.buffersInitialized = true;
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // The program must be in use before the attribute pointers and matrix uniform are set;
        // this class calls glUseProgram nowhere else, so later uniform updates rely on it still
        // being current.
        GLES30.glUseProgram(this.programId);
        int positionLocation = GLES30.glGetAttribLocation(this.programId, "a_position");
        GLES30.glVertexAttribPointer(positionLocation, 3, GLES30.GL_FLOAT, false, 0, this.positionBuffer);
        GLES30.glEnableVertexAttribArray(positionLocation);
        int texCoordsLocation = GLES30.glGetAttribLocation(this.programId, "a_texCoords");
        GLES30.glVertexAttribPointer(texCoordsLocation, 2, GLES30.GL_FLOAT, false, 0, this.texCoordBuffer);
        GLES30.glEnableVertexAttribArray(texCoordsLocation);
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(this.programId, "matrix"), 1, false, this.transformMatrix, 0);
        int[] ids = new int[1];
        GLES30.glGenBuffers(1, ids, 0);
        int indexId = ids[0];
        this.indexBufferId = indexId;
        // The index buffer is created, filled with the six indices and unbound; drawFrame rebinds
        // it before each glDrawElements, which then reads indices from offset 0.
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexId);
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, QUAD_INDICES.length * 2, this.indexBuffer, GLES30.GL_STATIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);
        // The counter buffer holds two uints (8 bytes) and is attached to indexed binding 0,
        // matching layout (binding = 0) in the shaders; the API level check guards GLES31, which
        // needs level 21.
        if (Build.VERSION.SDK_INT >= 21 && this.useAtomicCounter) {
            GLES31.glGenBuffers(1, ids, 0);
            int counterId = ids[0];
            this.atomicCounterBufferId = counterId;
            GLES31.glBindBuffer(GLES31.GL_ATOMIC_COUNTER_BUFFER, counterId);
            GLES31.glBufferData(GLES31.GL_ATOMIC_COUNTER_BUFFER, 8, null, GLES31.GL_DYNAMIC_COPY);
            GLES31.glBindBufferBase(GLES31.GL_ATOMIC_COUNTER_BUFFER, 0, this.atomicCounterBufferId);
            GLES31.glBindBuffer(GLES31.GL_ATOMIC_COUNTER_BUFFER, 0);
        }
        // Seeding the content size from the first frame makes updateVertices skip that frame, so
        // the first frame is drawn on the full quad.
        this.contentWidth = textureFrame.width;
        this.contentHeight = textureFrame.height;
    }

    private void updateVertices(TextureFrame textureFrame) {
        // Skipped when position updates are disabled or the frame size equals the last content
        // size, so unchanged frames cost no GL calls.
        if (PatchProxy.proxy(new Object[]{textureFrame}, this, changeQuickRedirect, false, "e0e993673b6fb4e234aede6199a3134f") != null || !enablePositionUpdate || (textureFrame.width == this.contentWidth && textureFrame.height == this.contentHeight)) {
            return;
        }
        int width = textureFrame.width;
        int height = textureFrame.height;
        FloatBuffer positions = computeVertexPositions(width, height);
        // A null result means the ratio is close enough to keep the current quad; the content size
        // is still updated below, so the next comparison is made against this frame.
        if (positions != null) {
            int positionLocation = GLES30.glGetAttribLocation(this.programId, "a_position");
            GLES30.glVertexAttribPointer(positionLocation, 3, GLES30.GL_FLOAT, false, 0, positions);
            GLES30.glEnableVertexAttribArray(positionLocation);
            bindTexture(textureFrame);
        }
        this.contentWidth = width;
        this.contentHeight = height;
    }

    private void updateRotation(TextureFrame textureFrame) {
        if (PatchProxy.proxy(new Object[]{textureFrame}, this, changeQuickRedirect, false, "0ec99633521425b6421bd6cf685bb039") == null && enableRotationUpdate) {
            // The frame's textureTarget value is used as the rotation in degrees; the matrix
            // uniform is re-uploaded only when it changes, relying on the program made current in
            // setupBuffers.
            if (textureFrame.textureTarget != this.lastRotation) {
                int rotation = textureFrame.textureTarget;
                updateRotationMatrix(rotation);
                GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(this.programId, "matrix"), 1, false, this.transformMatrix, 0);
                this.lastRotation = rotation;
            }
        }
    }

    private void bindTexture(TextureFrame textureFrame) {
        if (PatchProxy.proxy(new Object[]{textureFrame}, this, changeQuickRedirect, false, "b445589cb157291630358a6a45d1bd42") != null) {
            return;
        }
        // Binds the frame texture to unit 0 and points the u_Texture sampler at unit 0.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureFrame.textureId);
        GLES30.glUniform1i(GLES30.glGetUniformLocation(this.programId, "u_Texture"), 0);
    }

    @Override // com.bytedance.ttgame.record.video.gl.FrameRenderingProgram
    public void drawFrame(Frame frame) {
        if (PatchProxy.proxy(new Object[]{frame}, this, changeQuickRedirect, false, "6699439095fccedf5dc36f0bebf0fe65") != null) {
            return;
        }
        // The argument is wrapped and type-checked first; anything that is not a TextureFrame
        // returns without drawing or logging.
        Frame wrappedFrame = (Frame) ZeusTransformUtils.wrapperContextForParams(frame, Frame.class, "jaldalix.plugin.screenrecord");
        if (!ZeusTransformUtils.instanceOf(wrappedFrame, TextureFrame.class)) {
            return;
        }
        if (this.programId != 0) {
            TextureFrame textureFrame = (TextureFrame) ZeusTransformUtils.preCheckCast(wrappedFrame, TextureFrame.class, "jaldalix.plugin.screenrecord");
            // Order matters: setupBuffers makes the program current and seeds the content size
            // before updateVertices and updateRotation compare against it, and the texture is
            // bound before the quad is drawn.
            setupBuffers(textureFrame);
            bindTexture(textureFrame);
            updateVertices(textureFrame);
            updateRotation(textureFrame);
            // Clearing can be turned off through SettingsManager.skipEncoderGlClear; when it is
            // skipped, the clear color set in setupBuffers is not applied before drawing.
            if (!SettingsManager.skipEncoderGlClear) {
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            }
            if (Build.VERSION.SDK_INT >= 21 && this.useAtomicCounter) {
                // Reset the zero/exec counters before drawing.
                GLES31.glBindBuffer(GLES31.GL_ATOMIC_COUNTER_BUFFER, this.atomicCounterBufferId);
                // Writing two zeros before each draw makes the counts per frame rather than
                // cumulative.
                this.counterBuffer.put(0).put(0).position(0);
                GLES31.glBufferSubData(GLES31.GL_ATOMIC_COUNTER_BUFFER, 0, 8, this.counterBuffer);
            }
            GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId);
            // Draws six indices from the bound element buffer, starting at byte offset 0.
            GLES30.glDrawElements(GLES30.GL_TRIANGLES, QUAD_INDICES.length, GLES30.GL_UNSIGNED_SHORT, 0);
            if (Build.VERSION.SDK_INT >= 21 && this.useAtomicCounter) {
                GLES31.glBindBuffer(GLES31.GL_ATOMIC_COUNTER_BUFFER, this.atomicCounterBufferId);
                // Mapping for read after the draw gives that draw's counts: int 0 is the
                // zero-fragment count and int 1 is the total fragment count, matching shader
                // offsets 0 and 4. The buffer is unmapped before the values are checked.
                ByteBuffer byteBuffer = (ByteBuffer) ZeusTransformUtils.preCheckCast(GLES31.glMapBufferRange(GLES31.GL_ATOMIC_COUNTER_BUFFER, 0, 8, GLES31.GL_MAP_READ_BIT), ByteBuffer.class, "jaldalix.plugin.screenrecord");
                IntBuffer counters = byteBuffer.order(ByteOrder.nativeOrder()).asIntBuffer();
                int zeroCount = counters.get(0);
                int execCount = counters.get(1);
                GLES31.glUnmapBuffer(GLES31.GL_ATOMIC_COUNTER_BUFFER);
                checkEmptyFrame(zeroCount, execCount);
            }
            return;
        }
        // Reached only when programId is 0; each such call logs a warning.
        UlienLog.w(TAG, "not create program object.");
    }

    @Override // com.bytedance.ttgame.record.video.gl.FrameRenderingProgram
    public boolean checkProgram() {
        // True once compileProgram has produced a non-zero program id.
        return this.programId != 0;
    }

    /**
     * Counts consecutive empty frames and marks the test as hit once the count or duration limit is reached.
     */
    private boolean checkEmptyFrame(int zeroCount, int execCount) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{new Integer(zeroCount), new Integer(execCount)}, this, changeQuickRedirect, false, "edc6d41a606811970dfcd77c5bb130f4");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        // Any frame below the zero-pixel ratio ends the streak: the count and start time go back
        // to 0, while an earlier hit stays recorded.
        if (!isZeroPixelRatioMet(zeroCount, execCount)) {
            this.emptyFrameHitCount = 0L;
            this.emptyFrameStartTimeMs = 0L;
            return false;
        }
        UlienLog.w(TAG, "check empty frame, hit!!!");
        this.emptyFrameHitCount++;
        // Milliseconds from the monotonic nanoTime clock; a start time of 0 or less means no
        // streak is open.
        long nowMs = System.nanoTime() / 1000000;
        if (this.emptyFrameStartTimeMs <= 0) {
            this.emptyFrameStartTimeMs = nowMs;
        }
        // A hit occurs when either limit is reached: with emptyFrameTestHitCount at 3, the third
        // consecutive empty frame hits even if little time has passed. Once set, emptyFrameHit is
        // never cleared, and the final count and duration reflect the latest hit.
        boolean hit = this.emptyFrameHitCount >= SettingsManager.emptyFrameTestHitCount || nowMs - this.emptyFrameStartTimeMs >= SettingsManager.emptyFrameTestHitDurationMs;
        if (hit) {
            this.emptyFrameHit = true;
            this.emptyFrameFinalHitCount = this.emptyFrameHitCount;
            this.emptyFrameHitDurationMs = nowMs - this.emptyFrameStartTimeMs;
        }
        return hit;
    }

    @Override // com.bytedance.ttgame.record.video.gl.FrameRenderingProgram
    public void reportEmptyFrameTest() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "feade308938c5a74a57afe079c3b3b55") != null) {
            return;
        }
        // Sends the empty-frame outcome: whether counters were used, whether a hit occurred, and
        // the count and duration captured at the last hit (0 if there was none).
        MonitorConstants.metricEvent("ulien_empty_frame_test").putCategory("use_eft", this.useAtomicCounter).putCategory("result", this.emptyFrameHit).putMetric("hit_count", this.emptyFrameFinalHitCount).putMetric("hit_duration", this.emptyFrameHitDurationMs).flush();
    }

    private boolean isZeroPixelRatioMet(int zeroCount, int execCount) {
        // The scale is clamped to 0..1: with 1000 fragments shaded and a scale of 0.9, at least
        // 900 must be zero. A scale of 0 makes every frame count as empty, and zero counts on both
        // sides also pass, since 0 ≥ 0.
        float scale = SettingsManager.emptyFrameTestZeroPixelScale;
        if (scale > 1.0f) {
            scale = 1.0f;
        } else if (scale < 0.0f) {
            scale = 0.0f;
        }
        return zeroCount >= execCount * scale;
    }

    @Override // android.opengl.GLSurfaceView.Renderer
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (PatchProxy.proxy(new Object[]{gl, config}, this, changeQuickRedirect, false, "78747de38799d70bb9002b99e77ffbfc") != null) {
            return;
        }
        GL10 wrappedGl = (GL10) ZeusTransformUtils.wrapperContextForParams(gl, GL10.class, "jaldalix.plugin.screenrecord");
        // Compiling here covers the case where no context was current at construction; if the
        // constructor already compiled, compileProgram does nothing. The bitmap is uploaded only
        // if setBitmap was called before the surface was created.
        compileProgram();
        uploadBitmap(this.bitmap);
    }

    @Override // android.opengl.GLSurfaceView.Renderer
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (PatchProxy.proxy(new Object[]{gl, new Integer(width), new Integer(height)}, this, changeQuickRedirect, false, "fa5ccb60811534e1201ed71855807581") != null) {
            return;
        }
        GL10 wrappedGl = (GL10) ZeusTransformUtils.wrapperContextForParams(gl, GL10.class, "jaldalix.plugin.screenrecord");
        // The viewport follows the surface size; the quad's clip-space extents are then mapped
        // onto it.
        GLES30.glViewport(0, 0, width, height);
        Log.d(TAG, "onSurfaceChanged, width=" + width + ", height=" + height);
    }

    @Override // android.opengl.GLSurfaceView.Renderer
    public void onDrawFrame(GL10 gl) {
        if (PatchProxy.proxy(new Object[]{gl}, this, changeQuickRedirect, false, "1034c8b368a56094a842748efc796c66") != null) {
            return;
        }
        GL10 wrappedGl = (GL10) ZeusTransformUtils.wrapperContextForParams(gl, GL10.class, "jaldalix.plugin.screenrecord");
        // Nothing is drawn until uploadBitmap has created a texture; the reference size is set to
        // the bitmap's own size first, so the quad fits the bitmap's ratio.
        if (this.bitmapTextureId != 0) {
            setInitSize(this.bitmap.getWidth(), this.bitmap.getHeight());
            drawFrame(TextureFrame.obtain(this.bitmapTextureId, this.bitmap.getWidth(), this.bitmap.getHeight(), 0, 0L));
        }
    }

    private void uploadBitmap(Bitmap bitmap) {
        if (PatchProxy.proxy(new Object[]{bitmap}, this, changeQuickRedirect, false, "8feeabd86ca0e613707e4d3bcbb9bb39") != null) {
            return;
        }
        // Null or recycled bitmaps are skipped and leave bitmapTextureId unchanged; the texture is
        // unbound after level 0 is uploaded, so later binds start from no texture.
        if (bitmap != null && !bitmap.isRecycled()) {
            int textureId = GlErrorChecker.generateTexture(IntBuffer.allocate(1));
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
            this.bitmapTextureId = textureId;
        }
    }

    public void setBitmap(Bitmap bitmap) {
        // Only stores the bitmap; setting it later does not upload it until onSurfaceCreated runs
        // again.
        this.bitmap = bitmap;
    }
}
