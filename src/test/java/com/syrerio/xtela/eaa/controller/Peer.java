package com.syrerio.xtela.eaa.controller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The EAA module (/eaa.html), the event dispatcher (/events) and the uploader (/upload) on the
 * test settings' port. It keeps each request, by path, before it answers.
 */
public class Peer implements Closeable {

	static final int PORT = 18473;
	private static final List<Socket> held = new ArrayList<Socket>();

	static {
		System.setProperty("xs.dispatcher.url", "http://localhost:" + PORT + "/events");
		System.setProperty("xs.uploader.url", "http://localhost:" + PORT + "/upload");
	}

	/** A request as received; the body's bytes are kept one char each. */
	public static class Request {
		final Map<String, String> headers = new HashMap<String, String>();
		String body;

		Map<String, String> fields() {
			Map<String, String> fields = new HashMap<String, String>();
			for (String field : body.split("&")) {
				String[] pair = field.split("=", 2);
				fields.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
			}
			return fields;
		}
	}

	private final ServerSocket server = new ServerSocket();
	private final Thread acceptor;
	private final Map<String, BlockingQueue<Request>> received = new ConcurrentHashMap<String, BlockingQueue<Request>>();
	/** The paths of all requests, in the order they came. */
	final List<String> paths = new Vector<String>();
	/** Status line of the replies to command posts; null holds them unanswered. */
	volatile String commandReply = "200 OK";

	public Peer() throws IOException {
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("localhost", PORT));
		acceptor = new Thread(() -> {
			try {
				while (true) {
					answer(server.accept());
				}
			} catch (IOException closed) {
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void answer(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		String path = line(in).split(" ")[1];
		Request request = new Request();
		for (String header = line(in); header.length() > 0; header = line(in)) {
			int colon = header.indexOf(':');
			request.headers.put(header.substring(0, colon).toLowerCase(), header.substring(colon + 1).trim());
		}
		String length = request.headers.getOrDefault("content-length", "0");
		request.body = new String(in.readNBytes(Integer.parseInt(length)), StandardCharsets.ISO_8859_1);
		String status = path.startsWith("/eaa.html") ? commandReply : "200 OK";
		paths.add(path.split("\\?")[0]);
		queue(path.split("\\?")[0]).add(request);
		if (status == null) {
			held.add(socket);
			return;
		}
		socket.getOutputStream().write(("HTTP/1.1 " + status
				+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		socket.close();
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n' && b != -1; b = in.read()) {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	BlockingQueue<Request> queue(String path) {
		return received.computeIfAbsent(path, p -> new LinkedBlockingQueue<Request>());
	}

	/** The next request to path, waiting for it up to 20 s. */
	Request next(String path) throws InterruptedException {
		Request request = queue(path).poll(20, TimeUnit.SECONDS);
		assertNotNull("no request to " + path, request);
		return request;
	}

	/** Waits up to 20 s for the thread to sleep or end. */
	static void sleeping(Thread thread) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (thread.getState() != Thread.State.TIMED_WAITING && thread.isAlive()) {
			assertTrue("thread does not sleep", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Ends the sleep the thread is in, once it sleeps. */
	static void wake(Thread thread) throws InterruptedException {
		sleeping(thread);
		thread.interrupt();
	}

	public void close() throws IOException {
		server.close();
		try {
			acceptor.join();
		} catch (InterruptedException e) {
		}
	}
}
