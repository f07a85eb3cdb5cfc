// Stand-in for the afzkl color picker's ColorPickerView: a saturation/value square in the current
// hue beside a hue bar; touching and dragging in either picks hue, saturation and value, and each
// change of color is reported to the OnColorChangedListener.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final float density = getResources().getDisplayMetrics().density;
    private final float hueWidth = 30 * density;
    private final float spacing = 10 * density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF satValRect = new RectF();
    private final RectF hueRect = new RectF();
    /**
     * The color starts as opaque red and changes only through touches; the library's view also
     * sets and returns a color through setColor and getColor, which this stub lacks.
     */
    private final float[] hsv = {0f, 1f, 1f};
    private boolean draggingHue;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (260 * density), widthMeasureSpec),
                resolveSize((int) (200 * density), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = w - getPaddingRight(), bottom = h - getPaddingBottom();
        hueRect.set(right - hueWidth, top, right, bottom);
        satValRect.set(left, top, hueRect.left - spacing, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF r = satValRect;
        paint.setStyle(Paint.Style.FILL);
        // the pure hue, whitened to the left (saturation 0) and darkened to the bottom (value 0)
        paint.setShader(null);
        paint.setColor(Color.HSVToColor(new float[] {hsv[0], 1f, 1f}));
        canvas.drawRect(r, paint);
        paint.setShader(new LinearGradient(r.left, 0, r.right, 0, Color.WHITE, 0x00ffffff, Shader.TileMode.CLAMP));
        canvas.drawRect(r, paint);
        paint.setShader(new LinearGradient(0, r.top, 0, r.bottom, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(r, paint);

        // hue 360 at the top down to 0 at the bottom
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++)
            hues[i] = Color.HSVToColor(new float[] {360f - i * 60f, 1f, 1f});
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        paint.setShader(null);

        // markers: a ring at the saturation/value, a bar at the hue
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(hsv[2] > 0.5f && hsv[1] < 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(r.left + hsv[1] * r.width(), r.top + (1f - hsv[2]) * r.height(), 6 * density, paint);
        float y = hueRect.top + (1f - hsv[0] / 360f) * hueRect.height();
        paint.setColor(Color.WHITE);
        canvas.drawRect(hueRect.left - density, y - 2 * density, hueRect.right + density, y + 2 * density, paint);
    }

    private static float fraction(float v, float from, float length) {
        return length <= 0 ? 0 : Math.max(0f, Math.min(1f, (v - from) / length));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
            draggingHue = event.getX() >= hueRect.left - spacing / 2;
        else if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)
            return super.onTouchEvent(event);

        int oldColor = Color.HSVToColor(hsv);
        if (draggingHue) {
            hsv[0] = 360f * (1f - fraction(event.getY(), hueRect.top, hueRect.height()));
        } else {
            hsv[1] = fraction(event.getX(), satValRect.left, satValRect.width());
            hsv[2] = 1f - fraction(event.getY(), satValRect.top, satValRect.height());
        }
        invalidate();
        // HSVToColor with three components always gives alpha 255, so every reported color is
        // opaque; the library's view can also show an alpha slider.
        int color = Color.HSVToColor(hsv);
        if (color != oldColor && listener != null)
            listener.onColorChanged(color);
        return true;
    }
}
