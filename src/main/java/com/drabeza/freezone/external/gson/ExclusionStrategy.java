package com.drabeza.freezone.external.gson;

/**
 * This interface is exposed as a mechanism to deny certain fields and types during serialization
 * / deserialization. See
 * {@link GsonBuilder#setExclusionStrategies(ExclusionStrategy...)} and
 * {@link GsonBuilder#addDeserializationExclusionStrategy(ExclusionStrategy)} and
 * {@link GsonBuilder#addSerializationExclusionStrategy(ExclusionStrategy)} for
 * mechanisms to register.
 *
 */
public interface ExclusionStrategy {

	/**
	 * @param fieldAttributes the field object that is under test
	 * @return true if the field should be ignored; otherwise false
	 */
	public boolean shouldSkipField(FieldAttributes fieldAttributes);

	/**
	 * @param clazz the class object that is under test
	 * @return true if the class should be ignored; otherwise false
	 */
	public boolean shouldSkipClass(Class<?> clazz);

}
