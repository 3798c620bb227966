/**
 * The object pool used throughout the game. Initially, the pool allocates a
 * fixed number of objects; when these are depleted, batches of new objects of
 * the sentinel's type are added.
 * 
 * <p>
 * Whenever an object is requested from the pool, it is unlinked from the
 * list. Objects can be linked back into the list for later reuse.
 * 
 */
public class ObjectPool {

	/**
	 * Node that acts as the entrance and exit point of the pooled objects.
	 */
	private PoolNode sentinel;

	/**
	 * The number of objects created initially.
	 */
	private int initialSize;

	/**
	 * The batch size.
	 */
	private int growth;

	public ObjectPool(PoolNode sentinel, int initialSize, int growth) {
		this.sentinel = sentinel;
		// A sentinel linked to itself is an empty circular list. The sentinel itself is never
		// handed out.
		sentinel.prev = this.sentinel;
		sentinel.next = this.sentinel;

		// Add the skeleton objects to the sentinel node.
		for (int i = 0; i < initialSize; i++) {
			// The sentinel serves as the factory, so every pooled object has its type.
			sentinel.newInstance().insertAfter(this.sentinel);
		}

		this.initialSize = initialSize;
		this.growth = growth;
	}

	public PoolNode acquire() {

		// Check to see if the sentinel is the next node in the list.
		if (this.sentinel.equals(this.sentinel.next)) {

			// Add a batch of objects to the list.
			for (int i = 0; i < this.growth; i++) {
				sentinel.newInstance().insertAfter(sentinel);
			}
		}

		PoolNode temp = this.sentinel.next;
		// The acquired node keeps its old prev and next; they are stale until it is inserted
		// again.
		temp.unlink();
		return temp;
	}
}
