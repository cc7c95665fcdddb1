package ca.gc.dfatd.travel.android.json;

import ca.gc.dfatd.travel.android.utils.ErrorUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFields {
    private static final String TAG = JsonFields.class.getSimpleName();

    /**
     * Same as the four-argument form with throwIfMissing false.
     */
    public static Object getValue(JSONObject jo, String name, Class<?> type) throws JSONException {
        return getValue(jo, name, type, false);
    }

    /**
     * getValue with the result typed as the requested class.
     */
    public static <T> T getField(JSONObject jo, String name, Class<T> type) throws JSONException {
        return type.cast(getValue(jo, name, type));
    }

    public static Object getValue(JSONObject jo, String name, Class<?> type, boolean throwIfMissing) throws JSONException {
        Object value = null;
        try {
            // In org.json, isNull is true both for an absent name and for a JSON null. Both cases
            // get the type's default below: "", 0, 0L, false, or an empty array or object; an absent
            // name with throwIfMissing is read anyway, so that its "No value" exception is thrown.
            boolean isNull = jo.isNull(name) && (jo.has(name) || !throwIfMissing);
            if (type == String.class) {
                value = isNull ? "" : jo.getString(name);
            } else if (type == Integer.class) {
                value = isNull ? 0 : jo.getInt(name);
            } else if (type == Long.class) {
                value = isNull ? 0l : jo.getLong(name);
            } else if (type == Boolean.class) {
                value = isNull ? false : jo.getBoolean(name);
            } else if (type == JSONArray.class) {
                value = isNull ? new JSONArray() : jo.getJSONArray(name);
            } else if (type == JSONObject.class) {
                value = isNull ? new JSONObject() : jo.getJSONObject(name);
            } else {
                // Not a JSONException, so the catch below never swallows it.
                throw new UnsupportedOperationException("Class type " + type + " not supported yet");
            }
        } catch (JSONException e) {
            String message = ErrorUtils.describe(e);
            // a missing value yields its default unless the caller asked for it to be thrown
            if (!(message.contains("not found") || message.contains("No value")) || throwIfMissing) {
                throw e;
            }
        }
        return value;
    }
}
