package kd.epm.eb.formplugin.erp.receive;

import kd.bos.dataentity.entity.DynamicObject;

/** One step of a loop over new entry rows: the row's index and its row object. */
public class ForObject {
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
