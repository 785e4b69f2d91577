/*
 * Runs EAAHarness.main on task files written to disk and checks what reaches the controller.
 */
package com.syrerio.xtela.eaa.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class EAAHarnessTest {

	/**
	 * Each call overwrites target/task.txt and returns its path.
	 */
	private static String taskFile(String text) throws Exception {
		File file = new File("target/task.txt");
		Files.write(file.toPath(), text.getBytes());
		return file.getPath();
	}

	@Test
	public void taskFileOptionsReachTheController() throws Exception {
		// "-log" sets EAAController.bIsLog; options may span lines, and a "#" line and a blank
		// line add nothing.
		String[] args = { "-log", "-fn",
				taskFile("# filters\n\n-dl /a%20/b -al localhost -ml text/html\n-ul /u -fr 7 -and true -st 50\n") };
		try (Peer peer = new Peer()) {
			// the post is held unanswered, so that this controller stays where it is
			peer.commandReply = null;
			Thread harness = new Thread(() -> EAAHarness.main(args));
			// A daemon thread lets the JVM exit while its post is never answered.
			harness.setDaemon(true);
			harness.start();
			// -al arrives as il and -and as ar; -st is not part of the post.
			assertEquals("server=http://localhost:18473&fn=target/eaa-fn1.log&tp=9999&dl=/a%20/b&il=localhost"
					+ "&ml=text/html&ul=/u&fr=7&ar=true&nelts=10", peer.next("/eaa.html").body);
			assertTrue(EAAController.bIsLog);
		}
	}

	@Test
	public void negativeServiceTimeIsRefused() throws Exception {
		String[] args = { "-fn", taskFile("-st -5\n") };
		// A negative service time makes main throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> EAAHarness.main(args));
	}
}
