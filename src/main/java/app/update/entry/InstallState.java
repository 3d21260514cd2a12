package app.update.entry;

/**
 * Installation state of map entries.
 */
public enum InstallState
{
    /**
     * These comments only name the states. No transitions between them are enforced here.
     */
    Unknown,               // information not available
    Installing,            // installation in progress
    Installed,             // installed on the device
    Uninstalling,          // uninstallation in progress
}
