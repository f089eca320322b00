// Stand-in for the host platform: marks an API that the SDK deprecates.
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
}
