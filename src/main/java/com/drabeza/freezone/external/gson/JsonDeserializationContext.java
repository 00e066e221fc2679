package com.drabeza.freezone.external.gson;

import java.lang.reflect.Type;

/**
 * Context for performing custom deserialization from Json. An instance of this interface is passed
 * in when a custom deserializer invokes {@link JsonDeserializer#deserialize(JsonElement, Type,
 * JsonDeserializationContext)} method.
 *
 */
public interface JsonDeserializationContext {

	/**
	 * Invokes default deserialization on the specified object. It should never
	 * invoke {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)} method since that will result in an
	 * infinite recursion.
	 *
	 * @param <T> the type of the desired object
	 * @param json the parse tree
	 * @param typeOfT The type of the Object to deserialize to
	 * @return The deserialized object of type T
	 * @throws JsonParseException
	 */
	public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
