/*
 * Contract for registering and removing listeners that are told when something changes.
 */
package de.valrovik.lib.app;

public interface ChangeNotifier {

    interface ChangeListener {
        void onChanged();
    }

    void addListener(ChangeListener listener);

    void removeListener(ChangeListener listener);
}
