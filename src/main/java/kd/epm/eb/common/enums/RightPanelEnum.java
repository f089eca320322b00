package kd.epm.eb.common.enums;

/** The panels that open on the right of a report. */
public enum RightPanelEnum {
    PERIODDISTRIBUTION, ATTACHMENT, EXAMINE
}
