package com.drabeza.freezone.external.gson;

import java.lang.reflect.Type;

/**
 * Interface for a Json deserializer. Classes implementing this interface are
 * used during deserialization process to handle Json fields of the specified
 * type.
 *
 */
public interface JsonDeserializer<T> {

	/**
	 * Gson invokes this call-back method during deserialization when it encounters a field of the
	 * specified type.
	 * <p>
	 * In the implementation of this call-back method, you should consider invoking
	 * {@link JsonDeserializationContext#deserialize(JsonElement, Type)} method to create objects
	 * for any non-trivial field of the returned object. However, you should never invoke it on the
	 * dJsonElement, since that will cause infinite recursion.
	 * 
	 * @param dJsonElement The Json data for deserialization
	 * @param typeOfT The type of the object
	 * @param context
	 * @return a deserialized object of the specified type typeOfT which is a subclass of T
	 * @throws JsonParseException if any unexpected error occur. This will propagate to the top-level
	 */
	public T deserialize(JsonElement dJsonElement, Type typeOfT,
							JsonDeserializationContext context) throws JsonParseException;
}
