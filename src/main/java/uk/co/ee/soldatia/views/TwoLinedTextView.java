/*
 * Shows text like a normal TextView and draws a thin horizontal line just inside its top and
 * bottom edges, in the colour of the linesColor attribute or white when it is not set.
 */
package uk.co.ee.soldatia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.widget.TextView;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.DimensionsHandler;

public class TwoLinedTextView extends TextView {

    private Paint    paint;

    public TwoLinedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TwoLinedTextView, 0, 0);
        int        color;
        // recycle runs in finally so the TypedArray is returned even if reading the colour throws.
        try {
            color = a.getColor(R.styleable.TwoLinedTextView_linesColor, Color.WHITE);
        } finally {
            a.recycle();
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(DimensionsHandler.convertDipToPixels(getContext(), 1));
    }

    public TwoLinedTextView(Context context, AttributeSet attrs) {
        // The style TextView's own two-argument constructor uses.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Each line sits 1dp in from its edge; with a 1dp stroke centred on it, at density 2 the
        // top line covers pixels 1 to 3, wholly inside the view. Drawing after super.onDraw puts
        // the lines over the text.
        int offset = DimensionsHandler.convertDipToPixels(getContext(), 1);
        super.onDraw(canvas);
        canvas.drawLine(0, offset, getWidth(), offset, paint);
        canvas.drawLine(0, getHeight() - offset, getWidth(), getHeight() - offset, paint);

    }
}
