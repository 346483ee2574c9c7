package util;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.Couple;

public final class MapUtils {

  private MapUtils() {}

  /** A map of the couples' keys to their values, kept in the order given. */
  @SuppressWarnings("unchecked")
  public static <K, V> Map<K, V> mapOf(final Couple... couples) {
    final Map<K, V> map = new LinkedHashMap<>();
    for (final Couple couple : couples) {
      map.put((K) couple.first, (V) couple.second);
    }
    return map;
  }
}
