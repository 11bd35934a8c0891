package unnamed;

import java.util.HashMap;

/**
 * Request parameters: a plain map of names to values.
 */
public class ParamMap<K, V> extends HashMap<K, V> {
}
