// Stand-in for the host platform: a list column of text computed per row.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends AbstractColumnDesc {
    private static final long serialVersionUID = 1L;

    public DynamicTextColumnDesc(String key) {
        super(key);
    }
}
