package kd.epm.eb.formplugin.control.bgavailablebalance.obj;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;

/**
 * Lays out a flex panel of the balance calculation page step by step: its alignment, size,
 * colours, border, padding and margin (a null side left as it is), and its items; get() gives the
 * panel. A cell is a panel holding a label with the text.
 */
public class FlexPanelBuilder {
    private static final AtomicLong KEYS = new AtomicLong();
    private static final int CELL_FONT_SIZE = 12;

    private final FlexPanelAp panel = new FlexPanelAp();
    private final Style style = new Style();
    private final Border border = new Border();
    private final Padding padding = new Padding();
    private final Margin margin = new Margin();

    private FlexPanelBuilder(String key) {
        panel.setKey(key);
        style.setBorder(border);
        style.setPadding(padding);
        style.setMargin(margin);
        panel.setStyle(style);
    }

    /** A panel of its own key laying its items out in a row. */
    public static FlexPanelBuilder build() {
        FlexPanelBuilder builder = new FlexPanelBuilder("flex" + KEYS.incrementAndGet());
        builder.panel.setDirection("row");
        return builder;
    }

    /** A row panel: its items justified as given, wrapped or not, of the width and height given (null or blank: as its content). */
    public static FlexPanelBuilder build(String justifyContent, boolean wrap, String width, String height) {
        FlexPanelBuilder builder = build();
        builder.panel.setJustifyContent(justifyContent);
        builder.panel.setWrap(wrap);
        if (width != null && !width.isEmpty()) {
            builder.panel.setWidth(new LocaleString(width));
        }
        builder.setHeight(height);
        return builder;
    }

    /** A panel of the page's layout (the key a control of the form has), its items in the direction given. */
    public static FlexPanelBuilder buildMainAp(String key, String direction, String justifyContent, String alignItems) {
        FlexPanelBuilder builder = new FlexPanelBuilder(key);
        builder.panel.setDirection(direction);
        builder.panel.setJustifyContent(justifyContent);
        builder.panel.setAlignItems(alignItems);
        return builder;
    }

    /** Makes the panel a cell showing the text, of the width and height given. */
    public FlexPanelBuilder addCell(String text, String width, String height) {
        return addCell(text, width, height, null, null, null, null, null);
    }

    /** Makes the panel a cell showing the text, with the border sides given. */
    public FlexPanelBuilder addCell(String text, String width, String height, String top, String right, String bottom, String left) {
        return addCell(text, width, height, top, right, bottom, left, null);
    }

    /** Makes the panel a cell showing the text in the colour given (null: the label's own), with the border sides given. */
    public FlexPanelBuilder addCell(String text, String width, String height, String top, String right, String bottom, String left,
            String foreColor) {
        panel.setAlignItems("center");
        panel.setWidth(new LocaleString(width));
        setHeight(height);
        addBorder(top, right, bottom, left);
        LabelAp label = new LabelAp();
        label.setKey(panel.getKey() + "_label");
        label.setName(new LocaleString(text));
        label.setFontSize(CELL_FONT_SIZE);
        label.setAutoTextWrap(false);
        if (foreColor != null) {
            label.setForeColor(foreColor);
        }
        panel.getItems().add(label);
        return this;
    }

    /** The same border on every side. */
    public FlexPanelBuilder addBorder(String all) {
        return addBorder(all, all, all, all);
    }

    public FlexPanelBuilder addBorder(String top, String right, String bottom, String left) {
        setSides(border::setTop, border::setRight, border::setBottom, border::setLeft, top, right, bottom, left);
        return this;
    }

    public FlexPanelBuilder addPadding(String top, String right, String bottom, String left) {
        setSides(padding::setTop, padding::setRight, padding::setBottom, padding::setLeft, top, right, bottom, left);
        return this;
    }

    public FlexPanelBuilder addMargin(String top, String right, String bottom, String left) {
        setSides(margin::setTop, margin::setRight, margin::setBottom, margin::setLeft, top, right, bottom, left);
        return this;
    }

    /** Sets each side given; a null side stays as it is. */
    private static void setSides(Consumer<String> setTop, Consumer<String> setRight, Consumer<String> setBottom,
            Consumer<String> setLeft, String top, String right, String bottom, String left) {
        if (top != null) {
            setTop.accept(top);
        }
        if (right != null) {
            setRight.accept(right);
        }
        if (bottom != null) {
            setBottom.accept(bottom);
        }
        if (left != null) {
            setLeft.accept(left);
        }
    }

    public FlexPanelBuilder setBackColor(String backColor) {
        panel.setBackColor(backColor);
        return this;
    }

    public FlexPanelBuilder setRadius(String radius) {
        panel.setRadius(radius);
        return this;
    }

    public FlexPanelBuilder setOverflow(String overflow) {
        panel.setOverflow(overflow);
        return this;
    }

    public FlexPanelBuilder setJustifyContent(String justifyContent) {
        panel.setJustifyContent(justifyContent);
        return this;
    }

    public FlexPanelBuilder setName(String name) {
        panel.setName(new LocaleString(name));
        return this;
    }

    /** The height; null or blank: as its content. */
    public FlexPanelBuilder setHeight(String height) {
        if (height != null && !height.isEmpty()) {
            panel.setHeight(new LocaleString(height));
        }
        return this;
    }

    /** Adds the control as the next item; null adds nothing. */
    public FlexPanelBuilder addItems(ControlAp<?> item) {
        if (item != null) {
            panel.getItems().add(item);
        }
        return this;
    }

    /** Adds the panel as the next item when the condition holds for it. */
    public FlexPanelBuilder addItems(FlexPanelAp item, Predicate<FlexPanelAp> condition) {
        return condition.test(item) ? addItems(item) : this;
    }

    public FlexPanelAp get() {
        return panel;
    }
}
