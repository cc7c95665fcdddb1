/*
 * Wraps a HashMap from string keys to arbitrary objects. Null keys and values are accepted, and
 * access is unsynchronized.
 */
package ca.gc.dfatd.travel.android.utils;

import java.util.HashMap;
import java.util.Map;

public class KeyValueStore {
  private static final String TAG = KeyValueStore.class.getSimpleName();

  private Map<String, Object> store = new HashMap<String, Object>();

  public final Object get(final String key) {
    return store.get(key);
  }

  public final Object getOrDefault(final String key, final Object defaultValue) {
    // Uses containsKey, so a key stored with a null value returns null, not the default.
    return store.containsKey(key) ? store.get(key) : defaultValue;
  }

  public final void remove(final String key) {
    store.remove(key);
  }

  public final void put(final String key, final Object value) {
    store.put(key, value);
  }
}
