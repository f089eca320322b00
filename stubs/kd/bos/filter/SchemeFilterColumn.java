// Stand-in for the host platform: a column of a filter scheme.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {
    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }
}
