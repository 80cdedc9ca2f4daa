/*
 * Maps record ids to one RecordHandle each, so lookups of the same id return the same object for
 * as long as that handle stays reachable. Ids are split into bytes: the low byte picks the slot
 * inside a page, and each higher byte, lowest first, picks a child page on the way down from the
 * root. Pages and handles are held through weak references, so unused ones can be collected and
 * are rebuilt on the next lookup. Compare-and-set loops let threads install them without locks.
 */
package dcdb.core;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

public class HandleMap {
  private static final class PageEntry {
    final AtomicReference<WeakReference<RecordHandle>> value = new AtomicReference<>();
    final AtomicReference<WeakReference<Page>> childPage = new AtomicReference<>();
  }

  private static final class Page {
    /**
     * Strong link upward, so a page that is still reachable keeps its ancestors alive even though
     * parents hold their children only weakly.
     */
    final Page parent;

    /**
     * 256 slots, one for each value of a single id byte.
     */
    final PageEntry[] entries = new PageEntry[(int) (1 << 8)];

    Page(Page parent) {
      this.parent = parent;
      for (int i = 0; i < entries.length; i++) {
        entries[i] = new PageEntry();
      }
    }

    int countPages(int count) {
      for (PageEntry entry : entries) {
        WeakReference<Page> entryPageRef = entry.childPage.get();
        if (entryPageRef != null) {
          Page page = entryPageRef.get();
          if (page != null) {
            count = page.countPages(count);
          }
        }
      }
      // Counts this page plus every live descendant; children that have been collected are
      // skipped.
      return count + 1;
    }

    RecordHandle get(
        Storage.Reader reader) {
      int ci = (int) (reader.getId() & 255);
      PageEntry entry = entries[ci];
      WeakReference<RecordHandle> currentRef = entry.value.get();
      if (currentRef != null) {
        RecordHandle currentHandle = currentRef.get();
        if (currentHandle != null)
          return currentHandle;
      }
      RecordHandle handle = new RecordHandle(this, reader);
      WeakReference<RecordHandle> newRef = new WeakReference<>(handle);
      // If another thread installed a reference first, its handle is used while still live; if
      // that handle has been collected, the swap is retried against the newer reference.
      for (; ; ) {
        if (entry.value.compareAndSet(currentRef, newRef))
          break;
        currentRef = entry.value.get();
        RecordHandle currentHandle = currentRef.get();
        if (currentHandle != null) {
          handle = currentHandle;
          break;
        }
      }
      return handle;
    }
  }

  private final Page rootPage = new Page(null);

  private Page getPage(long id) {
    Page p = rootPage;
    // Example: id 0x1234 gives pid 0x12, so the root's child 0x12 is used, and then pid becomes 0;
    // the handle sits in slot 0x34 of that child. Ids below 256 stay in the root.
    for (long pid = id >> 8; ; pid >>= 8) {
      if (pid <= 0)
        break;
      int ci = (int) (pid & 255);
      PageEntry entry = p.entries[ci];
      WeakReference<Page> pRef = entry.childPage.get();
      Page cp = null;
      if (pRef != null)
        cp = pRef.get();
      if (cp == null) {
        cp = new Page(p);
        WeakReference<Page> npRef = new WeakReference<>(cp);
        for (; ; ) {
          if (entry.childPage.compareAndSet(pRef, npRef))
            break;
          pRef = entry.childPage.get();
          Page cp2 = pRef.get();
          if (cp2 != null) {
            // Another thread installed a live page first.
            cp = cp2;
            break;
          }
        }
      }
      p = cp;
    }
    return p;
  }

  public RecordHandle get(Storage.Reader reader) {
    RecordHandle rh = getPage(reader.getId()).get(reader);
    assert rh.getId() == reader.getId() : "got RH " + rh.getId() + " for " + reader.getId();
    return rh;
  }

  public int getPageCount() {
    return rootPage.countPages(0);
  }
}
