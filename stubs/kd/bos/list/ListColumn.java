// Stand-in for the host platform: a column of a list on one field.
package kd.bos.list;

public class ListColumn extends AbstractListColumn {
}
