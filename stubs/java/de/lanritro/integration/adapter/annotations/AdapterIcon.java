// Stand-in for the integration server's API (the host is not to be had here): only what the adapters use.
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AdapterIcon {
    String icon16();

    String icon24();

    String icon32();

    String icon48();
}
