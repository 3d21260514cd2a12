package de.valrovik.lib;

import android.graphics.PointF;

import de.valrovik.domain.entity.pos.DirectedCoord;

/**
 * Affine 2D transform between map coordinates (x = longitude, y = latitude)
 * and screen points, kept in double precision.
 * <p>
 * Each operation is applied after the ones before it, so a sequence of calls
 * describes the steps in the order a point passes through them.
 */
public class Transform2D {

    // x' = a * x + b * y + tx, y' = c * x + d * y + ty
    private double a;
    private double b;
    private double c;
    private double d;
    private double tx;
    private double ty;

    public Transform2D() {
        reset();
    }

    /**
     * Sets this transform to the identity.
     */
    public void reset() {
        a = 1.0;
        b = 0.0;
        c = 0.0;
        d = 1.0;
        tx = 0.0;
        ty = 0.0;
    }

    /**
     * Copies another transform.
     */
    public void set(Transform2D other) {
        a = other.a;
        b = other.b;
        c = other.c;
        d = other.d;
        tx = other.tx;
        ty = other.ty;
    }

    /**
     * Moves by the given offset.
     */
    public void translate(double dx, double dy) {
        tx += dx;
        ty += dy;
    }

    /**
     * Moves the given coordinate to the origin.
     */
    public void translateTo(DirectedCoord origin) {
        translate(-origin.getLongitude(), -origin.getLatitude());
    }

    /**
     * Scales both axes.
     */
    public void scale(double sx, double sy) {
        a *= sx;
        b *= sx;
        tx *= sx;
        c *= sy;
        d *= sy;
        ty *= sy;
    }

    /**
     * Rotates around the origin.
     *
     * @param degrees the angle in degrees
     */
    public void rotate(double degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        apply(cos, -sin, sin, cos, 0.0, 0.0);
    }

    /**
     * Applies the other transform after this one.
     */
    public void concat(Transform2D other) {
        apply(other.a, other.b, other.c, other.d, other.tx, other.ty);
    }

    /**
     * Turns this transform into its inverse. A transform that cannot be inverted stays unchanged.
     */
    public void invert() {
        double det = a * d - b * c;
        if (det == 0.0) {
            return;
        }
        double ia = d / det;
        double ib = -b / det;
        double ic = -c / det;
        double id = a / det;
        double itx = -(ia * tx + ib * ty);
        double ity = -(ic * tx + id * ty);
        a = ia;
        b = ib;
        c = ic;
        d = id;
        tx = itx;
        ty = ity;
    }

    /**
     * Maps a coordinate to a point.
     */
    public void mapCoord(PointF dst, DirectedCoord src) {
        double x = src.getLongitude();
        double y = src.getLatitude();
        dst.set((float) (a * x + b * y + tx), (float) (c * x + d * y + ty));
    }

    /**
     * Maps a point to a coordinate; the heading of the coordinate is kept.
     */
    public void mapPoint(DirectedCoord dst, PointF src) {
        mapXY(dst, src.x, src.y);
    }

    /**
     * Maps the point (x, y) to a coordinate; the heading of the coordinate is kept.
     */
    public void mapXY(DirectedCoord dst, float x, float y) {
        dst.set(c * x + d * y + ty, a * x + b * y + tx);
    }

    // this = m * this
    private void apply(double ma, double mb, double mc, double md, double mtx, double mty) {
        double na = ma * a + mb * c;
        double nb = ma * b + mb * d;
        double nc = mc * a + md * c;
        double nd = mc * b + md * d;
        double ntx = ma * tx + mb * ty + mtx;
        double nty = mc * tx + md * ty + mty;
        a = na;
        b = nb;
        c = nc;
        d = nd;
        tx = ntx;
        ty = nty;
    }
}
