package app.update.status;

/**
 * Object reporting the status of an operation on the map.
 * A Status object is a 2-tuple state/reason.
 */
public class Status
{
    /**
     * State space for the status.
     */
    public enum State
    {
        Idle,                  // nothing done yet
        UpdateAvailable,       // newer version of the map is available

        Downloading,           // download in progress
        DownloadFailure,
        DownloadCancelled,
        Downloaded,            // map files successfully downloaded

        Verifying,             // verification in progress
        VerificationFailure,
        Verified,              // map files successfully verified

        Installing,            // installation in progress
        InstallationFailure,
        InstallationCancelled,
        Installed,             // map files successfully installed
    }

    /**
     * Reasons for the failure of an operation.
     */
    public enum Reason
    {
        None,         // no reason is set
        NoUpdate,     // no update available
        Network,      // operation failed due to network issue
        NoSpace,      // file operation failed due to lack of disk space
        File,         // file operation failed unexpectedly
        Verification, // data verification failed
        Unknown,      // unknown reason for failure or disabled state
    }

    /**
     * State and reason are not checked against each other, so a failure state may carry
     * Reason.None.
     */
    private final State state;
    private final Reason reason;

    /**
     * Creates a new instance in the given state, with reason set to
     * the default (None) value.
     * @param state the new status state
     */
    public Status(State state) {
        this(state, Reason.None);
    }

    /**
     * Creates a new instance with provided state and reason.
     * @param state the new status state
     * @param reason the new status reason
     */
    public Status(State state, Reason reason) {
        this.state = state;
        this.reason = reason;
    }

    /**
     * Returns the reason attached to this status instance.
     */
    public Reason getReason() {
        return reason;
    }

    /**
     * Returns the state of this status instance.
     */
    public State getState() {
        return state;
    }

    /**
     * Tells whether the state in this instance indicates some operation
     * has failed.
     */
    public boolean isFailed() {
        // Cancellations count as failures, so they also make isDone true. The reason is not
        // consulted.
        switch (state)
        {
            case DownloadFailure:
            case DownloadCancelled:
            case VerificationFailure:
            case InstallationFailure:
            case InstallationCancelled:
                return true;

            default:
                return false;
        }
    }

    /**
     * Tells whether the state in this instance indicates some operation
     * has completed.
     */
    public boolean isDone() {
        if (isFailed()) {
            return true;
        }
        // Downloaded and the in-progress states are not done. Among successes, only Verified and
        // Installed end an operation. Idle and UpdateAvailable are neither failed nor done.
        return state == State.Verified || state == State.Installed;
    }
}
