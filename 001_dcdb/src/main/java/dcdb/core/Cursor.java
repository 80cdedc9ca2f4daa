package dcdb.core;

import dcdb.DatabaseException;

/**
 * <p/> Table record cursor. Cursor should be closed after use because it keeps a reference to the history object.
 * Abandoned cursors release their history when they are garbage collected.
 */
public class Cursor {
	/** Owner transaction. */
	final Transaction transaction;

	/** History for current cursor position. */
	private History history;

	/** Record the cursor is waiting for. */
	private RecordHandle waitRecord;

	/** Cursor creation time. */
	private long startTime;

	/** Cursor wait start time. */
	private long waitStartTime;

	/** Cursor wait time. */
	private long waitTime;

	/** Cursor wait timeouts. */
	private int waitTimeouts;

	/** Cursor wait count. */
	private int waitCount;

	/** Cursor wait timeout. */
	private long timeout;

	/**
	 * <p/> Constructor. Cursor is registered with the transaction.
	 * @param history table history
	 * @param transaction transaction
	 */
	public Cursor(Transaction transaction, History history) {
		this.transaction = transaction;
		// Copied once, so setTimeout changes only this cursor.
		timeout = transaction.getTimeout();
		// The reference taken here is given back once, by close() or by finalize().
		this.history = history.ref();
		// Registered before startTime is set, so getTime() does not include registration.
		transaction.addCursor(this);
		startTime = System.nanoTime();
	}

	/**
	 * <p/> Overridden to release history if cursor is still open when finalization is called.
	 */
	@Override
	protected void finalize() {
		// Runs only for cursors never closed, because close() sets history to null.
		if (history != null) {
			history.unref();
		}
	}

	/**
	 * <p/> Check if cursor is closed.
	 * @return <code>true</code> if cursor is closed
	 */
	boolean isClosed() { return history == null; }

	/**
	 * <p/> Close cursor and release resources.
	 */
	public void close() {
		// A second close is a no-op, so history is never unreferenced twice.
		if (history != null) {
			history.unref();
			history = null;
		}
	}

	/**
	 * <p/> Get history object associated with the cursor.
	 * @return table history
	 * @throws DatabaseException if cursor is already closed
	 */
	public History getHistory() throws DatabaseException {
		if (history == null) {
			throw DBAppException.cursorClosed();
		}
		return history;
	}

	/**
	 * <p/> Get wait record.
	 * @return wait record or <code>null</code>
	 */
	public RecordHandle getWaitRecord() {
		return waitRecord;
	}

	/**
	 * <p/> Set cursor wait record.
	 * @param waitRecord wait record or <code>null</code>
	 */
	public void setWaitRecord(RecordHandle waitRecord) {
		this.waitRecord = waitRecord;
		if (waitRecord != null) {
			// Marks the start of a wait, which checkTimeout measures from.
			waitStartTime = System.nanoTime();
			transaction.setWaitingCursor(this, 0L);
		} else {
			// Measured in nanoseconds. The same value is added to this cursor's total and passed
			// to the transaction.
			long waitTime = System.nanoTime() - waitStartTime;
			this.waitTime += waitTime;
			waitCount++;
			transaction.setWaitingCursor(null, waitTime);
		}
	}

	/**
	 * <p/> Check waiting time for timeout. If cursor timeout has not been reached a positive remaining time is
	 * returned.
	 * @return remaining timeout
	 * @throws DatabaseException (timeout) if timeout has been reached
	 */
	public long checkTimeout() throws DatabaseException {
		// A timeout of zero or less means wait forever. Callers get 0, not a remaining time.
		if (timeout > 0) {
			// Converts nanoseconds to milliseconds to match timeout. For example, a timeout of 500
			// after 200 ms of waiting returns 300.
			long waitTime = (System.nanoTime() - waitStartTime) / 1000000L;
			long remaining = timeout - waitTime;
			if (remaining <= 0) {
				// Counted before the throw, so getWaitTimeouts includes the wait that failed.
				waitTimeouts++;
				throw DBAppException.timeout();
			}
			return remaining;
		}
		return 0L;
	}

	/**
	 * <p/> Get wait start time.
	 * @return wait start time
	 */
	public long getWaitStartTime() {
		return waitStartTime;
	}

	/**
	 * <p/> Get total time waiting for records.
	 * @return total wait time
	 */
	public long getWaitTime() {
		return waitTime;
	}

	/**
	 * <p/> Get count of how many times we got timeouted while waiting.
	 * @return wait timeout count
	 */
	public int getWaitTimeouts() {
		return waitTimeouts;
	}

	/**
	 * <p/> Get number of times cursor waited for records.
	 * @return wait count
	 */
	public int getWaitCount() {
		return waitCount;
	}

	/**
	 * <p/> Get time since cursor was created.
	 * @return time since cursor was created
	 */
	public long getTime() {
		// In nanoseconds, unlike the millisecond timeout.
		return System.nanoTime() - startTime;
	}

	/**
	 * <p/> Get cursor wait timeout (ms).
	 * @return cursor wait timeout
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * <p/> Set cursor wait timeout (ms).
	 * @param timeout cursor wait timeout
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
