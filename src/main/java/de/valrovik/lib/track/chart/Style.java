/*
 * Holds an immutable chart style built through a fluent builder, which starts from defaults and
 * lets each setter overwrite one value. Renderers read the mode, the colors, the widths and the
 * clear-top flag from it.
 */
package de.valrovik.lib.track.chart;

public class Style {

	public static enum Mode {
		LINE, FILL
	};

	/**
	 * Plain red, green and blue components; nothing here checks the 0-255 range.
	 */
	public static class Color {
		private final int red;
		private final int green;
		private final int blue;

		public Color(int red, int green, int blue) {
			this.red = red;
			this.green = green;
			this.blue = blue;
		}

		public int getBlue() {
			return blue;
		}

		public int getRed() {
			return red;
		}

		public int getGreen() {
			return green;
		}

	};

	public static class Builder {

		/**
		 * The defaults are a black line of width 2 with a black border of width 1, no base and no
		 * top clearing.
		 */
		private Mode mode = Mode.LINE;
		private Color color = new Color(0, 0, 0);
		private int width = 2;
		private Color borderColor = new Color(0, 0, 0);
		private int secondaryWidth = 1;
		private int round = 100;
		/**
		 * Computed once from the default round, so it is 50 unless setOffset is called; setRound
		 * does not change it.
		 */
		private int offset = round / 2;
		/**
		 * Integer.MIN_VALUE means unset, and hasBase reports whether setBase supplied anything
		 * larger.
		 */
		private int base = Integer.MIN_VALUE;
		private boolean clearTop = false;

		public Style build() {
			return new Style(mode, color, width, borderColor, secondaryWidth,
					round, offset, base, clearTop);
		}

		public Builder setBase(int base) {
			this.base = base;
			return this;
		}

		public Builder setClearTop(boolean clearTop) {
			this.clearTop = clearTop;
			return this;
		}

		public Builder setBorderColor(int red, int green, int blue) {
			this.borderColor = new Color(red, green, blue);
			return this;
		}

		public Builder setColor(int red, int green, int blue) {
			this.color = new Color(red, green, blue);
			return this;
		}

		public Builder setMode(Mode mode) {
			this.mode = mode;
			return this;
		}

		public Builder setOffset(int offset) {
			this.offset = offset;
			return this;
		}

		public Builder setRound(int round) {
			this.round = round;
			return this;
		}

		public Builder setSecondaryWidth(int secondaryWidth) {
			this.secondaryWidth = secondaryWidth;
			return this;
		}

		public Builder setWidth(int width) {
			this.width = width;
			return this;
		}

	}

	private final Mode mode;
	private final Color color;
	private final int width;
	private final Color borderColor;
	private final int secondaryWidth;
	private final int round;
	private final int offset;
	private final int base;
	private final boolean clearTop;

	/**
	 * Private, so instances come only from Builder.build.
	 */
	private Style(Mode mode, Color color, int width, Color borderColor,
			int secondaryWidth, int round, int offset, int base,
			boolean clearTop) {
		this.mode = mode;
		this.color = color;
		this.width = width;
		this.borderColor = borderColor;
		this.secondaryWidth = secondaryWidth;
		this.round = round;
		this.offset = offset;
		this.base = base;
		this.clearTop = clearTop;
	}

	public int getBase() {
		return base;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public Color getColor() {
		return color;
	}

	public Mode getMode() {
		return mode;
	}

	public int getOffset() {
		return offset;
	}

	public int getRound() {
		return round;
	}

	public int getSecondaryWidth() {
		return secondaryWidth;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * False only for the MIN_VALUE sentinel, so any other value, including 0 or a negative one,
	 * counts as a base.
	 */
	public boolean hasBase() {
		return base > Integer.MIN_VALUE;
	}

	public boolean isClearTop() {
		return clearTop;
	};

}
