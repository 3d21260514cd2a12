/*
 * Loads a track's description on a background AsyncTask through the GetTrackDescription instance
 * from JNIGlue, turns it into display text, caches the latest result and pushes it to registered
 * listeners. loadDescription cancels any running task, drops the cached text and starts a new
 * DescriptionLoadTask; the task's onPostExecute stores the text through notifyDescription, while a
 * cancelled task reports through notifyCleared. HTML descriptions are parsed with
 * DescriptionImageGetter, which resolves embedded pictures and draws elevation-profile charts into
 * bitmaps using ChartLayout, ChartAxes and a Renderer. addListener replays the cached text so that
 * a listener added later still receives it.
 */
package de.valrovik.lib.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import app.nav.DimenResources;
import app.nav.StringResources;
import de.valrovik.domain.entity.track.Content;
import de.valrovik.domain.entity.track.ElevationProfile;
import de.valrovik.domain.entity.track.Image;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.GetTrackDescription;
import de.valrovik.lib.FormatUtils;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.ThemeUtils;
import de.valrovik.lib.info.HtmlImageGetter;
import de.valrovik.lib.info.HtmlTagHandler;
import de.valrovik.lib.track.chart.ChartAxes;
import de.valrovik.lib.track.chart.ChartLayout;
import de.valrovik.lib.track.chart.ChartViewport;
import de.valrovik.lib.track.chart.Renderer;
import de.valrovik.lib.track.chart.RendererFactory;
import de.valrovik.lib.track.chart.Style;
import de.valrovik.lib.track.chart.StyleParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackDescriptionLoader
{
	/**
	 * notifyCleared is sent when a load task is cancelled; notifyDescription carries the finished
	 * text and whether the track supplied real content rather than the fallback message.
	 */
	public interface DescriptionListener
	{
		void notifyCleared();
		void notifyDescription(CharSequence description, boolean hasContent);
	}

	/**
	 * Requests the (possibly translated) description text of a track.
	 */
	@SuppressLint("StaticFieldLeak")
	private class DescriptionLoadTask extends AsyncTask<Void, Void, CharSequence> implements GetTrackDescription.Callback
	{
		/**
		 * resources is taken from the constructor's context; it is used for the locale and the
		 * fallback text.
		 */
		private final Resources resources;
		private final TrackEntry entry;
		/**
		 * Set by the callback methods while trackDescription runs, then returned by
		 * doInBackground. Callbacks that arrive after trackDescription returns therefore do not
		 * reach the listeners.
		 */
		private CharSequence result;
		private boolean hasContent;

		public DescriptionLoadTask(Context context, TrackEntry entry)
		{
			this.resources = context.getResources();
			this.entry = entry;
			this.result = null;
			this.hasContent = false;
		}

		/**
		 * Runs on the worker thread. The locale comes from the app resources, so the description
		 * is requested in the language the UI uses.
		 */
		@Override
		protected CharSequence doInBackground(Void... voids)
		{
			Locale locale = FormatUtils.getLocale(resources);
			trackDescriptions.trackDescription(entry, locale.toString(), this);

			return result;
		}

		/**
		 * Runs on the UI thread, so the loader's cached fields and listener calls are updated
		 * there.
		 */
		@Override
		protected void onPostExecute(CharSequence description)
		{
			notifyDescription(description, hasContent);
		}

		/**
		 * The task passes itself so that notifyCleared clears loadTask only if this task is still
		 * the current one.
		 */
		@Override
		protected void onCancelled()
		{
			notifyCleared(this);
		}

		/**
		 * An unsupported locale and a wrong track kind both end with the generic "no further info"
		 * text and hasContent false.
		 */
		@Override
		public void onErrorLocaleNotSupported(TrackEntry entry, String locale)
		{
			result = resources.getText(StringResources.noFurtherInfo);
			hasContent = false;
		}

		@Override
		public void onErrorWrongKind(TrackEntry entry)
		{
			result = resources.getText(StringResources.noFurtherInfo);
			hasContent = false;
		}

		/**
		 * hasContent becomes true whenever this callback runs, including when the track has no
		 * description and the fallback text is shown.
		 */
		@Override
		public void onTrackDescription(TrackEntry entry, Content content)
		{
			if (content.hasDescription())
			{
				// When isDescriptionVisible is true the text is used unchanged. Otherwise it is
				// parsed as HTML, with images resolved by DescriptionImageGetter against this
				// content; context here is the outer loader's field.
				if (content.isDescriptionVisible())
					result = content.getDescription();
				else
					result = FormatUtils.fromHtmlCompat(content.getDescription(), new DescriptionImageGetter(context, content), new HtmlTagHandler(null));
			}
			else
				result = resources.getText(StringResources.noFurtherInfo);

			hasContent = true;
		}
	}

	/**
	 * Resolves image sources in description HTML: "pic:<id>" looks up an embedded picture, and
	 * "ep:<style>" renders the elevation profile with the given chart style. Any other source, or
	 * a lookup that yields null, goes to the base HtmlImageGetter.
	 */
	private static class DescriptionImageGetter extends HtmlImageGetter
	{
		private final Content content;
		private final Context context;

		/**
		 * PorterDuff CLEAR makes every pixel in the clip rect transparent before anything is
		 * drawn.
		 */
		private void clearBackground(Canvas canvas, ChartLayout layout)
		{
			Paint clearPaint = new Paint();
			clearPaint.setStyle(Paint.Style.FILL);
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawRect(layout.getClipRect(), clearPaint);
		}

		/**
		 * Only the plot rect is filled, so the axis label area keeps the transparent background.
		 */
		private void fillBackground(Canvas canvas, ChartLayout layout, int color)
		{
			Paint backgroundPaint = new Paint();
			backgroundPaint.setColor(color);
			backgroundPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(layout.getPlotRect(), backgroundPaint);
		}

		/**
		 * The axes go first, so the profile line is painted over the grid. The same matrix maps
		 * profile coordinates for both, and each sample is added with its flag false.
		 */
		private void drawProfile(Canvas canvas, ChartLayout layout, ElevationProfile profile, ChartViewport viewport,
								 Style style, ChartAxes axes)
		{
			Matrix matrix = layout.createMatrix(viewport);
			axes.draw(canvas, matrix);

			Renderer renderer = RendererFactory.create(style, matrix, layout.getPlotRect(), context.getResources());
			for (int index = 0; index < profile.size(); index++)
				renderer.addPoint(profile.getDistance(index), profile.getElevation(index), false);
			renderer.draw(canvas);
		}

		/**
		 * The order of steps is required. axes.update measures the labels, computeContentRect
		 * needs those sizes, computeClipRect needs the content insets, computePlotRect needs the
		 * clip rect, and the bitmap is sized from the clip rect.
		 */
		private Drawable buildElevationDrawable(String styleString)
		{
			Style style = StyleParser.parse(styleString);
			Resources resources = context.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			float density = metrics.density;
			float scaledDensity = metrics.scaledDensity;
			// Paddings are given in dp (4, 3 and 4) and converted to pixels with the display
			// density.
			ChartLayout layout = new ChartLayout(4f * density, 3f * density, 4f * density);
			int bgColor = ThemeUtils.resolveThemeColor(context, android.R.attr.colorBackground, Color.WHITE);
			int fgColor = ThemeUtils.resolveThemeColor(context, android.R.attr.colorForeground, Color.BLACK);
			// Grid, label and plot-background colors are derived from the theme's background and
			// foreground colors, so the chart follows light and dark themes.
			int gridColor = ThemeUtils.adjustBrightness(bgColor, 0.75f);
			int labelColor = ThemeUtils.adjustBrightness(fgColor, 0.75f);
			int backgroundColor = ThemeUtils.adjustBrightness(bgColor, 0.96f);
			ElevationProfile profile = content.getElevationProfile();
			ChartAxes axes = new ChartAxes(gridColor, density * 1f, labelColor, scaledDensity * 12f, FormatUtils.getLocale(resources), layout.getPaddingStart(), layout.getLabelInset());
			// The x range covers the whole track from 0. The y range is widened by snapDown and
			// snapUp according to the style.
			ChartViewport viewport = new ChartViewport(0f, profile.getTotalDistance(), layout.snapDown(profile.getMinElevation(), style), layout.snapUp(profile.getMaxElevation(), style));
			axes.update(viewport, xStep(viewport), yStep(viewport));
			layout.computeContentRect(axes, true);
			layout.computeClipRect(computeWidth(layout), axes);
			layout.computePlotRect();
			Rect clip = layout.getClipRect();
			Bitmap bitmap = Bitmap.createBitmap(clip.width(), clip.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			clearBackground(canvas, layout);
			fillBackground(canvas, layout, backgroundColor);
			drawProfile(canvas, layout, profile, viewport, style, axes);
			BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
			// Html spans lay out images by their bounds, so the bounds are set to the bitmap's
			// intrinsic size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

			return drawable;
		}

		/**
		 * Screen width minus the margin term, capped at the text_width_max dimension.
		 */
		private int computeWidth(ChartLayout layout)
		{
			Resources resources = context.getResources();
			int screenWidth = resources.getDisplayMetrics().widthPixels;
			int maxWidth = resources.getDimensionPixelSize(DimenResources.text_width_max);
			int padding = resources.getDimensionPixelSize(DimenResources.activity_horizontal_margin);
			int width = screenWidth - (int) (2 * padding - layout.getPaddingStart());

			return Math.min(width, maxWidth);
		}

		/**
		 * Returns null when the content has no image under this id or its data is missing, so
		 * getDrawable falls back to the base class.
		 */
		private Drawable buildPictureDrawable(String pictureId)
		{
			Drawable result = null;

			if (this.content.hasImage(pictureId))
			{
				Image image = this.content.getImage(pictureId);
				if (image != null && image.getData() != null)
					result = decodeImage(image.getData());
			}

			return result;
		}

		/**
		 * For each multiplier, divides value by it, rounds the quotient through roundToBucket with
		 * the bases, and measures the remainder value - multiplier*base. The base with the
		 * smallest remainder wins, provided multiplier*base does not exceed firstBaseOffset. For
		 * example, with value 1000 and multiplier 3, a base of 300 leaves 100 and spans 900 ≤ 950,
		 * so it qualifies. If none qualifies, firstBaseOffset itself is returned.
		 */
		private float niceStep(float value, float firstBaseOffset, int... multipliers)
		{
			final int[] bases = new int[]{ 10, 15, 20, 25, 30, 40, 50, 75, 100 };
			float bestDifference = Float.MAX_VALUE;
			float bestValue = firstBaseOffset;

			for (int multiplierIndex = 0; multiplierIndex < multipliers.length; multiplierIndex++)
			{
				int multiplier = multipliers[multiplierIndex];
				float ideal = value / multiplier;
				float base = (float) FormatUtils.roundToBucket(ideal, bases);
				float baseOffset = value - multiplier * base;

				if (baseOffset < bestDifference && value - baseOffset <= firstBaseOffset)
				{
					bestValue = base;
					bestDifference = baseOffset;
				}
			}

			return bestValue;
		}

		/**
		 * Three or two x steps must fit within 95% of the viewport width.
		 */
		private float xStep(ChartViewport viewport)
		{
			return niceStep(viewport.getWidth(), 0.95f * viewport.getWidth(), 3, 2);
		}

		/**
		 * Four y steps must fit within the full viewport height.
		 */
		private float yStep(ChartViewport viewport)
		{
			return niceStep(viewport.getHeight(), viewport.getHeight(), 4);
		}

		public DescriptionImageGetter(Context context, Content content)
		{
			super(context, null);
			this.content = content;
			this.context = context;
		}

		@Override
		public Drawable getDrawable(String source)
		{
			Drawable result = null;

			// The prefix is cut off before the lookup ("pic:" is 4 characters, "ep:" is 3).
			if (source.startsWith("pic:"))
				result = buildPictureDrawable(source.substring(4));
			else if (source.startsWith("ep:"))
				result = buildElevationDrawable(source.substring(3));
			if (result == null)
				result = super.getDrawable(source);

			return result;
		}
	}

	/**
	 * description and descriptionHasContent cache the last delivered result; description is null
	 * while no result is available.
	 */
	private final Context context;
	private final List<DescriptionListener> listeners;
	private final GetTrackDescription trackDescriptions;
	private CharSequence description;
	private boolean descriptionHasContent;
	private DescriptionLoadTask loadTask;

	/**
	 * Only the listeners are told; the cached description is left as is.
	 */
	private void notifyCleared(DescriptionLoadTask task)
	{
		if (this.loadTask == task)
			this.loadTask = null;

		for (DescriptionListener listener : this.listeners)
			listener.notifyCleared();
	}

	/**
	 * Any finished task ends the current load, so loadTask is cleared unconditionally here.
	 */
	private void notifyDescription(CharSequence description, boolean hasContent)
	{
		this.loadTask = null;
		this.description = description;
		this.descriptionHasContent = hasContent;

		for (DescriptionListener listener : this.listeners)
			listener.notifyDescription(description, hasContent);
	}

	public TrackDescriptionLoader(Context context)
	{
		this.context = context;
		this.listeners = new ArrayList<>();
		// JNIGlue's singleton serves as the GetTrackDescription implementation.
		this.trackDescriptions = JNIGlue.getInstance();
		this.description = null;
		this.descriptionHasContent = false;
		this.loadTask = null;
	}

	/**
	 * Null listeners are ignored. A cached description is delivered right away, so a listener
	 * added after a load has finished still gets the text.
	 */
	public void addListener(DescriptionListener listener)
	{
		if (listener != null)
		{
			synchronized (this)
			{
				this.listeners.add(listener);
			}

			CharSequence description = this.description;
			if (description != null)
				listener.notifyDescription(description, this.descriptionHasContent);
		}
	}

	public void removeListener(DescriptionListener listener)
	{
		synchronized (this)
		{
			this.listeners.remove(listener);
		}
	}

	/**
	 * cancel(true) leads to the old task's onCancelled, which notifies listeners with
	 * notifyCleared. The cached description is dropped so that listeners added meanwhile do not
	 * get the previous track's text.
	 */
	public void loadDescription(TrackEntry entry)
	{
		synchronized (this)
		{
			if (this.loadTask != null)
			{
				this.loadTask.cancel(true);
				this.loadTask = null;
			}
		}

		this.description = null;
		this.loadTask = new DescriptionLoadTask(this.context, entry);
		loadTask.execute();
	}
}
