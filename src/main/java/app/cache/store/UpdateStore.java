/*
 * Store of task records that can be found by name and created with an initial update-available
 * flag.
 */
package app.cache.store;

import app.model.TaskInfo;

import java.util.Collection;

public interface UpdateStore extends Store<TaskInfo> {

    Collection<TaskInfo> findByNames(String... names);

    TaskInfo create(String id, boolean updateAvailable);
}
