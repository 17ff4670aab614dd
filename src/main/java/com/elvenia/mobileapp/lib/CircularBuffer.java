package com.elvenia.mobileapp.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A circular (ring) buffer.
 * 
 */

public final class CircularBuffer  {

	/**
	 * Internal circular buffer.
	 */
	private byte[] cbuf;

	/**
	 * Location for next read.
	 */
	private int r;

	/**
	 * Location for next write.
	 */
	private int w;

	/**
	 * Whether buffer is empty.
	 */
	private boolean empty;

	/**
	 * Whether reads are blocking.
	 */
	private boolean blockingRead;

	/**
	 * Whether writes are blocking.
	 */
	private boolean blockingWrite;

	/**
	 * Constructs a circular buffer of the specified size. Blocking for both
	 * read and write.
	 * 
	 * @param size
	 *            size of buffer
	 */
	public CircularBuffer(int size) {
		// Both reads and writes block by default.
		this(size, true, true);
	}

	/**
	 * Constructs a circular buffer of the specified size and blocking type.
	 * 
	 * @param size
	 *            size of buffer
	 * @param blockingRead
	 *            true to enable blocking reads
	 * @param blockingWrite
	 *            true to enable blocking writes
	 */
	public CircularBuffer(int size, boolean blockingRead, boolean blockingWrite) {
		// size must be at least 1. With 0, every chunk is empty and a non-zero read or write never
		// advances.
		cbuf = new byte[size];
		r = 0;
		w = 0;
		// r == w means either empty or full; this flag tells the two apart.
		empty = true;
		this.blockingRead = blockingRead;
		this.blockingWrite = blockingWrite;
	}

	/**
	 * Returns the number of bytes that can be read.
	 * 
	 * @return number of bytes that can be read
	 */
	public final synchronized int readable() {
		// With size 8, r 6 and w 2 give 2 + 8 - 6 = 4 readable bytes that wrap across the array
		// end.
		return (r == w) ? (empty ? 0 : cbuf.length) : ((r < w) ? w - r
				: w + cbuf.length - r);
	}

	/**
	 * Returns the number of bytes that can be written.
	 * 
	 * @return number of bytes that can be written
	 */
	public final synchronized int writable() {
		// When r == w and the buffer is not empty, it is full, so nothing is writable.
		return (r == w) ? (empty ? cbuf.length : 0) : (cbuf.length - readable());
	}

