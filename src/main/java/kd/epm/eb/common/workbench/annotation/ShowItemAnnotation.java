package kd.epm.eb.common.workbench.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a toolbar item key of the workbench report; "always" keeps the item shown. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ShowItemAnnotation {
    String value() default "";
}
