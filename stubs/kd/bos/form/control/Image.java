// Stand-in for the host platform: an image.
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        state(getKey() + ".url", url);
    }
}
