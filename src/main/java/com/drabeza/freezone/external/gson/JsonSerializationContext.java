package com.drabeza.freezone.external.gson;

import java.lang.reflect.Type;

/**
 * Context for serialization that is passed to a custom serializer during invocation of its
 * {@link JsonSerializer#serialize(Object, Type, JsonSerializationContext)}
 * method.
 *
 */
public interface JsonSerializationContext {
	/**
	 * Invokes default serialization on the specified object.
	 *
	 * @param src the object that needs to be serialized.
	 * @return a tree of {@link JsonElement}s corresponding to the serialized form of {@code src}.
	 */
	public JsonElement serialize(Object src);

	/**
	 * Invokes default serialization on the specified object passing the specified type information.
	 * It should never invoke {@link JsonSerializer#serialize(Object, Type, JsonSerializationContext)} method
	 * on the {@code src} since that will cause an infinite loop.
	 *
	 * @param src the object that needs to be serialized.
	 * @param typeOfSrc the actual genericized type of src object.
	 * @return a tree of {@link JsonElement}s corresponding to the serialized form of {@code src}.
	 */
	public JsonElement serialize(Object src, Type typeOfSrc);
}
