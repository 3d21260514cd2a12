/*
 * Builds the renderer for a chart style, which is either a filled area or a stroked line,
 * optionally preceded by a pass that erases everything above the curve. The shared base maps each
 * incoming point through the matrix and holds it back for one call. That lets it tell whether the
 * point starts, continues or ends a segment before passing it to moveTo, lineTo or closePath. The
 * pen state picks the level given to those hooks, 1 for down and 0 for up. Paths build up until
 * draw, which first closes the last segment.
 */
package de.valrovik.lib.track.chart;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class RendererFactory {

	/**
	 * Turns the point stream into segment events. Example with A down, B up, C up: adding B emits
	 * moveTo(A,1); adding C emits closePath(B,1) then moveTo(B,0); finish emits closePath(C,0). So
	 * the point where the pen changes ends the old level's segment and starts the new one.
	 */
	private static abstract class BaseRenderer implements Renderer {

		private final Matrix matrix;
		/**
		 * Holds the last point, already mapped to canvas coordinates, because mapPoints overwrites
		 * it in place.
		 */
		private final float[] pointBuffer;
		private boolean started;
		private boolean finished;
		private boolean hasPoint;
		private boolean penDown;
		/**
		 * Set when the newly buffered point's pen state differs from the point before it, so the
		 * next emission splits the segment there.
		 */
		private boolean pendingSwitch;

		public BaseRenderer(Matrix matrix) {
			this.matrix = matrix;
			this.pointBuffer = new float[2];
			this.started = false;
			this.finished = false;
			this.hasPoint = false;
			this.penDown = false;
			this.pendingSwitch = false;
		}

		@Override
		public final void addPoint(float x, float y, boolean penDown) {
			// Output lags one point behind input: the buffered point is emitted now and the new
			// point takes its place in the buffer.
			if (hasPoint) {
				if (!started) {
					moveTo(pointBuffer[0], pointBuffer[1], toInt(this.penDown));
					started = true;
				} else if (pendingSwitch) {
					// pen state changed: close the segment on the previous level
					// and start a new one on the current level
					closePath(pointBuffer[0], pointBuffer[1], toInt(!this.penDown));
					moveTo(pointBuffer[0], pointBuffer[1], toInt(this.penDown));
					pendingSwitch = false;
				} else
					lineTo(pointBuffer[0], pointBuffer[1], toInt(this.penDown));

				// Compared before transformPoint overwrites this.penDown with the new point's
				// state.
				if (penDown != this.penDown)
					pendingSwitch = true;
			}

			transformPoint(x, y, penDown);
		}

		@Override
		public final void draw(Canvas canvas) {
			finish();
			drawPath(canvas);
		}

		protected abstract void drawPath(Canvas canvas);

		/**
		 * The flag makes repeated draw calls close the final segment only once.
		 */
		public final void finish() {
			if (!finished) {
				finished = true;
				if (hasPoint)
					closePath(pointBuffer[0], pointBuffer[1], toInt(penDown));
			}
		}

		protected abstract void lineTo(float x, float y, int level);

		protected abstract void closePath(float x, float y, int level);

		protected abstract void moveTo(float x, float y, int level);

		private int toInt(boolean b) {
			return b ? 1 : 0;
		}

		private void transformPoint(float x, float y, boolean penDown) {
			pointBuffer[0] = x;
			pointBuffer[1] = y;
			matrix.mapPoints(pointBuffer);
			hasPoint = true;
			this.penDown = penDown;
		}

	}

	/**
	 * Erases, with CLEAR transfer mode, a closed polygon between each segment and the top of the
	 * slightly enlarged bounds; the level argument is ignored.
	 */
	private static class ClearRenderer extends BaseRenderer {

		private final Paint paint;
		private final Path path;
		private final RectF bounds;

		public ClearRenderer(Style style, Matrix matrix, RectF bounds,
				Resources resources) {
			super(matrix);
			this.paint = new Paint();
			this.paint.setStyle(Paint.Style.FILL);
			this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			this.path = new Path();
			final float density = resources.getDisplayMetrics().density;
			// Widens bounds by one density unit to the left, two up and two to the right, and
			// leaves the bottom as it is; with density 2, bounds (0,10,100,50) become
			// (-2,6,104,50).
			this.bounds = new RectF(bounds.left - density, bounds.top - 2
					* density, bounds.right + 2 * density, bounds.bottom);
		}

		@Override
		protected void lineTo(float x, float y, int level) {
			path.lineTo(x, y);
		}

		@Override
		protected void closePath(float x, float y, int level) {
			path.lineTo(x, y);
			path.lineTo(bounds.right, y);
			path.lineTo(bounds.right, bounds.top);
			path.lineTo(bounds.left, bounds.top);
			path.close();
		}

		@Override
		protected void moveTo(float x, float y, int level) {
			// Starts at the top-left corner and drops to the point's height, so the polygon's left
			// side runs along the bounds edge.
			path.moveTo(bounds.left, bounds.top);
			path.lineTo(bounds.left, y);
			path.lineTo(x, y);
		}

		@Override
		public void drawPath(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

	}

	private static class CompositeRenderer implements Renderer {

		private final Renderer first;
		private final Renderer second;

		public CompositeRenderer(Renderer first, Renderer second) {
			this.first = first;
			this.second = second;
		}

		@Override
		public void addPoint(float x, float y, boolean penDown) {
			first.addPoint(x, y, penDown);
			second.addPoint(x, y, penDown);
		}

		@Override
		public void draw(Canvas canvas) {
			// Order matters: the clear pass runs first, so it erases only what was already on the
			// canvas, not the strokes or fill drawn next.
			first.draw(canvas);
			second.draw(canvas);
		}

	}

	/**
	 * Fills the area under each segment down to bounds.bottom in the style's opaque color; the
	 * level argument is ignored.
	 */
	private static class FillRenderer extends BaseRenderer {

		private final Paint paint;
		private final Path path;
		private final RectF bounds;
		/**
		 * The x of the segment's first point, which closePath needs to return along the bottom
		 * edge.
		 */
		private float startX;

		public FillRenderer(Style style, Matrix matrix, RectF bounds,
				Resources resources) {
			super(matrix);
			this.paint = new Paint();
			this.paint.setARGB(255, style.getColor().getRed(), style.getColor()
					.getGreen(), style.getColor().getBlue());
			this.paint.setAntiAlias(true);
			this.paint.setStyle(Paint.Style.FILL);
			this.path = new Path();
			this.bounds = bounds;
		}

		@Override
		protected void lineTo(float x, float y, int level) {
			path.lineTo(x, y);
		}

		@Override
		protected void closePath(float x, float y, int level) {
			path.lineTo(x, y);
			// Drops to the bottom, runs back to the segment's starting x and closes, giving a
			// polygon between the curve and the bottom.
			path.lineTo(x, bounds.bottom);
			path.lineTo(startX, bounds.bottom);
			path.close();
		}

		@Override
		protected void moveTo(float x, float y, int level) {
			path.moveTo(x, y);
			startX = x;
		}

		@Override
		protected void drawPath(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

	}

	/**
	 * Strokes each pen level into its own path: level 0 with the style color and width, level 1
	 * with the border color and secondary width, both scaled by screen density.
	 */
	private static class LineRenderer extends BaseRenderer {

		private final Paint[] paints;
		private final Path[] paths;
		private final boolean[] pathUsed;

		public LineRenderer(Style style, Matrix matrix, Resources resources) {
			super(matrix);
			this.paints = new Paint[2];
			this.paths = new Path[2];
			this.pathUsed = new boolean[2];

			final float density = resources.getDisplayMetrics().density;

			paints[0] = createPaint(style.getColor(), style.getWidth()
					* density);
			paints[1] = createPaint(style.getBorderColor(),
					style.getSecondaryWidth() * density);

			for (int level = 0; level < 2; level++) {
				paths[level] = new Path();
				pathUsed[level] = false;
			}
		}

		private Paint createPaint(Style.Color color, float width) {
			final Paint paint = new Paint();
			paint.setARGB(255, color.getRed(), color.getGreen(), color.getBlue());
			paint.setAntiAlias(true);
			paint.setStrokeWidth(width);
			paint.setStyle(Paint.Style.STROKE);
			return paint;
		}

		@Override
		protected void lineTo(float x, float y, int level) {
			paths[level].lineTo(x, y);
		}

		@Override
		protected void closePath(float x, float y, int level) {
			paths[level].lineTo(x, y);
		}

		@Override
		protected void moveTo(float x, float y, int level) {
			pathUsed[level] = true;
			paths[level].moveTo(x, y);
		}

		@Override
		protected void drawPath(Canvas canvas) {
			// Level 1 is drawn first, so level 0 appears on top where the two overlap.
			drawIndexed(canvas, 1);
			drawIndexed(canvas, 0);
		}

		private void drawIndexed(Canvas canvas, int index) {
			if (pathUsed[index])
				canvas.drawPath(paths[index], paints[index]);
		}

	}

	/**
	 * Picks fill or line by mode; with clearTop set, it wraps that renderer so the erase pass runs
	 * before it on the same matrix and bounds.
	 */
	public static Renderer create(Style style, Matrix matrix, RectF bounds,
			Resources resources) {
		final BaseRenderer renderer;

		if (style.getMode() == Style.Mode.FILL)
			renderer = new FillRenderer(style, matrix, bounds, resources);
		else
			renderer = new LineRenderer(style, matrix, resources);

		if (style.isClearTop()) {
			ClearRenderer clearRenderer = new ClearRenderer(style, matrix, bounds, resources);
			return new CompositeRenderer(clearRenderer, renderer);
		} else
			return renderer;
	}

}
