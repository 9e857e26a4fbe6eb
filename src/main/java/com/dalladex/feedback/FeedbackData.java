/*
 * Marks fields with an annotation kept at runtime, so reflection can read it; its optional name
 * defaults to the empty string.
 */
package com.dalladex.feedback;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FeedbackData {
    String name() default "";
}
