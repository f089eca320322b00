// Stand-in for the host platform: ListSelectedRowCollection.
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection extends java.util.ArrayList<ListSelectedRow> {
}
