package raltavio.util.dcfl.bind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the accepted parameter counts of a DCFL function.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterCount {
    // The functions shown also check the count inside invoke, so this annotation is not their only
    // guard.
    int[] value() default {};
}
