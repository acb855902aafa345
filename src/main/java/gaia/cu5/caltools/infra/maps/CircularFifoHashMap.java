package gaia.cu5.caltools.infra.maps;

import java.util.HashMap;

import org.apache.commons.collections.buffer.CircularFifoBuffer;

/**
 * HashMap that keeps at most bufferSize keys, evicting the oldest inserted key when full.
 */
public class CircularFifoHashMap<K,V> extends HashMap<K, V> implements CircularFifoMap<K, V> {

	private static final long serialVersionUID = 7863936733621915480L;
	
	/**
	 * Internal circular FIFO buffer to keep track of key put order, 
	 * key will be removed from this buffer if removed from the HashMap.
	   Used to get the first element added to the map, and entries are removed from the map 
	   once that element is replaced with a new element
	 */
	private final CircularFifoBuffer internalCircularFifoBuffer;
	
	public CircularFifoHashMap(int bufferSize){
		internalCircularFifoBuffer = new CircularFifoBuffer(bufferSize);
	}

	@SuppressWarnings("unchecked")
	@Override
	public V put(K key, V value) {
		// Eviction happens before the add, so a full map drops its oldest key even when the new
		// key is already present.
		if (internalCircularFifoBuffer.isFull()){
			super.remove(internalCircularFifoBuffer.get());
		}
		// Re-putting an existing key keeps its original position in the eviction order.
		if (!internalCircularFifoBuffer.contains(key)){
			internalCircularFifoBuffer.add(key);
		}
		return super.put(key,  value);
	}

	@Override
	public V remove(Object key) {
		// Keeps the buffer in step with the map so an explicitly removed key is not evicted later.
		internalCircularFifoBuffer.remove(key);
		return super.remove(key);
	}

}