	/**
	 * Reads the specified number of bytes into the specified array. If the
	 * buffer is set to blocking reads, this will block until the request
	 * completes; otherwise, this will fail and return false to indicate that
	 * the read couldn't be completed.
	 * 
	 * @param buf
	 *            buffer to read into
	 * @param off
	 *            start offset
	 * @param len
	 *            number of bytes to read
	 * @return true if read was completed; false if it couldn't be completed
	 * @throws InterruptedException
	 *             if the read is blocking, and the thread is interrupted before
	 *             the read completes
	 * @throws UnsupportedOperationException
	 *             if <code>len > size()</code> but reads are non-blocking
	 */
	public final synchronized boolean read(byte[] buf, int off, int len)
			throws InterruptedException, UnsupportedOperationException {
		// A non-blocking request larger than the buffer could never be met in one go, so it is
		// rejected up front.
		if (len > size() && !isBlockingRead()) {
			throw new UnsupportedOperationException("len exceeds size (" + len
					+ " > " + size() + ") and reads are non-blocking");
		}
		int partial;
		for (int total = 0; total < len; total += partial) {
			// Chunks are capped at size() because a blocking wait for more than the buffer can
			// hold would never end. A larger request completes over several refills by the writer.
			partial = (len - total) < size() ? (len - total) : size();
			if (!readImpl(buf, off + total, partial)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the specified number of bytes into the specified array. This is the
	 * underlying implementation that does the work. This will either block
	 * until the read completes or fail, based on the blocking type.
	 * 
	 * @param buf
	 *            buffer to read into
	 * @param off
	 *            start offset
	 * @param len
	 *            number of bytes to read
	 * @return true if read was completed; false if it couldn't be completed
	 * @throws InterruptedException
	 *             if the read is blocking, and the thread is interrupted before
	 *             the read completes
	 */
	private boolean readImpl(byte[] buf, int off, int len)
			throws InterruptedException {

		// if the request is zero, just return
		if (len == 0) {
			// A zero-length request skips waiting and never changes the pointers or the empty
			// flag.
			return true;
		}
		// check if we can read
		if (!checkReadable(len)) {
			return false;
		}
		// read
		if (r + len <= cbuf.length) {
			// Contiguous case: the requested bytes end before the array end.
			System.arraycopy(cbuf, r, buf, off, len);
		} else {
			// Wrapped case, e.g. size 8, r 6, len 4: bytes 6-7 and then 0-1 are copied, and r
			// becomes 2.
			int len1 = cbuf.length - r;
			int len2 = len - len1;
			System.arraycopy(cbuf, r, buf, off, len1);
			System.arraycopy(cbuf, 0, buf, off + len1, len2);
		}
		// update position
		r = (r + len) % cbuf.length;
		// update empty if this is the last read
		if (r == w) {
			// A read never passes w, so r reaching w means the buffer was drained.
			empty = true;
		}
		// signal any waiters
		notifyAll();
		// The notifyAll above wakes writers that are waiting for space. It and wait() need the
		// monitor, which the synchronized public callers hold.
		return true;
	}

	/**
	 * Reads the specified number of bytes and writes them to the specified
	 * output stream. If the buffer is set to blocking reads, this will block
	 * until the request completes; otherwise, this will fail and return false
	 * to indicate that the read couldn't be completed.
	 * 
	 * @param out
	 *            stream to write to
	 * @param len
	 *            number of bytes to read
	 * @return true if read was completed; false if it couldn't be completed
	 * @throws InterruptedException
	 *             if the read is blocking, and the thread is interrupted before
	 *             the read completes
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws UnsupportedOperationException
	 *             if <code>len > size()</code> but reads are non-blocking
	 */
	public final synchronized boolean readTo(OutputStream out, int len)
			throws InterruptedException, IOException,
			UnsupportedOperationException {
		if (len > size() && !isBlockingRead()) {
			throw new UnsupportedOperationException("len exceeds size (" + len
					+ " > " + size() + ") and reads are non-blocking");
		}
		int partial;
		for (int total = 0; total < len; total += partial) {
			partial = (len - total) < size() ? (len - total) : size();
			if (!readToImpl(out, partial)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the specified number of bytes and writes them to the specified
	 * output stream. This is the underlying implementation that does the work.
	 * This will either block until the read completes or fail, based on the
	 * blocking type.
	 * 
	 * @param out
	 *            stream to write to
	 * @param len
	 *            number of bytes to read
	 * @return true if read was completed; false if it couldn't be completed
	 * @throws InterruptedException
	 *             if the read is blocking, and the thread is interrupted before
	 *             the read completes
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private boolean readToImpl(OutputStream out, int len)
			throws InterruptedException, IOException {

		// if the request is zero, just return
		if (len == 0) {
			return true;
		}
		// check if we can read
		if (!checkReadable(len)) {
			return false;
		}
		// read
		if (r + len <= cbuf.length) {
			// Same wrap handling as readImpl. If out.write throws, r is not advanced and the bytes
			// stay buffered.
			out.write(cbuf, r, len);
		} else {
			int len1 = cbuf.length - r;
			int len2 = len - len1;
			out.write(cbuf, r, len1);
			out.write(cbuf, 0, len2);
		}
		// update position
		r = (r + len) % cbuf.length;
		// update empty if this is the last read
		if (r == w) {
			empty = true;
		}
		// signal any waiters
		notifyAll();
		return true;
	}

	/**
	 * Writes the specified number of bytes from the specified array. If the
	 * buffer is set to blocking writes, this will block until the request
	 * completes; otherwise, this will fail and return false to indicate that
	 * the write couldn't be completed.
	 * 
	 * @param buf
	 *            buffer to write from
	 * @param off
	 *            start offset
	 * @param len
	 *            number of bytes to write
	 * @return true if write was completed; false if it couldn't be completed
	 * @throws InterruptedException
	 *             if the write is blocking, and the thread is interrupted
	 *             before the write completes
	 * @throws UnsupportedOperationException
	 *             if <code>len > size()</code> but writes are non-blocking
	 */
	public final synchronized boolean write(byte[] buf, int off, int len)
			throws InterruptedException, UnsupportedOperationException {
		if (len > size() && !isBlockingWrite()) {
			throw new UnsupportedOperationException("len exceeds size (" + len
					+ " > " + size() + ") and writes are non-blocking");
		}
		int partial;
		for (int total = 0; total < len; total += partial) {
			// Same chunk limit as read, so no single wait exceeds the capacity.
			partial = (len - total) < size() ? (len - total) : size();
			if (!writeImpl(buf, off + total, partial)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the specified number of bytes from the specified array. This is
	 * the underlying implementation that does the work. This will either block
	 * until the write completes or fail, based on the blocking type.
	 * 
	 * @param buf
	 *            buffer to write from
	 * @param off
	 *            start offset
	 * @param len
	 *            number of bytes to write
	 * @return true if write was completed; false if it couldn't be completed
	 * @throws InterruptedException
	 *             if the write is blocking, and the thread is interrupted
	 *             before the write completes
	 */
	private boolean writeImpl(byte[] buf, int off, int len)
			throws InterruptedException {

		// if the request is zero, just return
		if (len == 0) {
			return true;
		}
		// check if we can write
		if (!checkWritable(len)) {
			return false;
		}
		// write
		if (w + len <= cbuf.length) {
			System.arraycopy(buf, off, cbuf, w, len);
		} else {
			// The first part fills up to the array end, and the rest starts at index 0.
			int len1 = cbuf.length - w;
			int len2 = len - len1;
			System.arraycopy(buf, off, cbuf, w, len1);
			System.arraycopy(buf, off + len1, cbuf, 0, len2);
		}
		// update position
		w = (w + len) % cbuf.length;
		// update empty and signal any waiters
		empty = false;
		notifyAll();
		// Readers woken above recheck readable() before they copy.
		return true;
	}

	/**
	 * Reads from the specified input stream and writes the read bytes to the
	 * buffer. If the buffer is set to blocking writes, this will block until
	 * the request completes.
	 * 
	 * @param in
	 *            stream to read from
	 * @param len
	 *            number of bytes to read and write
	 * @return number of bytes requested to be written to this buffer
	 * @throws InterruptedException
	 *             if the read is blocking, and the thread is interrupted before
	 *             the read completes
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws UnsupportedOperationException
	 *             if <code>len > size()</code> but writes are non-blocking
	 */
	public final synchronized int writeFrom(InputStream in, int len)
			throws InterruptedException, IOException,
			UnsupportedOperationException {
		if (len > size() && !isBlockingWrite()) {
			throw new UnsupportedOperationException("len exceeds size (" + len
					+ " > " + size() + ") and writes are non-blocking");
		}
		int total = 0;
		int partial;
		for (; total < len; total += partial) {
			partial = (len - total) < size() ? (len - total) : size();
			writeFromImpl(in, partial);
		}
		return total;
	}

	/**
	 * Reads from the specified input stream and writes the read bytes to the
	 * buffer. This is the underlying implementation that does the work. This
	 * will either block until the read completes or fail, based on the blocking
	 * type.
	 * 
	 * @param in
	 *            stream to read from
	 * @param len
	 *            number of bytes to read and write
	 * @return number of bytes read from the stream
	 * @throws InterruptedException
	 *             if the write is blocking, and the thread is interrupted
	 *             before the write completes
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private int writeFromImpl(InputStream in, int len)
			throws InterruptedException, IOException {

		// if the request is zero, just return
		if (len == 0) {
			return 0;
		}
		// check if we can write
		if (!checkWritable(len)) {
			return 0;
		}
		// write
		int total = 0;
		int count = -1;
		if (w + len <= cbuf.length) {
			count = in.read(cbuf, w, len);
			if (count != -1) {
				total += count;
			}
		} else {
			int len1 = cbuf.length - w;
			int len2 = len - len1;
			count = in.read(cbuf, w, len1);
			if (count != -1) {
				total += count;
				// The second part is read only if the first filled up to the array end.
				count = (count == len1) ? in.read(cbuf, 0, len2) : -1;
				if (count != -1) {
					total += count;
				}
			}
		}
		// update position
		w = (w + total) % cbuf.length;
		// update empty and signal any waiters
		empty = empty && total == 0;
		notifyAll();
		// The sum of the counts the stream reported, which can be less than len.
		return total;
	}

	/**
	 * Resizes this buffer to the specified size. This method also resets the
	 * buffer pointers, so anything currently in the buffer will be lost.
	 * 
	 * @param size
	 *            new size of buffer
	 */
	public final synchronized void resize(int size) {
		r = 0;
		w = 0;
		empty = true;
		cbuf = new byte[size];
	}

	/**
	 * Sets read and write pointers to the beginning of the buffer, effectively
	 * clearing this buffer.
	 */
	public final synchronized void reset() {
		// The array is kept. Old bytes remain in it but cannot be read, because the empty flag is
		// set.
		r = 0;
		w = 0;
		empty = true;
	}

	/**
	 * Returns the size of this buffer.
	 * 
	 * @return size of this buffer
	 */
	public final synchronized int size() {
		// This is capacity, not the readable count. read and write use it as their chunk limit.
		return cbuf.length;
	}

	/**
	 * Returns whether or not a read of specified length is OK. If reads are
	 * blocking, this will block until enough data is available for reading; if
	 * reads are non-blocking, this will return false if the specified amount of
	 * data is not already available for reading.
	 * 
	 * @param len
	 *            the number of bytes to read
	 * @return true if the read of specified length is OK; false if it is not
	 */
	private boolean checkReadable(int len) throws InterruptedException {
		// blockingRead is checked once, so a thread already waiting keeps waiting even if blocking
		// is switched off.
		if (blockingRead) {
			// A loop, not an if: notifyAll wakes every waiter and wait() can return spuriously, so
			// the amount is rechecked.
			while (len > readable()) {
				// wait() releases the monitor so a writer can add data meanwhile.
				wait();
			}
		} else {
			// don't block; return false if we can't completely read
			if (len > readable()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether or not a write of specified length is OK. If writes are
	 * blocking, this will block until enough space is available for writing; if
	 * writes are non-blocking, this will return false if the specified amount
	 * of space is not already available for writing.
	 * 
	 * @param len
	 *            the number of bytes to write
	 * @return true if the write of specified length is OK; false if it is not
	 */
	private boolean checkWritable(int len) throws InterruptedException {
		if (blockingWrite) {
			// Rechecked in a loop for the same reasons as checkReadable. wait() lets a reader free
			// space.
			while (len > writable()) {
				wait();
			}
		} else {
			// don't block; return false if we can't completely write
			if (len > writable()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether or not this buffer has blocking reads.
	 * 
	 * @return true if this buffer has blocking reads
	 */
	public final synchronized boolean isBlockingRead() {
		return blockingRead;
	}

	/**
	 * Sets whether or not this buffer has blocking reads.
	 * 
	 * @param blockingRead
	 *            true to enable blocking reads
	 */
	public final synchronized void setBlockingRead(boolean blockingRead) {
		// Affects only checks that start after this call.
		this.blockingRead = blockingRead;
	}

	/**
	 * Returns whether or not this buffer has blocking writes.
	 * 
	 * @return true if this buffer has blocking writes
	 */
	public final synchronized boolean isBlockingWrite() {
		return blockingWrite;
	}

	/**
	 * Sets whether or not this buffer has blocking writes.
	 * 
	 * @param blockingWrite
	 *            true to enable blocking writes
	 */
	public final synchronized void setBlockingWrite(boolean blockingWrite) {
		this.blockingWrite = blockingWrite;
	}
	
	
	
}
