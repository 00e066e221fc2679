package com.drabeza.freezone.external.gson.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that indicates this member should be exposed for JSON serialization or
 * deserialization.
 * <p>
 * <pre>
 *  public class User {
 *
 *    <b>&#064;Expose</b> private String firstName;
 *    <b>&#064;Expose(serialize = false)</b> private String lastName;
 *    <b>&#064;Expose(serialize = false, deserialize = false)</b> private String emailAddress;
 *    private String password;
 *  }
 * </pre>
 * </p>
 *
 * @see GsonBuilder#excludeFieldsWithoutExposeAnnotation()
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Expose {

	/**
	 * If {@code true} the field marked with this annotation is written out in the JSON while
	 * serializing. If {@code false} the field marked with this annotation is skipped from the
	 * serialized output. Defaults to {@code true}
	 */
	public boolean serialize() default true;

	/**
	 * If {@code true} the field marked with this annotation is deserialized from the JSON.
	 * If {@code false} the field marked with this annotation is skipped during deserialization.
	 * Defaults to {@code true}
	 */
	public boolean deserialize() default true;
}
