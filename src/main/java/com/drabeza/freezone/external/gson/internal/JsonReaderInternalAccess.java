package com.drabeza.freezone.external.gson.internal;

import com.drabeza.freezone.external.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Internal-only APIs into {@link JsonReader}.
 */
public abstract class JsonReaderInternalAccess {
	public static JsonReaderInternalAccess INSTANCE;

	/**
	 * Changes the type of the current {@link JsonToken} from {@code
	 * JsonToken.NAME} to {@code JsonToken.STRING}.
	 *
	 * @throws IOException if {@code reader} is malformed.
	 */
	public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
