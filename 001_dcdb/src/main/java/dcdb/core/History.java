/*
 * Forms a chain of commit points linked from older to newer, each with a reference count and a
 * list of Entry callbacks. A history starts with one reference held while it is current. age links
 * it to its successor, takes a reference on that successor and drops the initial one. When a count
 * reaches zero, every remembered entry is told to forget the history and the reference on the next
 * history is released, which can release the later ones in turn.
 */
package dcdb.core;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class History implements Comparable<History> {
  private final long sequence;

  /**
   * Set once by age; null while this is still the current history.
   */
  private History nextHistory;

  private static final class EntryNode {
    final EntryNode next;
    final Entry entry;

    EntryNode(EntryNode next, Entry entry) {
      this.next = next;
      this.entry = entry;
    }
  }

  public static interface Entry {
    void forget(History history);
  }

  // The initial reference is held while this is the current history.
  private final AtomicInteger refCount = new AtomicInteger(1);

  private final AtomicReference<EntryNode> entryList = new AtomicReference<>(null);

  public History(long sequence) {
    this.sequence = sequence;
  }

  /**
   * Get the sequence number.
   */
  long getSequence() {
    return sequence;
  }

  @Override
  public int compareTo(History other) {
    if (sequence < other.sequence)
      return -1;
    if (sequence > other.sequence)
      return 1;
    return 0;
  }

  public boolean before(History other) {
    return sequence < other.sequence;
  }

  public boolean after(History other) {
    return sequence > other.sequence;
  }

  public History getNextHistory() {
    return nextHistory;
  }

  public void age(History nextHistory) {
    History nh = this.nextHistory;
    // A history can age only once, so the chain never branches.
    if (nh != null)
      throw new IllegalStateException("history has already aged");
    nextHistory.ref();
    this.nextHistory = nextHistory;
    unref();
  }

  public History ref() {
    refCount.incrementAndGet();
    return this;
  }

  public void unref() {
    if (refCount.decrementAndGet() == 0)
      forget();
  }

  private void forget() {
    for (EntryNode node = entryList.get(); node != null; node = node.next) {
      node.entry.forget(this);
    }
    nextHistory.unref();
  }

  /**
   * Attach the entry to the history chain, to be forgotten when this history link becomes
   * unreachable.
   */
  public void remember(Entry entry) {
    // Once a history has aged and has no references left, it has already been forgotten, so the
    // entry is forgotten at once instead of being queued.
    if (nextHistory != null && refCount.get() == 0) {
      entry.forget(this);
    } else {
      for (; ; ) {
        // Lock-free push: the new node points at the head read here, and the swap succeeds only if
        // no other thread changed the head since then.
        EntryNode newEntryList = new EntryNode(entryList.get(), entry);
        if (entryList.compareAndSet(newEntryList.next, newEntryList))
          break;
      }
    }
  }
}
