/*
 * Draws both DS screens, one instanced cube per pixel, with each cube's height read from a byte
 * texture. The emulator thread hands frames to submit() under the object's lock, and the GL thread
 * uploads them at its next onDrawFrame. setLayout supplies the ScreenLayout and the view height
 * that place the eye, and yaw may change at any time because it is read once per screen draw. Any
 * shader or GL error in onSurfaceCreated goes to onFailure, and every later frame is then skipped.
 * unprojectBottom inverts the shader's turn and projection so that touches on a turned bottom
 * screen land on DS pixels.
 */
package io.selrilio.starforce;

import android.opengl.GLES30;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.function.Consumer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the DS screens chosen as voxels (OpenGL ES 3): every pixel a column raised by the
 * per-pixel height that the core writes, the other screen flat where ScreenLayout puts it. The
 * scene is laid out in view pixels, seen from an eye in front of the screens' centre so that the
 * flat screen plane lands exactly where ScreenLayout puts it; yaw turns the 3D screens about that
 * centre.
 */
final class VoxelRenderer implements GLSurfaceView.Renderer {
    /** An ES 3 config with a depth buffer. */
    static final class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // Asks for 8-bit colour channels and a 16-bit depth buffer; the depth buffer is what
            // lets nearer columns hide farther ones. Only one config is requested, and the first
            // match is taken as it is.
            int[] spec = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, 0x40, // ES3_BIT_KHR
                    EGL10.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // The call can succeed yet match nothing, so count is checked as well; throwing here
            // means GLSurfaceView never receives a null config.
            if (!egl.eglChooseConfig(display, spec, configs, 1, count) || count[0] == 0)
                throw new IllegalArgumentException("No OpenGL ES 3 config with a depth buffer");
            return configs[0];
        }
    }

    /**
     * The shader hardcodes 256 and 192, so these must match the core's screen size.
     */
    private static final int W = NativeCore.SCREEN_W, H = NativeCore.SCREEN_H;
    /**
     * Instance i is pixel (i % 256, row0 + i / 256) of the stacked textures; for example, instance
     * 300 of the bottom screen (row0 192) is texel (44, 193). The cube's top sits at (1 + h) *
     * lift, so with lift 0 it collapses onto the plane. The turn is about the vertical line x =
     * eye.x, z = 0. Dividing by -z = eye.z - r.z sends a point with z 0 to NDC x = 2 r.x / view.x
     * - 1, which is its own view pixel. The near plane is eye.z / 8 and the far plane 4 * eye.z.
     */
    private static final String VERTEX = "#version 300 es\n"
            + "layout(location = 0) in vec3 corner;\n"
            + "uniform sampler2D colour, height;\n"
            + "uniform vec4 rect; uniform int row0; uniform float lift, turn;\n"
            + "uniform vec3 eye; uniform vec2 view;\n"
            + "out vec3 tint;\n"
            + "void main() {\n"
            + "  ivec2 p = ivec2(gl_InstanceID % 256, row0 + gl_InstanceID / 256);\n"
            + "  float h = texelFetch(height, p, 0).r * 255.0;\n"
            + "  vec3 w = vec3(rect.x + (float(p.x) + corner.x) * rect.z / 256.0,\n"
            + "      rect.y + (float(p.y - row0) + corner.y) * rect.w / 192.0, corner.z * (1.0 + h) * lift);\n"
            + "  float dx = w.x - eye.x, s = sin(turn), k = cos(turn), n = eye.z / 8.0, f = eye.z * 4.0;\n"
            + "  vec3 r = vec3(eye.x + dx * k + w.z * s, w.y, w.z * k - dx * s);\n"
            + "  float x = r.x - eye.x, y = eye.y - r.y, z = r.z - eye.z;\n"
            + "  gl_Position = vec4(2.0 * eye.z / view.x * x - (2.0 * eye.x / view.x - 1.0) * z,\n"
            + "      2.0 * eye.z / view.y * y, (z * (f + n) + 2.0 * f * n) / (n - f), -z);\n"
            // ARGB ints arrive as B, G, R, A bytes; the sides of a column are shaded darker, and a
            // flat screen (no lift) keeps the core's colours.
            + "  tint = texelFetch(colour, p, 0).bgr * (lift > 0.0 ? 0.55 + 0.45 * corner.z : 1.0);\n"
            + "}\n";
    private static final String FRAGMENT = "#version 300 es\n"
            + "precision mediump float;\n"
            + "in vec3 tint; out vec4 outColour;\n"
            + "void main() { outColour = vec4(tint, 1.0); }\n";

    /**
     * Degrees; written by other threads and read on the GL thread.
     */
    volatile float yaw;
    private final float lift, fov;
    private final int background;
    private final Consumer<String> onFailure;
    private final boolean top3D, bottom3D;
    /**
     * Both are written by setLayout and read on the GL thread, hence volatile.
     */
    private volatile ScreenLayout layout;
    private volatile int height;
    /**
     * Both screens are stacked in one array: top rows 0..191, then bottom rows 192..383, matching
     * the textures and the row0 that screen() passes.
     */
    private final int[] pixels = new int[W * H * 2];
    private final byte[] heights = new byte[W * H * 2];
    /**
     * Set by submit, cleared after upload; read and written only while holding this object's lock.
     */
    private boolean fresh;
    /**
     * W * H * 8 bytes hold W * H * 2 ARGB ints, one per pixel of both screens.
     */
    private final IntBuffer colourUpload = ByteBuffer.allocateDirect(W * H * 8)
            .order(ByteOrder.nativeOrder()).asIntBuffer();
    private final ByteBuffer heightUpload = ByteBuffer.allocateDirect(W * H * 2);
    /**
     * width comes from onSurfaceChanged and stays 0 until the surface has a size; onDrawFrame
     * skips until then.
     */
    private int program, width;
    private int eyeAt, viewAt, turnAt, rectAt, row0At, liftAt;
    private boolean failed;

    VoxelRenderer(VisualMod mod, Consumer<String> onFailure, boolean top3D, boolean bottom3D) {
        // Without a mod the renderer's own defaults apply.
        lift = mod != null ? mod.lift : 4f;
        fov = mod != null ? mod.fov : 45f;
        background = mod != null ? mod.background : 0;
        this.onFailure = onFailure;
        this.top3D = top3D;
        this.bottom3D = bottom3D;
    }

    /**
     * height is stored before layout, so a thread that reads the new layout also sees its height.
     */
    void setLayout(ScreenLayout layout, int height) {
        this.height = height;
        this.layout = layout;
    }

    /** One frame of both screens and their heights, from the emulator thread. */
    synchronized void submit(int[] pixels, byte[] heights) {
        // The caller's array must hold at least W * H * 2 ints. A null heights keeps the previous
        // heights, so columns stay as they were.
        System.arraycopy(pixels, 0, this.pixels, 0, this.pixels.length);
        if (heights != null) System.arraycopy(heights, 0, this.heights, 0, this.heights.length);
        fresh = true;
    }

    boolean bottomIn3D() {
        return bottom3D;
    }

    /** The eye: over the visible screens' horizontal centre, half the view up, at the distance
     *  where the field of view spans the view's height. */
    private float[] eye(ScreenLayout l) {
        // left and right span only the visible rectangles, so with one screen shown the eye sits
        // over that screen alone.
        int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE;
        for (int[] r : new int[][]{l.top, l.bottom}) {
            if (!ScreenLayout.visible(r)) continue;
            left = Math.min(left, r[0]);
            right = Math.max(right, r[2]);
        }
        // For example, with fov 45 and a view 400 high, the eye is 200 / tan(22.5°) ≈ 482.8 pixels
        // in front of the plane.
        return new float[]{(left + right) / 2f, height / 2f,
                (float) (height / 2.0 / Math.tan(Math.toRadians(fov) / 2))};
    }

    /**
     * The DS bottom-screen point under a view point when the bottom screen is drawn in 3D: the
     * ray from the eye through the point, turned back by yaw, meets the screen plane there.
     */
    int[] unprojectBottom(float x, float y) {
        ScreenLayout l = layout;
        if (l == null || !ScreenLayout.visible(l.bottom)) return null;
        float[] e = eye(l);
        // Instead of turning the screen, the eye and the point on the plane under (x, y) are
        // turned back by yaw; the shader's projection puts plane points at their own pixel, so
        // that point lies on the touch ray.
        double s = Math.sin(Math.toRadians(yaw)), k = Math.cos(Math.toRadians(yaw)), dx = x - e[0];
        double ex = e[0] - e[2] * s, ez = e[2] * k, px = e[0] + dx * k, pz = dx * s;
        // A ray running parallel to the plane or away from it never meets the screen.
        if (ez - pz <= 0) return null;
        // With yaw 30 and x at the eye's centre (dx 0), px is e[0], pz is 0 and t is 1, so the hit
        // is the view point itself.
        double t = ez / (ez - pz), hx = ex + t * (px - ex), hy = e[1] + t * (y - e[1]);
        int[] b = l.bottom;
        // Same edge rules and scaling as ScreenLayout.toTouch, applied to the hit point.
        if (hx < b[0] || hy < b[1] || hx >= b[2] || hy >= b[3]) return null;
        return new int[]{(int) ((hx - b[0]) * W / (b[2] - b[0])), (int) ((hy - b[1]) * H / (b[3] - b[1]))};
    }

    /**
     * Once set, failed stops every later onDrawFrame, so onFailure hears of a broken surface once.
     */
    private void fail(String reason) {
        failed = true;
        onFailure.accept(reason);
    }

    private int shader(int type, String source) {
        int id = GLES30.glCreateShader(type);
        GLES30.glShaderSource(id, source);
        GLES30.glCompileShader(id);
        int[] ok = new int[1];
        GLES30.glGetShaderiv(id, GLES30.GL_COMPILE_STATUS, ok, 0);
        // The info log becomes the exception's message and reaches onFailure through
        // onSurfaceCreated's catch.
        if (ok[0] == 0) throw new IllegalStateException(GLES30.glGetShaderInfoLog(id));
        return id;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        try {
            program = GLES30.glCreateProgram();
            GLES30.glAttachShader(program, shader(GLES30.GL_VERTEX_SHADER, VERTEX));
            GLES30.glAttachShader(program, shader(GLES30.GL_FRAGMENT_SHADER, FRAGMENT));
            GLES30.glLinkProgram(program);
            int[] ok = new int[1];
            GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, ok, 0);
            if (ok[0] == 0) throw new IllegalStateException(GLES30.glGetProgramInfoLog(program));
            // A unit cube, 12 triangles over its corners (bit 0 x, bit 1 y, bit 2 z).
            int[] order = {0, 1, 3, 0, 3, 2, 4, 6, 7, 4, 7, 5, 0, 4, 5, 0, 5, 1,
                    2, 3, 7, 2, 7, 6, 0, 2, 6, 0, 6, 4, 1, 5, 7, 1, 7, 3};
            // 36 vertices of 3 floats, at 12 bytes each.
            FloatBuffer cube = ByteBuffer.allocateDirect(order.length * 12)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            for (int c : order) cube.put(c & 1).put(c >> 1 & 1).put(c >> 2 & 1);
            cube.position(0);
            // The same ids array serves first the vertex buffer, then the two textures.
            int[] ids = new int[2];
            GLES30.glGenBuffers(1, ids, 0);
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, ids[0]);
            GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, order.length * 12, cube, GLES30.GL_STATIC_DRAW);
            // Attribute 0 is the shader's corner (layout location 0); this binding is made once
            // and stays for every draw.
            GLES30.glEnableVertexAttribArray(0);
            GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 0, 0);
            GLES30.glGenTextures(2, ids, 0);
            // Unit 0 holds the colours and unit 1 the heights; each texture stays bound to its
            // unit, and onDrawFrame relies on that for its uploads.
            texture(0, ids[0], GLES30.GL_RGBA8, GLES30.GL_RGBA);
            texture(1, ids[1], GLES30.GL_R8, GLES30.GL_RED);
            // The program is never switched, so later uniform calls need no rebinding.
            GLES30.glUseProgram(program);
            eyeAt = GLES30.glGetUniformLocation(program, "eye");
            viewAt = GLES30.glGetUniformLocation(program, "view");
            turnAt = GLES30.glGetUniformLocation(program, "turn");
            rectAt = GLES30.glGetUniformLocation(program, "rect");
            row0At = GLES30.glGetUniformLocation(program, "row0");
            liftAt = GLES30.glGetUniformLocation(program, "lift");
            GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "colour"), 0);
            GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "height"), 1);
            // Without depth testing, columns would overwrite one another in draw order.
            GLES30.glEnable(GLES30.GL_DEPTH_TEST);
            int error = GLES30.glGetError();
            if (error != GLES30.GL_NO_ERROR) throw new IllegalStateException("GL error " + error);
        } catch (RuntimeException e) {
            // String.valueOf keeps a null message from breaking the report.
            fail(String.valueOf(e.getMessage()));
        }
    }

    private void texture(int unit, int id, int internal, int format) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + unit);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id);
        // The default minification filter wants mipmaps, which these textures lack; without
        // NEAREST the texture is incomplete and texelFetch reads zeros.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
        // A null source only allocates W x 2H texels; onDrawFrame fills them with glTexSubImage2D.
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, internal, W, H * 2, 0, format,
                GLES30.GL_UNSIGNED_BYTE, null);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int w, int h) {
        // Only the width is taken here; the height used for the eye and view comes from setLayout.
        width = w;
        GLES30.glViewport(0, 0, w, h);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        ScreenLayout l = layout;
        // Nothing is drawn after a failure, before a layout, or before the surface has a size.
        if (failed || l == null || width == 0) return;
        // The lock keeps submit from overwriting the arrays while they are copied to the upload
        // buffers.
        synchronized (this) {
            if (fresh) {
                // put copies the whole array and leaves the position at the end, so it is reset
                // before GL reads from the buffer.
                colourUpload.put(pixels).position(0);
                heightUpload.put(heights).position(0);
                // Selecting the unit also selects the texture bound to it in onSurfaceCreated.
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
                GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, W, H * 2, GLES30.GL_RGBA,
                        GLES30.GL_UNSIGNED_BYTE, colourUpload);
                GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
                GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, W, H * 2, GLES30.GL_RED,
                        GLES30.GL_UNSIGNED_BYTE, heightUpload);
                fresh = false;
            }
        }
        // For example, background 0x070d1a clears to red 7/255, green 13/255 and blue 26/255.
        GLES30.glClearColor((background >> 16 & 255) / 255f, (background >> 8 & 255) / 255f,
                (background & 255) / 255f, 1f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
        float[] e = eye(l);
        GLES30.glUniform3f(eyeAt, e[0], e[1], e[2]);
        GLES30.glUniform2f(viewAt, width, height);
        // The top screen reads texture rows from 0, the bottom screen from row H.
        screen(l.top, 0, top3D);
        screen(l.bottom, H, bottom3D);
    }

    private void screen(int[] rect, int row0, boolean voxels) {
        if (!ScreenLayout.visible(rect)) return;
        // The rectangle goes in as origin plus size, in view pixels.
        GLES30.glUniform4f(rectAt, rect[0], rect[1],
                rect[2] - rect[0], rect[3] - rect[1]);
        GLES30.glUniform1i(row0At, row0);
        // Lift 0 flattens every cube to a quad in the plane and, in the shader, also skips the
        // side shading.
        GLES30.glUniform1f(liftAt, voxels ? lift : 0f);
        // Only the 3D screens turn; a flat one stays where ScreenLayout puts it, as toTouch reads it.
        GLES30.glUniform1f(turnAt, voxels ? (float) Math.toRadians(yaw) : 0f);
        // 36 cube vertices for each of W * H = 49152 instances, one per DS pixel.
        GLES30.glDrawArraysInstanced(GLES30.GL_TRIANGLES, 0, 36, W * H);
    }
}
