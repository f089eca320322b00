// Stand-in for the host platform: what hears a form's data model choose its entity type and create its
// data (form plug-ins).
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;

public interface IDataModelListener {
    /** The model asks for its entity type; a listener may give another one. */
    default void getEntityType(GetEntityTypeEventArgs e) {
    }

    /** The model creates new data; a listener may give the data entity to use. */
    default void createNewData(BizDataEventArgs e) {
    }

    /** The model loads a bill's data by its primary key. */
    default void loadData(LoadDataEventArgs e) {
    }

    /** A row of an import file is about to be imported into the model. */
    default void beforeImportData(BeforeImportDataEventArgs e) {
    }
}
