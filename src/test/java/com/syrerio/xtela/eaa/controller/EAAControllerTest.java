/*
 * Drives EAAController on its own thread against Peer, which stands in for the EAA module, event
 * dispatcher and uploader. Each test steps the controller by waiting until it sleeps and then
 * interrupting it, and reads the requests it makes in order from Peer's queues.
 */
package com.syrerio.xtela.eaa.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EAAControllerTest {

	/**
	 * Port 18473 matches Peer.PORT; the controller appends "1.log" or "2.log" to the fn prefix.
	 */
	private static final String START = "server=http://localhost:18473&fn=target/eaa-fn";
	private final File fn1 = new File("target/eaa-fn1.log");
	private final File fn2 = new File("target/eaa-fn2.log");
	private Peer peer;

	@Before
	public void openPeer() throws IOException {
		peer = new Peer();
		// Logs left by another test would otherwise be uploaded.
		fn1.delete();
		fn2.delete();
	}

	@After
	public void closePeer() throws IOException {
		peer.close();
	}

	private static Thread run(EAAController task) {
		// start() blocks until stop(), so it runs on its own thread.
		Thread thread = new Thread(task::start);
		thread.start();
		return thread;
	}

	private static void stop(EAAController task, Thread thread, int reason) throws InterruptedException {
		// Waiting for the sleep keeps stop() from racing a request in flight; the interrupt then
		// ends that sleep, and the thread must be gone within 20 s.
		Peer.sleeping(thread);
		task.stop(reason);
		thread.interrupt();
		thread.join(20000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void startPostsTheTaskAndRetriesWhenRefused() throws Exception {
		Files.write(fn1.toPath(), "GET /old RTT=1&ST=1&PRT=1&X=1\n".getBytes());
		EAAController task = new EAAController();
		task.setDirectoryFilters("/a%20/b");
		task.setMimeFilters("text/html");
		task.setURIFilters("/x%20/y%20/z");
		task.setRequestThrottle(5);
		task.setANDRelationship(true);
		// A 500 reply makes the command post fail.
		peer.commandReply = "500 Server Error";
		Thread thread = run(task);

		Peer.Request refused = peer.next("/eaa.html");
		// Filter strings reach the post unchanged, and tp starts at 9999.
		assertEquals(START + "1.log&tp=9999&dl=/a%20/b&ml=text/html&ul=/x%20/y%20/z&fr=5&ar=true&nelts=11",
				refused.body);
		Peer.Request event = peer.next("/events");
		// A refused start yields event 0x80000 with priority 20, taken from the "20:" prefix of
		// its status.
		assertEquals("0x80000", event.fields().get("type"));
		assertEquals("20", event.fields().get("priority"));
		assertTrue(event.fields().get("annotation").contains("Status=\"20:Job failed: Could not contact remote agent\""));

		peer.commandReply = "200 OK";
		// Waking ends the retry sleep; the retry uses tp 9998 and the same log.
		Peer.wake(thread);
		assertTrue(peer.next("/eaa.html").body.startsWith(START + "1.log&tp=9998&"));
		// the outstanding log went up before the new pair was started on it
		assertTrue(peer.next("/upload").body.endsWith(" GET /old RTT=1&ST=1&PRT=1&X=1\0"));
		assertEquals("[/eaa.html, /events, /upload, /eaa.html]", peer.paths.toString());
		stop(task, thread, 1);
	}

	@Test
	public void pollingStartsThePairOnTheOtherLogThenUploadsThePrevious() throws Exception {
		Files.write(fn1.toPath(), "GET /a RTT=120&ST=80&PRT=40&X=1\n".getBytes());
		EAAController task = new EAAController();
		// 120 breaks the 100 ms round trip limit, while 80 and 40 are within 1000, so only event
		// 0x80001 is sent.
		task.setRoundTripTimeConstraint(100);
		task.setServiceTimeConstraint(1000);
		task.setRenderTimeConstraint(1000);
		Thread thread = run(task);
		assertEquals(START + "1.log&tp=9999&nelts=3", peer.next("/eaa.html").body);

		// Each wake starts the pair on the other log, then uploads and aggregates the one before.
		Peer.wake(thread);
		assertEquals(START + "2.log&tp=9998&nelts=3", peer.next("/eaa.html").body);
		Peer.wake(thread);
		assertTrue(peer.next("/upload").body.contains(" GET /a RTT=120&ST=80&PRT=40&X=1\0"));
		assertEquals("0x80001", peer.next("/events").fields().get("type"));

		// reason 1: the off post, the event, the upload of the log being written, both logs gone
		Files.write(fn2.toPath(), "GET /b RTT=7&ST=8&PRT=9&X=1\n".getBytes());
		stop(task, thread, 1);
		assertTrue(peer.next("/events").fields().get("annotation").contains("Job completed successfully"));
		assertEquals("&nelts=0", peer.next("/eaa.html").body);
		assertTrue(peer.next("/upload").body.endsWith(" GET /b RTT=7&ST=8&PRT=9&X=1\0"));
		assertFalse(fn1.exists() || fn2.exists());
	}

	@Test
	public void stopPersistsTheEventStateThatTheNextStartRestores() throws Exception {
		// The event state is kept under the task ID plus ".ser".
		File saved = new File("target/eaa-task.ser");
		EAAEventHandler before = new EAAEventHandler();
		before.setTaskID("target/eaa-task");
		before.setUploadID(42);
		before.setRTTViolation(true);
		// deactivate() writes the state that the controller's start is expected to read back and
		// remove.
		before.deactivate();
		Files.write(fn1.toPath(), "GET /a RTT=50&ST=1&PRT=1&X=1\n".getBytes());
		EAAController task = new EAAController() {
			{
				// The task ID is set through the protected field, as no setter for it is used.
				m_taskID = "target/eaa-task";
			}
		};
		task.setRoundTripTimeConstraint(100);
		Thread thread = run(task);
		// The restored upload ID 42 becomes tp, and the task ID is sent as id.
		assertEquals(START + "1.log&tp=42&id=target/eaa-task&nelts=4", peer.next("/eaa.html").body);
		assertFalse(saved.exists());
		Peer.wake(thread);
		peer.next("/eaa.html");
		Peer.wake(thread);
		// the restored violation makes a value within the constraint a recovery
		Peer.Request recovery = peer.next("/events");
		assertEquals("0x80002", recovery.fields().get("type"));
		assertTrue(recovery.fields().get("annotation").endsWith(" ui=42"));

		// Stopping with reason 2 saves the state again; the violation no longer holds after the
		// recovery.
		stop(task, thread, 2);
		assertTrue(saved.exists());
		EAAEventHandler after = new EAAEventHandler();
		after.setTaskID("target/eaa-task");
		after.activate();
		assertEquals(42, after.getUploadID());
		assertFalse(after.getRTTViolation());
	}

	@Test
	public void gatewayTimeoutRestartsApacheOnceTheOriginAnswers() throws Exception {
		Path log = Paths.get("target/apache.log");
		Files.deleteIfExists(log);
		// Binding port 0 and closing at once leaves a free port where nothing listens yet.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// a reason phrase that is no URL leaves Apache running
		peer.commandReply = "504 Origin down";
		EAAController task = new EAAController();
		Thread thread = run(task);
		peer.next("/eaa.html");
		assertTrue(peer.next("/events").fields().get("annotation").contains("Job failed"));
		// The 504 reason phrase names the origin, so the controller reports its death and stops
		// Apache.
		peer.commandReply = "504 http://localhost:" + port + "/";
		Peer.wake(thread);
		peer.next("/eaa.html");
		assertTrue(peer.next("/events").fields().get("annotation").contains("Origin server has died"));
		waitFor(log, "stop a b");
		// the origin does not answer: the controller sleeps and has not started Apache
		Peer.sleeping(thread);
		assertTrue(peer.queue("/events").isEmpty());
		// Listening on the port makes the origin answer, after which Apache is started again.
		try (ServerSocket origin = new ServerSocket(port)) {
			Peer.wake(thread);
			waitFor(log, "stop a b\nstart a b");
		}
		// The post sent on stop must be accepted.
		peer.commandReply = "200 OK";
		stop(task, thread, 1);
	}

	private static void waitFor(Path log, String lines) throws Exception {
		// Polls every 20 ms for up to 20 s until apache.log holds exactly these lines.
		long end = System.currentTimeMillis() + 20000;
		while (!(Files.exists(log) && new String(Files.readAllBytes(log)).equals(lines + "\n"))) {
			assertTrue("apache.log: " + lines, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
