/*
 * Runs ApacheManager's configured start and stop commands, checks that missing settings are
 * refused, and tests its liveness probe against a port that is listening and then closed.
 */
package com.syrerio.xtela.eaa.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class ApacheManagerTest {

	@Test
	public void startAndStopRunTheConfiguredCommandsWithTheirEnvironment() throws Exception {
		Path log = Paths.get("target/apache.log");
		Files.deleteIfExists(log);
		ApacheManager manager = new ApacheManager();
		manager.stop();
		// Commands write to target/apache.log asynchronously; polling up to 1000 times 20 ms waits
		// for it, so stop's line lands before start's.
		for (int i = 0; i < 1000 && !Files.exists(log); i++) {
			Thread.sleep(20);
		}
		manager.start();
		for (int i = 0; i < 1000 && Files.readAllLines(log).size() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals("[stop a b, start a b]", Files.readAllLines(log).toString());
	}

	@Test
	public void missingCommandOrTargetIsRefused() {
		ApacheManager manager = new ApacheManager();
		// With no command or target, start, stop and isLive each throw ApacheManagementException.
		manager.setStartCommand(null, null);
		manager.setStopCommand(null, null);
		assertThrows(ApacheManagementException.class, manager::start);
		assertThrows(ApacheManagementException.class, manager::stop);
		assertThrows(ApacheManagementException.class, manager::isLive);
	}

	@Test
	public void isLiveOnlyWhereSomethingListens() throws Exception {
		ApacheManager manager = new ApacheManager();
		URL url;
		// Port 0 gets a free port; isLive is true for the target and the URL while the socket
		// listens.
		try (ServerSocket listening = new ServerSocket(0)) {
			url = new URL("http://localhost:" + listening.getLocalPort() + "/");
			manager.setTarget(url.toString());
			assertTrue(manager.isLive());
			assertTrue(manager.isLive(url));
		}
		// Once the socket is closed nothing listens there, so the probe fails.
		assertFalse(manager.isLive(url));
	}
}
