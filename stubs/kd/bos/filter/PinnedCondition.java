// Stand-in for the host platform: a condition pinned on a filter container: a caption and its value.
package kd.bos.filter;

public class PinnedCondition {
    private final String caption;
    private final String value;

    public PinnedCondition(String caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    @Override
    public String toString() {
        return caption + ": " + value;
    }
}
