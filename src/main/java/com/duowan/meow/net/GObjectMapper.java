/*
 * Lazily builds one Jackson ObjectMapper under the class lock and shares it with every caller; it
 * also accepts a lone value where an array is expected and reads an empty string as a null object.
 */
package com.duowan.meow.net;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public final class GObjectMapper {
	private GObjectMapper() {
	}

	private static ObjectMapper mapper;

	public static synchronized ObjectMapper get() {
		if (mapper == null) {
			mapper = new ObjectMapper();
			// 忽略未知属性
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
			mapper.configure(DeserializationConfig.Feature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
		}
		return mapper;
	}
}
