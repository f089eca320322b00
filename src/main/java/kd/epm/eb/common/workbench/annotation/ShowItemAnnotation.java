package kd.epm.eb.common.workbench.annotation;

public @interface ShowItemAnnotation {
}
