package com.drabeza.freezone.external.gson.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that indicates this member should be serialized to JSON with the provided name
 * value as its field name.
 * <p>
 *   This annotation will override any {@link FieldNamingStrategy}, including the default field
 *   naming policy, that may have been set on the {@code Gson} instance. A different naming
 *   policy can set using the {@code GsonBuilder} class. See {@link com.drabeza.freezone.external.gson.GsonBuilder#setFieldNamingPolicy(com.drabeza.freezone.external.gson.FieldNamingPolicy)}
 *   or {@link com.drabeza.freezone.external.gson.GsonBuilder#setFieldNamingStrategy(FieldNamingStrategy)} for
 *   more information.
 * </p>
 * <p>
 * Here is an example of how this annotation is meant to be used:
 * </p>
 * <pre>
 * public class SomeClassWithFields {
 *   {@literal @}SerializedName("name") private final String someField;
 *   private final String someOtherField;
 *
 *   public SomeClassWithFields(String a, String b) {
 *     this.someField = a;
 *     this.someOtherField = b;
 *   }
 * }
 * </pre>
 * <p>
 * The following shows the output that is generated when serializing an instance of the above
 * example class:
 * </p>
 * <pre>
 * SomeClassWithFields objectToSerialize = new SomeClassWithFields("a", "b");
 * String jsonRepresentation = new Gson().toJson(objectToSerialize);
 * System.out.println(jsonRepresentation);
 *
 * ===== OUTPUT =====
 * {"name":"a","someOtherField":"b"}
 * </pre>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerializedName {


	/**
	 * @return the desired name of the field when it is serialized
	 */
	String value();

}
