package app.schedule.api;

import app.update.status.Progress;

public interface Scheduler {


    void checkUpdate(int id, Callback callback);

    void scheduleUpdate(int id, UpdateFrequency frequency, Callback callback);

    void readLastCheck(int id, Callback callback);

    enum UpdateFrequency {Never, Daily, Weekly, Monthly}


    interface Callback {
        void onProgress(int id, Progress status);


        void onDone(int id);


        void onError(int id, Exception e);

    }
}
