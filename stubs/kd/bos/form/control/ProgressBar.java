// Stand-in for the host platform: a progress bar: once started, it asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        state(getKey() + ".started", true);
    }

    public void setPercent(int percent, String text) {
        state(getKey() + ".percent", percent + (text == null ? "" : " " + text));
    }
}
