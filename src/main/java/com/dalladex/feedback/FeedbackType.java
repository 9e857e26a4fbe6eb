/*
 * Marks types with an annotation kept at runtime that requires a push policy and an integer cache
 * size, with no defaults.
 */
package com.dalladex.feedback;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface FeedbackType {
    PushPolicy pushPolicy();

    int cacheSize();
}
