/**
 * A node of the doubly linked list used by the object pool.
 */
public abstract class PoolNode {

	/**
	 * Previous node in the list.
	 */
	public PoolNode prev;

	/**
	 * Next node in the list.
	 */
	public PoolNode next;

	/**
	 * Sequential number of this node.
	 */
	public int instanceNumber;

	/**
	 * Total number of nodes created.
	 */
	private static int instanceCount = 0;

	public abstract PoolNode newInstance();

	public PoolNode() {

		// Set a unique order number.
		instanceNumber = instanceCount;

		// Increment the count of the number of nodes.
		instanceCount++;
	}

	public void insertAfter(PoolNode node) {
		this.prev = node;
		this.next = node.next;

		// This must run before node.next is reassigned. Swapping the two lines would make
		// this.prev point at this node itself.
		node.next.prev = this;
		node.next = this;
	}

	public void unlink() {
		// The node must currently be in a list. Its own links are left unchanged.
		this.prev.next = this.next;
		this.next.prev = this.prev;
	}
}
