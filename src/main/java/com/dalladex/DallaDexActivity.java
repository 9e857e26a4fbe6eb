/*
 * Runtime-visible annotation on activity classes, read by BaseActivity.onCreate to build the
 * content view through TopBarViewCreator.
 */
package com.dalladex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
public @interface DallaDexActivity {

	int layout();

	int title();

	int flag() default 0;
}
