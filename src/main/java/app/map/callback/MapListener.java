/*
 * Callback contract for clearing or registering geofences. Results come back as
 * nothing-to-register, cleared, or a registered count.
 */
package app.map.callback;

public interface MapListener {
    void clearGeofences(ProgressCallback observer);
    void registerGeofences(ProgressCallback observer);

    interface ProgressCallback {
        void onNothingToRegister();
        void onCleared();
        void onRegistered(int count);
    }
}
