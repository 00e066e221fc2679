package com.drabeza.freezone.external.gson;

import java.lang.reflect.Field;

/**
 * A mechanism for providing custom field naming: translates a Java field into the
 * JSON field name used by serialization and expected by deserialization.
 */
public interface FieldNamingStrategy {
	/**
	 * Translates the field name into its JSON field name representation.
	 *
	 * @param f the field object that we are translating
	 * @return the translated field name.
	 */
	public String translateName(Field f);
}
