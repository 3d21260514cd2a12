package de.valrovik.lib.info;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;

import app.nav.DimenResources;

/**
 * Der ImageGetter zum Anpassen der Anzeige der Bilder.
 */
public class HtmlImageGetter implements Html.ImageGetter {

    /**
     * Ein Drawable mit transparentem Inhalt.
     */
    private static class TransparentDrawable extends ColorDrawable {

        /**
         * A fully transparent drawable with 1x1 bounds, so it never has zero size.
         */
        public TransparentDrawable() {
            super(0x00000000);
            setBounds(0, 0, 1, 1);
        }

    }

    /**
     * Ein Drawable ohne Inhalt.
     */
    private static final Drawable emptyDrawable = new TransparentDrawable();

    private final Resources resources;
    private final int maxWidth;
    private final int sampleSize;
    private final Drawable poiDrawable;

    /**
     * Erzeugt eine neue Instanz.
     *
     * @param context    der Anwendungskontext
     * @param poiPicture das Bild für "<Img src='poiType'/>"; darf <code>null</code> sein
     */
    public HtmlImageGetter(Context context, Bitmap poiPicture) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Both sides are capped at text_width_max. minSize is 1/160 of the smaller side, at least
        // 1.
        int absoluteMax = resources.getDimensionPixelSize(DimenResources.text_width_max);
        int width = Math.min(displayMetrics.widthPixels, absoluteMax);
        int height = Math.min(displayMetrics.heightPixels, absoluteMax);
        int minSize = Math.max(1, Math.min(width, height) / 160);
        float density = displayMetrics.density;
        // The factor is floor(density) + 1 (2 when density < 1), capped at minSize. For example,
        // 1080x1920 with a cap of 1200 gives minSize 1080/160 = 6; density 2.75 gives 3, so the
        // factor is 3.
        int sampleSize = density < 1 ? 1 : (int) Math.floor(density);
        sampleSize = Math.min(sampleSize + 1, minSize);
        this.resources = resources;
        this.maxWidth = width;
        this.sampleSize = sampleSize;
        // The POI picture is never enlarged; decoded images use sampleSize.
        this.poiDrawable = scaleBitmap(poiPicture, 1);
    }

    /**
     * Erzeugt eine Drawable aus einem Bild.
     *
     * @param bitmap das interne Bild; darf <code>null</code> sein
     * @return ein Drawable; enthalten ist entweder ein skaliertes Bild oder nichts (emptyDrawable)
     */
    private final Drawable scaleBitmap(Bitmap bitmap, int minSize) {
        if (bitmap == null) {
            return emptyDrawable;
        }

        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        // Without filtering, integer-factor enlargement keeps pixels sharp.
        drawable.setFilterBitmap(false);

        // Narrow images count as 160 wide for the fit check. If width times factor exceeds
        // maxWidth, the factor drops to maxWidth / width, at least 1. For example, maxWidth 1080,
        // width 300, factor 4: 1200 > 1080, so the factor becomes 3.
        int width = Math.max(drawable.getIntrinsicWidth(), 160);
        if (width * minSize > maxWidth) {
            minSize = Math.max(1, maxWidth / width);
        }
        // ein Bild, breiter als der Text, wird auf dessen Breite verkleinert
        float scale = drawable.getIntrinsicWidth() > maxWidth ? (float) maxWidth / drawable.getIntrinsicWidth() : minSize;
        drawable.setBounds(0, 0,
                Math.round(drawable.getIntrinsicWidth() * scale),
                Math.round(drawable.getIntrinsicHeight() * scale));
        return drawable;
    }

    /**
     * Decodiert das Bild in den Bytes und skaliert es so, dass es in den Bildschirm passt.
     *
     * @param data encoded data
     * @return the Drawable with the decoded bitmap
     */
    protected Drawable decodeImage(byte[] data) {
        // An undecodable array yields a null bitmap, which becomes the transparent placeholder.
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
        return scaleBitmap(image, sampleSize);
    }

    @Override
    public Drawable getDrawable(String src) {
        // Everything after "base64," (7 characters) is decoded; any prefix before it is ignored.
        int base64Index = src.indexOf("base64,");
        if (base64Index >= 0) {
            String encoded = src.substring(base64Index + 7);
            byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
            return decodeImage(decoded);
        }
        // Only the exact source "poiType" maps to the picture; any other source yields null.
        return src.equals("poiType") ? poiDrawable : null;
    }

}
