// Stand-in for the ProgressWheel spinner library's view: an arc that turns once spin() starts it.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {
  private static final int ARC_DEGREES = 90;
  private static final int STEP_DEGREES = 6;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF bounds = new RectF();
  private boolean spinning;
  private int angle;

  /**
   * This stub fixes the bar color and width and passes attrs only to View; the library also reads
   * its own styled attributes, such as barColor.
   */
  public ProgressWheel(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    paint.setColor(0xff5588ff);
  }

  /**
   * Starts the spinning.
   */
  public void spin() {
    spinning = true;
    invalidate();
  }

  public boolean isSpinning() {
    return spinning;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float inset = paint.getStrokeWidth() / 2;
    bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
    canvas.drawArc(bounds, angle - 90, ARC_DEGREES, false, paint);
    if (spinning) {
      angle = (angle + STEP_DEGREES) % 360;
      postInvalidateOnAnimation();
    }
  }
}
