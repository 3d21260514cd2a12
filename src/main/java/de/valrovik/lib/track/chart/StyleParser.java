/*
 * Turns a semicolon-separated style string into a Style. Each component is tried against a fixed
 * list of anchored patterns. The first rule that both matches and accepts the value updates the
 * builder. Anything else is ignored, which leaves the default or an earlier setting in place.
 * Later components override earlier ones, so "width=3;width=5" gives width 5.
 */
package de.valrovik.lib.track.chart;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.valrovik.lib.track.chart.Style.Builder;
import de.valrovik.lib.track.chart.Style.Mode;

public class StyleParser {

	/**
	 * Each pair of hex digits is one channel, so #ff8000 yields red 255, green 128 and blue 0.
	 */
	private static final Pattern colorPattern = Pattern
			.compile("^color=#(\\p{XDigit}{2})(\\p{XDigit}{2})(\\p{XDigit}{2})$");
	private static final Pattern widthPattern = Pattern
			.compile("^width=(\\d+)$");
	private static final Pattern roundPattern = Pattern
			.compile("^round=(\\d+)$");
	private static final Pattern offsetPattern = Pattern
			.compile("^offset=(\\d+)$");
	private static final Pattern basePattern = Pattern.compile("^base=(\\d+)$");
	private static final Pattern clearTopPattern = Pattern
			.compile("^clearTop$");
	private static final Pattern modePattern = Pattern
			.compile("^mode=(line|fill)$");

	/**
	 * modePattern admits only these two keys, so the lookup in its rule always succeeds.
	 */
	private static final Map<String, Style.Mode> modes = new HashMap<String, Style.Mode>() {
		{
			put("fill", Mode.FILL);
			put("line", Mode.LINE);
		}
	};

	private static abstract class StyleRule {

		private final Pattern pattern;

		public StyleRule(Pattern pattern) {
			this.pattern = pattern;
		}

		protected abstract boolean apply(Matcher m, Builder builder);

		/**
		 * matches requires the whole component to fit, so surrounding spaces make it fail.
		 */
		public boolean tryApply(String rule, Builder builder) {
			Matcher m = pattern.matcher(rule);
			if (m.matches())
				return apply(m, builder);
			else
				return false;
		}

	}

	private static final List<StyleRule> rules = Arrays.asList(
			new StyleRule(colorPattern) {
				@Override
				protected boolean apply(Matcher m, Builder builder) {
					builder.setColor(Integer.parseInt(m.group(1), 16),
							Integer.parseInt(m.group(2), 16),
							Integer.parseInt(m.group(3), 16));
					return true;
				}
			}, new StyleRule(widthPattern) {
				@Override
				protected boolean apply(Matcher m, Builder builder) {
					int val = Integer.parseInt(m.group(1));
					// Zero is rejected and leaves the previous width; a digit run too large for
					// int makes parseInt throw NumberFormatException out of parse.
					if (val > 0) {
						builder.setWidth(val);
						return true;
					} else
						return false;
				}
			}, new StyleRule(roundPattern) {
				@Override
				protected boolean apply(Matcher m, Builder builder) {
					int val = Integer.parseInt(m.group(1));
					if (val > 0) {
						builder.setRound(val);
						return true;
					} else
						return false;
				}
			}, new StyleRule(offsetPattern) {
				@Override
				protected boolean apply(Matcher m, Builder builder) {
					int val = Integer.parseInt(m.group(1));
					if (val > 0) {
						builder.setOffset(val);
						return true;
					} else
						return false;
				}
			}, new StyleRule(basePattern) {
				@Override
				protected boolean apply(Matcher m, Builder builder) {
					// Unlike width, round and offset, base accepts 0, which still counts for
					// hasBase.
					builder.setBase(Integer.parseInt(m.group(1)));
					return true;
				}
			}, new StyleRule(clearTopPattern) {
				@Override
				protected boolean apply(Matcher m, Builder builder) {
					builder.setClearTop(true);
					return true;
				}
			}, new StyleRule(modePattern) {
				@Override
				protected boolean apply(Matcher m, Builder builder) {
					String val = m.group(1);
					if (modes.containsKey(val)) {
						builder.setMode(modes.get(val));
						return true;
					} else
						return false;
				}
			});

	/**
	 * Example: "mode=fill;color=#ff8000;clearTop" gives FILL mode, color (255,128,0) and clearTop
	 * set. An empty string gives one empty component that matches nothing, so all defaults apply;
	 * null makes split throw.
	 */
	public static Style parse(String styleInfo) {
		final Builder builder = new Style.Builder();

		String[] styleInfoComps = styleInfo.split(";");

		for (String styleInfoComp : styleInfoComps)
			applyRule(styleInfoComp, builder);

		return builder.build();
	}

	private static void applyRule(String styleInfoComp, Builder builder) {
		// Stops at the first rule that accepts; a rule that matches but rejects its value lets the
		// remaining rules try, though none of them share a prefix.
		Iterator<StyleRule> iterator = rules.iterator();
		while (iterator.hasNext())
			if (iterator.next().tryApply(styleInfoComp, builder))
				return;
	}

}
