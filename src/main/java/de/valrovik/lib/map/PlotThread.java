/*
 * A background frame loop that has the native plotter fill one reused PlotResult and hands it to
 * the listener. isRunnable runs plotMap, doFrame clears the stale flag, and onTick reports either
 * onSkipped or onResult; FrameLoopThread decides when each hook runs.
 */
package de.valrovik.lib.map;

import android.os.Process;

import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.thread.FrameLoopThread;

public class PlotThread extends FrameLoopThread {

    public interface PlotListener {
        void onResult(PlotResult result);
        void onSkipped();
    }

    private static final Plotter plotter = JNIGlue.getInstance();

    /**
     * The same object is refilled on every frame, so listeners copy what they need from it.
     */
    private final PlotResult result = new PlotResult();
    private final PlotListener listener;

    public PlotThread(PlotListener listener) {
        super("PlotThread", Process.THREAD_PRIORITY_BACKGROUND);
        this.listener = listener;
    }

    @Override
    protected boolean isRunnable() {
        return plotter.plotMap(result);
    }

    @Override
    protected void doFrame() {
        result.stale = false;
    }

    // a stale result is reported as skipped, otherwise the result is handed on
    @Override
    protected void onTick(boolean renderable, long elapsedMs) {
        if (result.stale) {
            listener.onSkipped();
        } else {
            listener.onResult(result);
        }
    }

 }
