/*
 * Marks methods for Tester's scan; runtime retention lets isAnnotationPresent find it by
 * reflection.
 */
package ca.pelvirex.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Test{
	String getValue() default "";
}
