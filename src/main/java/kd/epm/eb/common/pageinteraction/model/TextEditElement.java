/*
 * Describes a text field with an entity to select from, made at run time from a name, a sign and
 * the entity number. Each look setter keeps the value in its own field and also passes it to
 * addUserObject under a key spelled like that field. Height, width and style go to addUserObject
 * alone. getControl passes a new TextEdit and the view through bind.
 */
package kd.epm.eb.common.pageinteraction.model;

import kd.bos.form.IFormView;
import kd.bos.form.field.TextEdit;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

/** A text/F7 field added at run time: the entity it selects from and how it looks. */
public class TextEditElement extends Element {
    private Boolean showLabel;
    private String emptyText;
    private Integer fontSize;
    private String fieldTextAlign;
    private String labelDirection;
    /**
     * A primitive, so it reads 0 until set, while the Boolean, Integer and String fields above
     * read null.
     */
    private int fieldStyle;
    private Boolean quickAddNew;
    private String icon;
    private String fieldBackColor;
    /**
     * Also primitive, so it is false until setMustInput is called.
     */
    private boolean mustInput;

    /**
     * Set only by the constructor; of these two, only number can change later.
     */
    private String entityNumber;
    private String number;

    public TextEditElement(String name, String sign, String entityNumber) {
        super(name, sign);
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setShowLabel(Boolean showLabel) {
        this.showLabel = showLabel;
        addUserObject("showLabel", showLabel);
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
        addUserObject("emptyText", emptyText);
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
        addUserObject("fontSize", fontSize);
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
        addUserObject("fieldTextAlign", fieldTextAlign);
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
        addUserObject("labelDirection", labelDirection);
    }

    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
        addUserObject("fieldStyle", fieldStyle);
    }

    public void setQuickAddNew(Boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
        addUserObject("quickAddNew", quickAddNew);
    }

    public void setIcon(String icon) {
        this.icon = icon;
        addUserObject("icon", icon);
    }

    public void setFieldBackColor(String fieldBackColor) {
        this.fieldBackColor = fieldBackColor;
        addUserObject("fieldBackColor", fieldBackColor);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        addUserObject("mustInput", mustInput);
    }

    /**
     * Unlike the setters above, these three keep no field; the value goes only to addUserObject.
     */
    public void setHeight(LocaleString height) {
        addUserObject("height", height);
    }

    public void setWidth(LocaleString width) {
        addUserObject("width", width);
    }

    public void setStyle(Style style) {
        addUserObject("style", style);
    }

    /** The field's text box on the view. */
    @Override
    public TextEdit getControl(IFormView view) {
        // Each call makes a fresh TextEdit rather than reusing one.
        return bind(new TextEdit(), view);
    }
}
