package com.welvilio.agent.android.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stamped on {@code Agent} by the class rewriter, the app's build tool that instruments the app's
 * code; {@code version} names the rewriter. "Null" means that no rewriter ran.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassRewriter {
    /**
     * The string "Null" is used because an annotation member cannot default to null.
     */
    String version() default "Null";
}
