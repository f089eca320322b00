// Stand-in for the host platform: listens after a base data field's selection.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
