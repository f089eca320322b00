package kd.epm.eb.formplugin.control;

import kd.bos.form.field.BasedataEdit;

/** The model field of the control pages: a base data field on the models that also searches as the user types. */
public class ControlModelFuzzySearchCommon {
    private static final ControlModelFuzzySearchCommon INSTANCE = new ControlModelFuzzySearchCommon();

    public static ControlModelFuzzySearchCommon getInstance() {
        return INSTANCE;
    }

    private ControlModelFuzzySearchCommon() {
    }

    /** The model field's control, made anew so the page can add its own F7 and fuzzy search listeners. */
    public BasedataEdit reBuildBasedataEdit(String key) {
        BasedataEdit edit = new BasedataEdit();
        edit.setKey(key);
        edit.setFieldKey(key);
        edit.setDisplayProp("name");
        return edit;
    }
}
