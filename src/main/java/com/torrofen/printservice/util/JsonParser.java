package com.torrofen.printservice.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads JSON into plain classes with public fields named like the JSON keys: String fields take
 * any value as text, number and boolean fields their value, List fields (with their element type
 * as type argument) arrays, and fields of other classes nested objects. Keys without a field are
 * ignored, and fields without a key keep their default.
 */
public class JsonParser {

	/**
	 * Parses a JSON object from the stream into a new instance of type; null when the stream is
	 * not such JSON.
	 */
	public static Object parse(InputStream stream, Class<?> type) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int count;
			while ((count = stream.read(chunk)) != -1) {
				buffer.write(chunk, 0, count);
			}
			return toObject(new JSONObject(buffer.toString("UTF-8")), type);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Object toObject(JSONObject json, Class<?> type) throws Exception {
		Object result = type.newInstance();
		for (Field field : type.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName()) || json.isNull(field.getName())) {
				continue;
			}
			field.set(result, toValue(json.get(field.getName()), field.getType(), field.getGenericType()));
		}
		return result;
	}

	private static Object toValue(Object value, Class<?> type, Type genericType) throws Exception {
		if (type == String.class) {
			return value.toString();
		}
		if (type == int.class || type == Integer.class) {
			return ((Number) value).intValue();
		}
		if (type == long.class || type == Long.class) {
			return ((Number) value).longValue();
		}
		if (type == double.class || type == Double.class) {
			return ((Number) value).doubleValue();
		}
		if (type == boolean.class || type == Boolean.class) {
			return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
		}
		if (List.class.isAssignableFrom(type)) {
			Type elementType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.isNull(i) ? null : toValue(array.get(i), (Class<?>) elementType, elementType));
			}
			return list;
		}
		return toObject((JSONObject) value, type);
	}

}
