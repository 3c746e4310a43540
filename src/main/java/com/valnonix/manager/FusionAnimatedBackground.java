/*
 * Custom view that paints a diagonal gradient and up to five glowing wave strokes, redrawing
 * itself about 30 times a second while attached. onSizeChanged builds the gradient shader once per
 * new size, onAttachedToWindow resets the clock and starts the loop, and each onDraw turns elapsed
 * seconds into curve phases and schedules its own next frame unless the view is detached or
 * paused. The three curve builders all write into one shared Path that paintNeon strokes with one
 * shared Paint, so each builder must reset the path and have it painted before the next one
 * starts.
 */
package com.valnonix.manager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class FusionAnimatedBackground extends View {

    private static final int BLUE = 0xFF347FFF;
    private static final int CYAN = 0xFF00E5FF;
    private static final int PURPLE = 0xFF9845FF;

    /**
     * Integer division gives 33 ms, the target gap between frames.
     */
    private static final long FRAME_INTERVAL_MS = 1000L / 30L;

    /**
     * Shared by every paintNeon pass and reset at the start of each one, so no stroke settings
     * leak between curves.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private final Path path = new Path();
    private final float density;

    /**
     * -1 ensures the first real size always passes the unchanged-size check and gets a shader.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    private long startTime;
    /**
     * 0 draws only the gradient; 1 to 4 draw the cyan ribbon, one cyan crossing wave and the
     * purple arc; 5 or more add the purple crossing wave and the blue arc.
     */
    private int waveCount = 5;
    private boolean running;
    private boolean animationPaused;

    public FusionAnimatedBackground(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        initialize();
    }

    public FusionAnimatedBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        initialize();
    }

    private void initialize() {
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public void setWaveCount(int waveCount) {
        // Negative counts clamp to 0, which leaves only the background.
        this.waveCount = Math.max(0, waveCount);
        invalidate();
    }

    public void setAnimationPaused(boolean paused) {
        // A repeated call with the same value changes nothing and posts no frame.
        if (animationPaused == paused) return;
        animationPaused = paused;
        // While paused, onDraw stopped scheduling frames, so resuming has to kick the loop again;
        // this happens only if the view is still attached.
        if (!paused && running) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes and a size equal to the last one keep the existing shader rather than
        // allocating a new gradient.
        if (w <= 0 || h <= 0 || (w == lastWidth && h == lastHeight)) return;

        // The gradient runs from top-left to bottom-right; null positions spread the four colours
        // evenly along it.
        backgroundPaint.setShader(new LinearGradient(
                0,
                0,
                w,
                h,
                new int[]{0xFF06132E, 0xFF080B24, 0xFF110A32, 0xFF030714},
                null,
                Shader.TileMode.CLAMP
        ));
        lastWidth = w;
        lastHeight = h;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTime = SystemClock.uptimeMillis();
        running = true;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag makes the next onDraw skip scheduling, which ends the loop.
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) return;

        long now = SystemClock.uptimeMillis();
        // t is seconds since attach, the phase input for every sine term below.
        float t = (now - startTime) / 1000f;

        // The background fills the view first so the strokes sit on top of it.
        canvas.drawRect(0, 0, w, h, backgroundPaint);

        if (waveCount > 0) {
            drawRibbon(canvas, w, h, t,
                    0.00f, 0.35f, 0.18f, 0.13f, 0.22f, 0.32f,
                    CYAN, 3.2f);

            drawCrossingWave(canvas, w, h, t,
                    0.12f, 0.62f, 0.25f, 0.34f,
                    CYAN, 3.5f);

            if (waveCount >= 5) {
                drawCrossingWave(canvas, w, h, t,
                        0.70f, 0.18f, 0.28f, -0.27f,
                        PURPLE, 3.4f);
            }

            drawBottomArc(canvas, w, h, t,
                    1.02f, 0.48f, 0.24f, 0.23f,
                    PURPLE, 4.2f);

            if (waveCount >= 5) {
                drawBottomArc(canvas, w, h, t,
                        0.94f, 0.42f, 0.22f, -0.19f,
                        BLUE, 3.4f);
            }
        }

        // Frames are rescheduled from inside onDraw, so a missed draw or a cleared flag stops the
        // animation.
        if (running && !animationPaused) {
            long elapsed = SystemClock.uptimeMillis() - now;
            // The delay subtracts the time this frame took to draw, but never drops below 16 ms;
            // e.g. 20 ms of drawing gives max(16, 33 - 20) = 16, and 10 ms gives 23.
            postInvalidateDelayed(Math.max(16L, FRAME_INTERVAL_MS - Math.max(0L, elapsed)));
        }
    }

    private void drawRibbon(
            Canvas canvas,
            float w,
            float h,
            float t,
            float startHeight,
            float endHeight,
            float amplitude,
            float xFrequency,
            float bow,
            float timeFrequency,
            int color,
            float widthDp
    ) {
        path.reset();
        // Sample spacing is the larger of 6 dp and a ninetieth of the width; at width 1080 and
        // density 3 that is max(18, 12) = 18 px, about 61 points.
        float step = Math.max(6f * density, w / 90f);
        // Running to w + step and clamping x to w guarantees the last point lands exactly on the
        // right edge.
        for (float x = 0f; x <= w + step; x += step) {
            float p = Math.min(x, w) / w;
            // Heights are fractions of the view height: a straight line from startHeight to
            // endHeight, plus a bow peaking mid-width, plus a moving sine; for the first ribbon at
            // p = 0.5 that is 0.175 + 0.22 = 0.395, swinging by ±0.18.
            float base = startHeight + (endHeight - startHeight) * p;
            float y = base
                    + (float) Math.sin(p * Math.PI) * bow
                    + (float) Math.sin(p * Math.PI * 2.0 * xFrequency + t * timeFrequency) * amplitude;
            float py = y * h;
            // Only the first sample has x equal to 0, so the path starts there and every later
            // sample extends it.
            if (x == 0f) path.moveTo(x, py);
            else path.lineTo(Math.min(x, w), py);
        }
        paintNeon(canvas, color, widthDp);
    }

    private void drawCrossingWave(
            Canvas canvas,
            float w,
            float h,
            float t,
            float left,
            float right,
            float amplitude,
            float speed,
            int color,
            float widthDp
    ) {
        path.reset();
        float step = Math.max(6f * density, w / 90f);
        for (float x = 0f; x <= w + step; x += step) {
            float p = Math.min(x, w) / w;
            // Smoothstep eases the slide from left to right height; p = 0.25 gives 0.0625 × 2.5 =
            // 0.15625, and p = 0.5 gives 0.5.
            float smooth = p * p * (3f - 2f * p);
            float base = left + (right - left) * smooth;
            float y = base
                    + (float) Math.sin(p * Math.PI * 3.0 + t * speed) * amplitude
                    + (float) Math.sin(p * Math.PI * 1.5 - t * speed * 0.65f) * amplitude * 0.35f;
            float py = y * h;
            if (x == 0f) path.moveTo(x, py);
            else path.lineTo(Math.min(x, w), py);
        }
        paintNeon(canvas, color, widthDp);
    }

    private void drawBottomArc(
            Canvas canvas,
            float w,
            float h,
            float t,
            float edgeHeight,
            float centerHeight,
            float amplitude,
            float speed,
            int color,
            float widthDp
    ) {
        path.reset();
        float step = Math.max(6f * density, w / 90f);
        for (float x = 0f; x <= w + step; x += step) {
            float p = Math.min(x, w) / w;
            // curve is 0 at the centre and 1 at both edges; p = 0.25 gives 0.5^1.6 ≈ 0.33 of the
            // way from centre height to edge height.
            float curve = (float) Math.pow(Math.abs(p - 0.5f) * 2f, 1.6);
            // With edge heights above 1.0 the arc's ends start below the bottom of the view and
            // rise toward the centre.
            float base = (edgeHeight - centerHeight) * curve + centerHeight;
            float y = base + (float) Math.sin(p * Math.PI * 2.5 + t * speed) * amplitude;
            float py = y * h;
            if (x == 0f) path.moveTo(x, py);
            else path.lineTo(Math.min(x, w), py);
        }
        paintNeon(canvas, color, widthDp);
    }

    private void paintNeon(Canvas canvas, int color, float widthDp) {
        // Widths are given in dp and converted to pixels here.
        float strokeWidth = widthDp * density;

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        // Alpha follows setColor because setColor also sets alpha from the colour's own top byte,
        // which would undo an earlier setAlpha.
        paint.setAlpha(20);
        // Four passes go from wide and faint to narrow and strong, then a thin white core at 0.35×
        // width, to give the glow.
        paint.setStrokeWidth(strokeWidth * 8.0f);
        canvas.drawPath(path, paint);

        paint.setAlpha(65);
        paint.setStrokeWidth(strokeWidth * 4.0f);
        canvas.drawPath(path, paint);

        paint.setAlpha(190);
        paint.setStrokeWidth(strokeWidth * 1.5f);
        canvas.drawPath(path, paint);

        paint.setColor(Color.WHITE);
        paint.setAlpha(100);
        paint.setStrokeWidth(strokeWidth * 0.35f);
        canvas.drawPath(path, paint);
    }
}
