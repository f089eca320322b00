package kd.epm.eb.common.pageinteraction.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/** A control added at run time: its caption, its key (sign) and the values it carries for the page. */
public class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String sign;
    private final Map<String, Object> userObjects = new LinkedHashMap<>();

    public Element() {
    }

    public Element(String name, String sign) {
        this.name = name;
        this.sign = sign;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void addUserObject(String key, Object value) {
        userObjects.put(key, value);
    }

    public Map<String, Object> getUserObjects() {
        return userObjects;
    }

    /** The control of the element on the view: keyed by its sign, bound to the view and its model. */
    public Control getControl(IFormView view) {
        return bind(new Control(), view);
    }

    protected <T extends Control> T bind(T control, IFormView view) {
        control.setKey(sign);
        control.setView(view);
        control.setModel(view == null ? null : view.getModel());
        return control;
    }
}
