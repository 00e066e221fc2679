package com.drabeza.freezone.external.gson;

import java.lang.reflect.Type;

/**
 * Interface representing an instance creator. Instance creators are needed only when you want to
 * register a custom deserializer (using
 * {@link GsonBuilder#registerTypeAdapter(Type, Object)}) for a parameterized type or for
 * a type for which the Gson deserializer needs a custom instance creator (not common).
 *
 */
public interface InstanceCreator<T> {
	public T createInstance(Type type);
}
