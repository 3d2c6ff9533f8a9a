/*
 * Draws the image as usual and then, while the hole is enabled, clears a filled circle to
 * transparent, punching a see-through hole at a centre and radius given in pixels.
 */
package uk.co.ee.soldatia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class HoledImageView extends ImageView {
    private Paint mClear;
    private boolean drawHole = false;
    private int centerXpx;
    private int centerYpx;
    private int radius;

    public HoledImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        // A software layer gives the view its own pixel buffer, so the CLEAR paint erases the
        // image to transparent there.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mClear = new Paint(Paint.ANTI_ALIAS_FLAG);
        mClear.setStyle(Paint.Style.FILL);
        mClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Does not invalidate; the new values show on the next draw, for example after drawHole(true).
     */
    public void setHoleParams(int centerXpx, int centerYpx, int radiusPx) {
        this.centerXpx = centerXpx;
        this.centerYpx = centerYpx;
        this.radius = radiusPx;
    }

    public void drawHole(boolean draw){
        drawHole = draw;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if (drawHole) {
            canvas.drawCircle(centerXpx, centerYpx, radius, mClear);
        }
    }
}
