/*
 * Draws a translucent black layer over the whole layout with a circular hole centred on the child
 * tagged "torch". The layout's children are drawn after onDraw, so they appear above the dimming.
 */
package tek.games.net.jigsawpuzzle.ui.components.torchLayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * One tutorial step: dims the screen except a round light around its child tagged "torch", and
 * holds the step's text in its child tagged "info".
 */
public class TorchLayout extends RelativeLayout {
    private final Paint dimPaint = new Paint();
    private final Path shade = new Path();
    private final Rect torchRect = new Rect();

    public TorchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(Color.argb(140, 0, 0, 0));
        // ViewGroups skip onDraw by default; without this the shade would never appear.
        setWillNotDraw(false);
    }

    public View getInfoView() {
        // Returns null when no child carries the tag.
        return findViewWithTag("info");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        shade.reset();
        // Even-odd filling makes the circle inside the full rectangle a hole, which is the lit
        // area.
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        View torch = findViewWithTag("torch");
        if (torch != null && torch.getVisibility() == VISIBLE) {
            torch.getDrawingRect(torchRect);
            offsetDescendantRectToMyCoords(torch, torchRect);
            // The radius is the torch's larger full dimension, not half of it, so the light
            // reaches well past the view. A 100x60 torch gets a radius of 100.
            shade.addCircle(torchRect.exactCenterX(), torchRect.exactCenterY(), Math.max(torchRect.width(), torchRect.height()), Path.Direction.CW);
        }
        canvas.drawPath(shade, dimPaint);
        super.onDraw(canvas);
    }
}
