package de.valrovik.lib;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

public class ThemeUtils {

    /**
     * Adjusts the color's brightness by a constant factor:
     * bright colors get darker, dark colors get brighter.
     * @param color The color as an int.
     * @param factor The brightness factor.
     * @return The modified color as an int.
     */
    public static int adjustBrightness(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        // Above half brightness the value is scaled. At or below half, its distance to 1 is
        // scaled. With factor 0.8, V 0.9 becomes 0.72 and V 0.2 becomes 1 - 0.8 * 0.8 = 0.36.
        if(hsv[2] > 0.5) {
            hsv[2] *= factor;
        } else {
            // A factor above 1 can push V out of range. For example, 1.5 * 0.9 = 1.35 is clamped
            // to 1, and 1 - 3 * 0.8 = -1.4 is clamped to 0.
            hsv[2] = 1.0f- factor *(1.0f- hsv[2]);
        }

        //clamp to [0, 1]
        hsv[2] = Math.min(Math.max(0.0f, hsv[2]), 1.0f);

        // colorToHSV drops the alpha channel, so the original alpha is passed back in here.
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Resolves a theme attribute.
     * @param context The context to get the theme from.
     * @param attr Attribute to resolve values for.
     * @param defValue Default value.
     * @return The color from the attribute.
     */
    public static int resolveThemeColor(Context context, int attr, int defValue) {
        Resources.Theme theme = context.getTheme();
        TypedValue typedvalue = new TypedValue();
        int color = defValue;
        // References are followed. Only values of a color int type are used, and any other
        // resolved type falls back to defValue.
        if (theme.resolveAttribute(attr, typedvalue, true)) {
            if (typedvalue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedvalue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                color = typedvalue.data;
            }
        }
        return color;
    }

    /**
     * Extract the color from a view given the attribute set and the style.
     * @param context The shared context.
     * @param attrs The attribute set.
     * @param defStyle The default style.
     * @param androidAttr The attribute in the attribute set.
     * @param defValue The default value in case no value has been defined in the theme.
     * @return The color as an int.
     */
    public static int readStyledColor(Context context, AttributeSet attrs, int defStyle, int androidAttr,
                                       int defValue) {
        TypedArray styled = context.getTheme().obtainStyledAttributes(attrs, new int[] {androidAttr}, defStyle, 0);
        int color = styled.getColor(0, defValue);
        // The TypedArray is recycled right after the single read, and it must not be used after
        // this point.
        styled.recycle();
        return color;
    }

}
