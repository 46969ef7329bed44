// Stand-in for the integration server's API (the host is not to be had here): only what the adapters use.
package de.lanritro.integration.adapter.annotations;

import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AdapterParameter {
    AdapterParameterDataType dataType();

    String displayName();

    String description();

    boolean optional();

    String defaultValue() default "";
}
