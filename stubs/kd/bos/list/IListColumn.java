// Stand-in for the host platform: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    /** Where the column shows: a sum of flags, 0 for hidden (the field is still loaded). */
    void setVisible(int visible);

    void setTextAlign(String textAlign);
}
