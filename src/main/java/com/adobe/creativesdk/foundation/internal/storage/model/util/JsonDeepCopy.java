/*
 * Builds deep copies of org.json trees. Each overload walks its container, recurses through the
 * other overload into nested JSONObject and JSONArray values, and puts every other value into the
 * new container unchanged. The two overloads call each other, so an array inside an object inside
 * an array is copied at every level.
 */
package com.adobe.creativesdk.foundation.internal.storage.model.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deep copies of JSONObject and JSONArray trees.
 */
public class JsonDeepCopy {

    /**
     * Deep copy the whole JSONObject
     */
    public static JSONObject deepCopy(JSONObject src) {
        // A null source gives null rather than an empty object, and the array overload does the
        // same.
        if (src == null) {
            return null;
        }
        JSONObject dest = new JSONObject();
        String key;
        Object value;

        Iterator<String> i = src.keys();
        while (i.hasNext()) {
            key = i.next();
            try {
                value = src.get(key);
                // The exact class is compared, so a subclass of JSONObject or JSONArray is not
                // recursed into and is shared by reference like a leaf value.
                if (value.getClass().equals(JSONObject.class)) {
                    dest.put(key, deepCopy((JSONObject) value));
                } else if (value.getClass().equals(JSONArray.class)) {
                    dest.put(key, deepCopy((JSONArray) value));
                } else {
                    dest.put(key, value);
                }
            } catch (JSONException e) {
                // A key whose read or write fails is printed and left out of the copy, while the
                // remaining keys are still copied.
                e.printStackTrace();
            }
        }

        return dest;
    }

    /**
     * Deep copy inside the array
     */
    public static JSONArray deepCopy(JSONArray src) {
        if (src == null) {
            return null;
        }
        JSONArray dest = new JSONArray();

        int count = src.length();
        Object val;

        for (int i = 0; i < count; i++) {
            try {
                val = src.get(i);

                if (val.getClass().equals(JSONObject.class)) {
                    // Writing at index i places each copied element at the same position it had in
                    // the source.
                    dest.put(i, deepCopy((JSONObject)val));
                } else if (val.getClass().equals(JSONArray.class)) {
                    dest.put(i, deepCopy((JSONArray)val));
                } else {
                    dest.put(i,val);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return dest;
    }

}
