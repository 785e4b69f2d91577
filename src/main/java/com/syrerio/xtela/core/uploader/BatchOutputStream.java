package com.syrerio.xtela.core.uploader;

import com.syrerio.xtela.availability.net.HTTPConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * Collects records and posts them in batches to the uploader at the URL in the system property
 * "xs.uploader.url". Each batch goes with the name of the parser service that receives it, in the
 * header "Batch-Service", and the end offset of each record in the batch, comma-separated, in
 * "Batch-Records".
 */
public class BatchOutputStream extends OutputStream {

	private final String service;
	private final URL uploaderURL;
	private final ByteArrayOutputStream batch = new ByteArrayOutputStream();
	private final StringBuffer recordEnds = new StringBuffer();
	private boolean closed = false;

	/**
	 * @param service the parser service that receives the batches
	 * @param flag accepted from the caller; it changes nothing
	 * @throws IOException when "xs.uploader.url" is missing or malformed
	 */
	public BatchOutputStream(String service, boolean flag) throws IOException {
		this.service = service;
		uploaderURL = new URL(System.getProperty("xs.uploader.url"));
	}

	public void write(int b) throws IOException {
		if (closed) {
			throw new IOException("stream closed");
		}
		batch.write(b);
	}

	/**
	 * Marks the end of a record at the current offset in the batch.
	 */
	public void markRecord() {
		recordEnds.append(recordEnds.length() == 0 ? "" : ",").append(batch.size());
	}

	/**
	 * Posts what was written since the last flush as one batch.
	 *
	 * @param close true to close the stream afterwards, false to leave it open
	 * @throws IOException when the uploader can't be reached or answers other than 2xx
	 */
	public void flush(boolean close) throws IOException {
		if (batch.size() > 0) {
			HTTPConnection connection = new HTTPConnection(uploaderURL);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("Batch-Service", service);
			connection.setRequestProperty("Batch-Records", recordEnds.toString());
			connection.setContent(batch.toByteArray());
			connection.connect();
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException("upload failed - " + connection.getResponseCode() + " "
						+ connection.getResponseMessage());
			}
			batch.reset();
			recordEnds.setLength(0);
		}
		closed = closed || close;
	}

	/**
	 * Sends what is left and closes the stream.
	 */
	public void close() throws IOException {
		flush(true);
	}
}
