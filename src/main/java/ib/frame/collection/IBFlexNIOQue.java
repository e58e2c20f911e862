package ib.frame.collection;

import ib.frame.exception.SysException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent FIFO of byte[] records kept in the file <dir>/<queName>.que, shared by producer and
 * consumer threads.
 * <p>
 * File layout: a header (head offset, tail offset, record count) followed by records written as a
 * 4-byte length and the data. The header is rewritten after every put and get, so records survive a
 * restart of the process; bytes past the tail (a put cut off by a crash) are dropped on open. Once the
 * last record has been taken the file is truncated back to the header.
 */
public class IBFlexNIOQue {
	static final Logger logger = LoggerFactory.getLogger(IBFlexNIOQue.class);

	/**
	 * head (long) + tail (long) + record count (int) = 8 + 8 + 4 bytes.
	 */
	private static final int HEADER_SIZE = 20;

	private final String queName;
	private final File file;
	private RandomAccessFile raf = null;
	private FileChannel channel = null;

	// offset of the first unread record and end of the last complete record
	private long head;
	/**
	 * HEADER_SIZE <= head <= tail <= file length always holds. head == tail means empty.
	 */
	private long tail;
	/**
	 * Volatile so getSizeByAsync() can read it without the lock.
	 */
	private volatile int size;

	/**
	 * Shared buffers, used only inside synchronized methods.
	 */
	private final ByteBuffer headerBuf = ByteBuffer.allocate(HEADER_SIZE);
	private final ByteBuffer lenBuf = ByteBuffer.allocate(4);

	public IBFlexNIOQue(String dir, String queName) throws SysException {
		this.queName = queName;
		File queDir = new File(dir);
		// The result is ignored; a folder that cannot be made fails in open().
		queDir.mkdirs();
		this.file = new File(queDir, queName + ".que");
		open();
	}

	/**
	 * Opens the file when this queue is closed (after close() or an I/O fault) and reloads its
	 * header; does nothing when it is open.
	 */
	public synchronized void open() throws SysException {
		if (channel != null && channel.isOpen()) {
			return;
		}
		try {
			raf = new RandomAccessFile(file, "rw");
			channel = raf.getChannel();
			long length = channel.size();
			// A new file, or one shorter than a header, starts empty.
			if (length < HEADER_SIZE) {
				head = HEADER_SIZE;
				tail = HEADER_SIZE;
				size = 0;
				writeHeader();
				return;
			}
			headerBuf.clear();
			readFully(headerBuf, 0);
			head = headerBuf.getLong(0);
			tail = headerBuf.getLong(8);
			size = headerBuf.getInt(16);
			// Offsets that cannot belong to this file make open() refuse the file.
			if (head < HEADER_SIZE || head > tail || tail > length) {
				fault();
				throw new SysException("broken queue header: " + file.getPath());
			}
			if (length > tail) {
				logger.warn("queue {}: {} bytes past the last record dropped", file.getPath(), length - tail);
				// These are the bytes of a put whose header update never happened.
				channel.truncate(tail);
			}
		} catch (IOException e) {
			fault();
			throw new SysException("queue open fail: " + file.getPath(), e);
		}
	}

	public synchronized void putToTail(byte[] data, int len) throws SysException {
		try {
			checkOpen();
			ByteBuffer buf = ByteBuffer.allocate(4 + len);
			buf.putInt(len).put(data, 0, len).flip();
			// The record is written first and the header after it. A crash between the two leaves
			// the old tail, and open() drops the partial record. E.g. 10 bytes at tail 20 fill
			// 20..34, and tail becomes 34.
			writeFully(buf, tail);
			tail += 4 + len;
			size++;
			writeHeader();
		} catch (IOException e) {
			fault();
			throw new SysException("putToTail fail: " + file.getPath(), e);
		}
	}

	/**
	 * Takes the first record; returns null when the queue is empty. The argument is not used
	 * (callers pass 0).
	 */
	public synchronized byte[] getFromHead(int x) throws SysException {
		return take(false);
	}

	/**
	 * Like getFromHead, for the retry after a failed read: re-opens the file when it is closed, and
	 * drops the rest of the file when the first record is broken (its length runs past the tail).
	 */
	public synchronized byte[] getFromHeadInspector(int x) throws SysException {
		open();
		return take(true);
	}

	private byte[] take(boolean dropBroken) throws SysException {
		try {
			checkOpen();
			// Emptiness is judged by the offsets, not by size.
			if (head == tail) {
				return null;
			}
			lenBuf.clear();
			readFully(lenBuf, head);
			int len = lenBuf.getInt(0);
			// getFromHead throws here and leaves the offsets unchanged, so the same record fails
			// again until getFromHeadInspector drops it.
			if (len < 0 || head + 4 + len > tail) {
				if (!dropBroken) {
					throw new SysException("broken record at " + head + ": " + file.getPath());
				}
				logger.error("queue {}: broken record at {}, {} bytes dropped", file.getPath(), head, tail - head);
				head = tail;
				size = 0;
				truncateIfDrained();
				return null;
			}
			ByteBuffer buf = ByteBuffer.allocate(len);
			readFully(buf, head + 4);
			head += 4 + len;
			size--;
			truncateIfDrained();
			return buf.array();
		} catch (IOException e) {
			fault();
			throw new SysException("getFromHead fail: " + file.getPath(), e);
		}
	}

	private void truncateIfDrained() throws IOException {
		// Not drained, so only the new head is written.
		if (head != tail) {
			writeHeader();
			return;
		}
		// Drained: the offsets are rewound and the file is shrunk, so it does not grow without
		// bound.
		head = HEADER_SIZE;
		tail = HEADER_SIZE;
		size = 0;
		writeHeader();
		channel.truncate(HEADER_SIZE);
	}

	public String getQueName() {
		return queName;
	}

	/** Size in bytes of the queue file. */
	public long getFileLength() {
		return file.length();
	}

	/** Number of records waiting, read without taking the lock. */
	public int getSizeByAsync() {
		return size;
	}

	public synchronized void close() throws SysException {
		try {
			if (raf != null) {
				// raf is kept, and open() checks channel.isOpen() to reopen.
				raf.close();
			}
		} catch (IOException e) {
			throw new SysException("queue close fail: " + file.getPath(), e);
		}
	}

	private void checkOpen() throws IOException {
		// After close() or fault(), every put and get fails until open() is called.
		if (!channel.isOpen()) {
			throw new ClosedChannelException();
		}
	}

	/** Closes the file after an I/O fault, so the next open() reloads the header from disk. */
	private void fault() {
		try {
			if (raf != null) {
				raf.close();
			}
		} catch (IOException e) {
			logger.error("queue close fail: " + file.getPath(), e);
		}
	}

	private void writeHeader() throws IOException {
		headerBuf.clear();
		headerBuf.putLong(head).putLong(tail).putInt(size).flip();
		writeFully(headerBuf, 0);
	}

	private void writeFully(ByteBuffer buf, long pos) throws IOException {
		while (buf.hasRemaining()) {
			// A positional write may write fewer bytes than asked, so this loops until the buffer
			// is done.
			pos += channel.write(buf, pos);
		}
	}

	private void readFully(ByteBuffer buf, long pos) throws IOException {
		while (buf.hasRemaining()) {
			int n = channel.read(buf, pos);
			// End of file came before the buffer was full, so the header points past the data.
			if (n < 0) {
				throw new EOFException(file.getPath());
			}
			pos += n;
		}
	}
}
