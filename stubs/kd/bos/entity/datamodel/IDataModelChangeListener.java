// Stand-in for the host platform: what hears the changes of a form's data model (form plug-ins).
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Every callback is an empty default; listeners override only the events they handle.
 */
public interface IDataModelChangeListener {
    default void beforePropertyChanged(PropertyChangedArgs e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    default void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    default void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    default void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
    }

    default void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
    }
}
