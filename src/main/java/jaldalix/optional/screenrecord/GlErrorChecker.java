package jaldalix.optional.screenrecord;

import android.opengl.EGL14;
import android.opengl.GLES10;
import android.opengl.GLES30;

import com.bytedance.ttgame.record.video.utils.UlienLog;

import java.nio.IntBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GL helpers for the current context: error checks, queries, and texture, framebuffer and program
 * creation. checkError throws, so callers turn a GL failure into their own error.
 */
public final class GlErrorChecker {
    private static final String TAG = "GlErrorChecker";
    private static final Pattern VERSION = Pattern.compile("(\\d+\\.\\d+)");

    private GlErrorChecker() {
    }

    public static void clearErrors(String tag) {
        int error;
        while ((error = GLES30.glGetError()) != GLES30.GL_NO_ERROR) {
            UlienLog.w(TAG, tag + ": discarded glError 0x" + Integer.toHexString(error));
        }
    }

    public static void checkError(String op) {
        int error = GLES30.glGetError();
        if (error != GLES30.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    public static void checkGlError(String op) {
        int error = GLES30.glGetError();
        if (error != GLES30.GL_NO_ERROR) {
            UlienLog.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /** The "major.minor" number in a GL_VERSION string, such as "3.2" in "OpenGL ES 3.2 V@415.0", or null. */
    public static String parseVersion(String version) {
        if (version == null) {
            return null;
        }
        Matcher matcher = VERSION.matcher(version);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The GL version of the current context as a number, or 0 when it is unknown. */
    public static float getGlVersion() {
        String version = parseVersion(GLES10.glGetString(GLES10.GL_VERSION));
        return version == null ? 0f : Float.parseFloat(version);
    }

    /** The client version of the current EGL context, or -1 when there is none. */
    public static int getEglClientVersion() {
        int[] value = {-1};
        EGL14.eglQueryContext(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentContext(),
                EGL14.EGL_CONTEXT_CLIENT_VERSION, value, 0);
        return value[0];
    }

    public static int getInteger(int name, IntBuffer buffer) {
        GLES30.glGetIntegerv(name, buffer);
        return buffer.get(0);
    }

    public static int checkFramebufferStatus(int target) {
        return GLES30.glCheckFramebufferStatus(target);
    }

    /** A new 2D texture with linear filtering and edge clamping, left unbound. */
    public static int generateTexture(IntBuffer buffer) {
        GLES30.glGenTextures(1, buffer);
        int texture = buffer.get(0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        return texture;
    }

    public static int createTexture() {
        return generateTexture(IntBuffer.allocate(1));
    }

    public static int generateFrameBuffer(IntBuffer buffer) {
        GLES30.glGenFramebuffers(1, buffer);
        return buffer.get(0);
    }

    /** A linked program of the two shaders, or 0 when either fails to compile or they fail to link. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES30.GL_VERTEX_SHADER, vertexSource);
        int fragment = vertex == 0 ? 0 : loadShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragment == 0) {
            GLES30.glDeleteShader(vertex);
            return 0;
        }
        int program = GLES30.glCreateProgram();
        GLES30.glAttachShader(program, vertex);
        GLES30.glAttachShader(program, fragment);
        GLES30.glLinkProgram(program);
        int[] status = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, status, 0);
        GLES30.glDeleteShader(vertex);
        GLES30.glDeleteShader(fragment);
        if (status[0] != GLES30.GL_TRUE) {
            UlienLog.e(TAG, "link program failed: " + GLES30.glGetProgramInfoLog(program));
            GLES30.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES30.glCreateShader(type);
        GLES30.glShaderSource(shader, source);
        GLES30.glCompileShader(shader);
        int[] status = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            UlienLog.e(TAG, "compile shader " + type + " failed: " + GLES30.glGetShaderInfoLog(shader));
            GLES30.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
