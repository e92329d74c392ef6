/*
 * Draws its shape twice with its own anti-aliased paints, filling with one colour and then
 * stroking the outline at the given width in the other.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * A shape filled with one colour and outlined with another.
 */
public class BorderDrawable extends ShapeDrawable {
	private final Paint fillPaint;
	private final Paint strokePaint;

	public BorderDrawable(Shape shape, int fillColor, int strokeColor, int strokeWidth) {
		super(shape);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(fillColor);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		// The fill goes first so the outline stays on top of it; the paint handed in is not used.
		shape.draw(canvas, fillPaint);
		shape.draw(canvas, strokePaint);
	}
}
