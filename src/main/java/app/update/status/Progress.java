package app.update.status;

/**
 * Object passed to status watchers to report the progress of
 * an operation. Progress information is tracked as a pair of
 * {done,total} counters though it is possible that either, or
 * both counters are not known. In such cases, the progress bar
 * is best displayed in "indeterminate" mode.
 */
public class Progress
{
    /**
     * Counters that are not known hold 0, so check isCountKnown and isTotalKnown before using
     * them.
     */
    private final long done;
    private final long total;
    private final boolean totalKnown;
    private final boolean countKnown;
    private final boolean complete;

    /**
     * Private so that only the factory methods build instances. Through them, a known total always
     * comes with a known count.
     */
    private Progress(boolean countKnown, long done, boolean totalKnown, long total, boolean complete) {
        this.done = done;
        this.total = total;
        this.countKnown = countKnown;
        this.totalKnown = totalKnown;
        this.complete = complete;
    }

    /**
     * Creates a new instance for an operation with given progression.
     * @param done the progress counter
     * @param total the total count for the operation
     * @param complete whether the operation has completed
     */
    public static Progress ofTotal(long done, long total, boolean complete) {
        // No check is made that done <= total or that total > 0. For example, ofTotal(50, 200,
        // false) shows 25%.
        return new Progress(true, done, true, total, complete);
    }

    /**
     * Creates a new instance for an operation with given progression
     * whose total size is not known.
     * @param done the progress counter
     * @param complete whether the operation has completed
     */
    public static Progress ofCount(long done, boolean complete) {
        // A total of 0 is only a placeholder here, so test isTotalKnown before dividing by it.
        return new Progress(true, done, false, 0, complete);
    }

    /**
     * Creates a new "empty" instance with the progress knowledge unset.
     */
    public static Progress empty() {
        // Marked complete even though neither counter is known.
        return new Progress(false, 0, false, 0, true);
    }

    /**
     * Returns the progress counter of the operation.
     */
    public long getDone() {
        return done;
    }

    /**
     * Returns the total counter for the operation.
     */
    public long getTotal() {
        return total;
    }

    /**
     * Returns true iff the total counter is known for the operation.
     */
    public boolean isTotalKnown() {
        return totalKnown;
    }

    /**
     * Returns true iff the progress counter is known for the operation.
     */
    public boolean isCountKnown() {
        return countKnown;
    }

    /**
     * Returns true if the operation has completed.
     */
    public boolean isComplete() {
        return complete;
    }
}
