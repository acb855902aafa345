/*
 * Map interface that only redeclares put from Map, adding no other members.
 */
package gaia.cu5.caltools.infra.maps;

import java.util.Map;

public interface CircularFifoMap<K, V> extends Map<K, V> {
	public V put(K key, V value);
}
