// Stand-in for the host platform: DataEntityPropertyCollection.
package kd.bos.dataentity.metadata.clr;

public class DataEntityPropertyCollection extends java.util.ArrayList<kd.bos.dataentity.metadata.IDataEntityProperty> {
}
