/* ====== Cell ====== */

/*
 * Pooled node of a doubly linked list with a sentinel head.
 *
 * Every list (inventories, shop stock, quests, NPC routes, skills,
 * status effects) is a head cell taken from the pool with acquire();
 * its entries follow through next.  The head is never an entry: the
 * first entry is head.next, whose prev is the head.
 *
 *   id     item / equipment / skill / quest / status id
 *   amount owned count, skill use count, status owner
 *   kind   item type code (0 key item, 1 item, 2 equipment, 4, 5)
 *
 * release() only hands the cell back to the pool and leaves next
 * alone, so "for (c = head.next; c != null; c = c.next) c.release();"
 * works; acquire() resets the cell it hands out.
 */
public final class Cell {
    /**
     * A cell made for the pool starts as released, so a release() on it before any acquire()
     * returns at once instead of entering it into the pool twice.
     */
    private Cell()
    {
	this.reset();
	this.pooled = true;
    }

    // Skills of the whole party, the battle units, both inventories,
    // quests, shop stock and routes together stay far below this; when
    // the pool runs dry acquire() allocates a fresh cell instead
    private static final int POOL_SIZE = 256;

    private static Cell[] pool = null;
    private static int poolIndex = -1;

    static void init()
    {
	pool = new Cell[POOL_SIZE];
	poolIndex = pool.length - 1;
	for (int i = 0; i < pool.length; i++)
	    pool[i] = new Cell();
    }

    static Cell acquire()
    {
	if (pool == null)
	    init();
	Cell res;
	if (poolIndex >= 0) {
	    res = pool[poolIndex];
	    pool[poolIndex] = null;
	    poolIndex--;
	} else {
	    // Pool empty: this cell is only taken back by release() while the pool has a free slot.
	    res = new Cell();
	}
	res.reset();
	res.pooled = false;
	return res;
    }

    // Returns this cell (not the rest of its chain) to the pool
    final void release()
    {
	// A second release would put the same cell into the pool twice, and two later acquire() calls
	// would hand it to two lists.
	if (this.pooled)
	    return;
	this.pooled = true;
	// A full pool drops the cell and leaves it to the garbage collector. With pool still null
	// (init() not yet run), nothing is kept.
	if (pool != null && poolIndex < pool.length - 1) {
	    poolIndex++;
	    pool[poolIndex] = this;
	}
    }

    // Returns this cell and every cell after it to the pool
    final void dispose()
    {
	Cell c = this;
	while (c != null) {
	    // The successor is read before the release, so the walk does not depend on what happens to
	    // this cell once it is back in the pool.
	    Cell following = c.next;
	    c.release();
	    c = following;
	}
    }

    Cell next;
    Cell prev;
    int id;
    int amount;
    byte kind;

    private boolean pooled;

    final void reset()
    {
	this.next = null;
	this.prev = null;
	this.id = 0;
	this.amount = 0;
	this.kind = 0;
    }

    // Links c directly behind this cell
    final void insertAfter(Cell c)
    {
	c.prev = this;
	c.next = this.next;
	// No successor when c becomes the last entry.
	if (this.next != null)
	    this.next.prev = c;
	this.next = c;
    }

    // Takes this cell out of its list; next and prev are cleared
    final void unlink()
    {
	if (this.prev != null)
	    this.prev.next = this.next;
	if (this.next != null)
	    this.next.prev = this.prev;
	// Cleared so the removed cell keeps no path back into its old list.
	this.prev = null;
	this.next = null;
    }

    // Number of cells from this one to the end, this one included
    // (called on a head: entries + 1)
    final int size()
    {
	int count = 0;
	for (Cell c = this; c != null; c = c.next)
	    count++;
	return count;
    }

    // Entry with the given id behind this head, or null
    final Cell find(int id)
    {
	for (Cell c = this.next; c != null; c = c.next) {
	    if (c.id == id)
		return c;
	}
	return null;
    }

    // Cell index steps behind this one (0 = this), or null
    final Cell get(int index)
    {
	Cell c = this;
	while (c != null && index > 0) {
	    c = c.next;
	    index--;
	}
	return c;
    }

    // Cell to insertAfter() so the ids behind this head stay ascending:
    // the last cell whose successor is missing or has an id >= id
    final Cell findInsertPos(int id)
    {
	Cell c = this;
	// With ids 2, 5, 9 and id 5 this stops at the cell of 2, so the new cell goes in front of the
	// existing 5.
	while (c.next != null && c.next.id < id)
	    c = c.next;
	return c;
    }

    // Applies a script variable operator to the amount of entry id in
    // the list of head, adding the entry (sorted by id) when missing.
    // op: 6 =, 7 +=, 8 -=, 9 *=, 10 /=, 11 %=
    static void set(Cell head, int id, int op, int value)
    {
	// The find() runs first, so an id already in the list is never added twice.
	Cell c = head.find(id);
	if (c == null) {
	    c = acquire();
	    c.id = id;
	    head.findInsertPos(id).insertAfter(c);
	}
	switch (op) {
	case 6:
	    c.amount = value;
	    break;
	case 7:
	    c.amount += value;
	    break;
	case 8:
	    c.amount -= value;
	    break;
	case 9:
	    // Results that overflow wrap around as int arithmetic does.
	    c.amount *= value;
	    break;
	case 10:
	    // A zero divisor leaves amount unchanged instead of throwing ArithmeticException. The same
	    // holds for % below.
	    if (value != 0)
		c.amount /= value;
	    break;
	case 11:
	    if (value != 0)
		c.amount %= value;
	    break;
	// An unknown op still leaves a newly added entry in the list, with amount 0.
	default:
	    break;
	}
    }
}
