// Stand-in for the afzkl color picker's ColorPanelView: a view filled with one color, framed by
// a thin border.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorPanelView extends View {

    private final Paint paint = new Paint();
    private int color = Color.BLACK;

    public ColorPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        // Unlike the library's panel, whose border color can be set, this stub's border color is
        // fixed.
        paint.setColor(0xff6e6e6e);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(color);
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
    }
}
