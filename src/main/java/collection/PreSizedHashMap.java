package collection;

import java.util.HashMap;

/**
 * A HashMap with room for the given number of entries without resizing.
 */
public class PreSizedHashMap<K, V> extends HashMap<K, V> {

  private static final float LOAD_FACTOR = 0.75f;

  public PreSizedHashMap(int expectedSize) {
    super((int) Math.ceil(expectedSize / LOAD_FACTOR), LOAD_FACTOR);
  }
}
