/* Stand-in for the platform's command argument annotation, used only by ng/. */
package com.zalnoren.util.pcommands.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Argument {
	String description();

	boolean required() default true;
}
