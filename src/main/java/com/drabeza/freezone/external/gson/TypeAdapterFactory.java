package com.drabeza.freezone.external.gson;

import com.drabeza.freezone.external.gson.reflect.TypeToken;

/**
 * Creates type adapters for type constructors.
 *
 * <p>Note that the {@code create} method should return {@code null} if it
 * does not support the supplied type.
 */
public interface TypeAdapterFactory {

	/**
	 * Returns a new type adapter for {@code type}, or null if this factory doesn't
	 * support {@code type}.
	 */
	<T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
