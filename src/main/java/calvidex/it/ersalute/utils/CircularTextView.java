/*
 * Draws a circle behind a TextView's text, with fill style and colours chosen by status. setStatus
 * configures the shared Paint that onDraw uses. onMeasure makes the view square so the circle
 * fits. The circle is drawn before the text, so the text appears on top.
 */
package calvidex.it.ersalute.utils;

import calvidex.it.ersalute.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

/**
 * Text inside a circle: the numbered step dot of the wizards, and the user's initials at home.
 * ACTIVE is a filled circle, DONE an outlined one in the primary colour, TODO an outlined grey one.
 */
public class CircularTextView extends AppCompatTextView {

    public enum Status { ACTIVE, DONE, TODO }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Status status = Status.ACTIVE;

    public CircularTextView(Context context) {
        // The one-argument constructor runs the two-argument one first and then adds 8dp padding;
        // views inflated from XML do not get it.
        this(context, null);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // The 2dp stroke width is also used to inset the radius in onDraw.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        // Applies the default ACTIVE look at construction.
        setStatus(status);
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
        int primary = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        int grey = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
        switch (status) {
            case ACTIVE:
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(primary);
                setTextColor(Color.WHITE);
                break;
            case DONE:
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(primary);
                setTextColor(primary);
                break;
            case TODO:
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(grey);
                setTextColor(grey);
                break;
        }
        // Redraws so the new Paint is used.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The larger side wins; a 40x24 measurement becomes 40x40.
        int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is inset by the full stroke width so the outline stays inside the view. For
        // example, a 40px view at density 2 has a 4px stroke, giving a radius of 20-4 = 16.
        float radius = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        // The text is drawn after the circle, so it sits on top.
        super.onDraw(canvas);
    }
}
