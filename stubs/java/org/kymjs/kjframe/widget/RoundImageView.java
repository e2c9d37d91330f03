/*
 * Stand-in for KJFrame's RoundImageView (org.kymjs.kjframe.widget), a library that no registry
 * serves: an ImageView that draws its image as a circle inside a coloured border.
 */
package org.kymjs.kjframe.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView {
	private int borderInsideColor = 0xFFFFFFFF;
	private int borderThickness = 0;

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
		Drawable drawable = getDrawable();
		int size = Math.min(getWidth(), getHeight());
		if (drawable == null || size == 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, size, size);
		drawable.draw(new Canvas(square));
		float radius = size / 2f;
		canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
		Paint image = new Paint(Paint.ANTI_ALIAS_FLAG);
		image.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawCircle(radius, radius, radius - borderThickness, image);
		if (borderThickness > 0) {
			Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(borderThickness);
			border.setColor(borderInsideColor);
			canvas.drawCircle(radius, radius, radius - borderThickness / 2f, border);
		}
	}
}
