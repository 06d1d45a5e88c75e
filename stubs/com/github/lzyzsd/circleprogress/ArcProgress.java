/*
 * Stand-in for the CircleProgress library's ArcProgress view (com.github.lzyzsd:circleprogress is not
 * served by any registry reachable here). Only the members this app calls: an open arc that fills
 * with progress / max, the progress number in the middle and a text under the arc.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgress extends View {
    private static final float ARC_ANGLE = 288f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private int progress = 0;
    private String bottomText = "";

    /**
     * Only passes attrs to View here. The library's ArcProgress reads its XML attributes, such as
     * colours, stroke width and texts, from attrs; this stub uses fixed colours and sizes taken
     * from the view's dimensions.
     */
    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText == null ? "" : bottomText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float stroke = size / 10f;
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        bounds.set(left, top, left + size - stroke, top + size - stroke);
        float start = 270f - ARC_ANGLE / 2f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.rgb(0x6E, 0x6E, 0x6E));
        canvas.drawArc(bounds, start, ARC_ANGLE, false, paint);
        paint.setColor(Color.rgb(0xFA, 0xD1, 0x00));
        canvas.drawArc(bounds, start, ARC_ANGLE * progress / max, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 3.5f);
        canvas.drawText(String.valueOf(progress), bounds.centerX(), bounds.centerY() + paint.getTextSize() / 3f, paint);
        paint.setTextSize(size / 7f);
        canvas.drawText(bottomText, bounds.centerX(), bounds.bottom - stroke / 2f, paint);
    }
}
