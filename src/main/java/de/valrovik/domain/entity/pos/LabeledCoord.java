package de.valrovik.domain.entity.pos;

/**
 * A GPS coordinate with a direction heading and a label.
 */
public class LabeledCoord extends DirectedCoord {
    private String label;

    /**
     * constructor.
     *
     * @param pCoord Coord object
     * @param pLabel description of the position
     */
    public LabeledCoord(DirectedCoord pCoord, String pLabel) {
        // The heading of pCoord is kept.
        super(pCoord);
        label = pLabel;
    }

    /**
     * copy constructor.
     *
     * @param pOrig the original to copy data from
     */
    public LabeledCoord(final LabeledCoord pOrig) {
        super(pOrig);
        label = pOrig.label;
    }

    /**
     * thread-safe clone.
     */
    @Override
    public LabeledCoord clone() {
        // Locking this while copying keeps coordinates and label consistent against
        // setCoordAndLabel, which locks the same object.
        synchronized (this) {
            return new LabeledCoord(this);
        }
    }

    /**
     * sets the coordinates and label. The heading is reset to 0.
     *
     * @param pPosition the Coord object that supplies the coordinates
     * @param pLabel    description of the position
     */
    public void setCoordAndLabel(final Coord pPosition, final String pLabel) {
        synchronized (this) {
            super.setCoordAndHeading(pPosition, 0.0);
            label = pLabel;
        }
    }
}
