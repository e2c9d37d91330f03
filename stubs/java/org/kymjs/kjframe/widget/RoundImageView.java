/*
 * Stand-in for KJFrame's RoundImageView (org.kymjs.kjframe.widget), a library that no registry
 * serves: an ImageView that draws its image as a circle inside a coloured border.
 */
package org.kymjs.kjframe.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView {
	private int borderInsideColor = 0xFFFFFFFF;
	private int borderThickness = 0;
	private final Path circle = new Path();
	private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

	{
		border.setStyle(Paint.Style.STROKE);
	}

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBorderInsideColor(int color) {
		borderInsideColor = color;
		invalidate();
	}

	public void setBorderThickness(int thickness) {
		borderThickness = thickness;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		circle.reset();
		circle.addCircle(cx, cy, radius - borderThickness, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(circle);
		super.onDraw(canvas);
		canvas.restore();
		if (borderThickness > 0) {
			border.setStrokeWidth(borderThickness);
			border.setColor(borderInsideColor);
			canvas.drawCircle(cx, cy, radius - borderThickness / 2f, border);
		}
	}
}
