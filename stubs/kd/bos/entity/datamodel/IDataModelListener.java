// Stand-in for the host platform: what hears a form's data model create its data (form plug-ins).
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.BizDataEventArgs;

public interface IDataModelListener {
    /** The model creates new data; a listener may give the data entity to use. */
    default void createNewData(BizDataEventArgs e) {
    }
}
