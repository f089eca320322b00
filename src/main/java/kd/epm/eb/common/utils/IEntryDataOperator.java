package kd.epm.eb.common.utils;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/** For plug-ins that fill an entry of their form anew, row by row. */
public interface IEntryDataOperator {

    IFormView getView();

    /** One row being filled: its index and its record. */
    class ForObject {
        private final int forIndex;
        private final DynamicObject forRowObjet;

        public ForObject(int forIndex, DynamicObject forRowObjet) {
            this.forIndex = forIndex;
            this.forRowObjet = forRowObjet;
        }

        public int getForIndex() {
            return forIndex;
        }

        public DynamicObject getForRowObjet() {
            return forRowObjet;
        }
    }

    /** Empties the entry, adds count rows and lets the filler set each. */
    default void reloadEntryData(String entryKey, int count, Consumer<ForObject> filler) {
        IDataModel model = getView().getModel();
        model.deleteEntryData(entryKey);
        if (count <= 0) {
            return;
        }
        model.batchCreateNewEntryRow(entryKey, count);
        for (int i = 0; i < count; i++) {
            filler.accept(new ForObject(i, model.getEntryRowEntity(entryKey, i)));
        }
    }
}
