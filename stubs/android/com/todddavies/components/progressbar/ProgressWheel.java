/*
 * Stand-in for the ProgressWheel widget (not served by any registry): a spinning arc around a
 * centre bitmap, shown while it spins.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private Bitmap centerBitmap;
    private boolean spinning;
    private int angle;

    public ProgressWheel(Context context, AttributeSet attrs) {
        // Unlike the library, which reads its bar colour and width from attrs, this stub ignores
        // them and always draws a fixed 8-pixel arc in one colour.
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8f);
        arcPaint.setColor(0xFF0084FF);
        setVisibility(GONE);
    }

    public void setCenterBitmap(Bitmap bitmap) {
        centerBitmap = bitmap;
        invalidate();
    }

    public void spin() {
        spinning = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(4, 4, getWidth() - 4, getHeight() - 4);
        canvas.drawArc(bounds, angle, 90, false, arcPaint);
        if (centerBitmap != null) {
            canvas.drawBitmap(centerBitmap, (getWidth() - centerBitmap.getWidth()) / 2f,
                    (getHeight() - centerBitmap.getHeight()) / 2f, null);
        }
        if (spinning) {
            angle = (angle + 10) % 360;
            postInvalidateDelayed(16);
        }
    }
}
