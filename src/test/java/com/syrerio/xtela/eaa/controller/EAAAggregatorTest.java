/*
 * Runs the aggregator over a log of five lines and checks the single upload batch and the averages
 * it publishes as property changes.
 */
package com.syrerio.xtela.eaa.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class EAAAggregatorTest {

	@Test
	public void uploadsAcceptedRecordsAndPublishesTruncatedAverages() throws Exception {
		File log = new File("target/aggregated.log");
		// Only lines a and e are expected in the batch; b, c and d are left out.
		String a = "GET /a RTT=120&ST=80&PRT=40&X=1";
		String e = "GET /e RTT=101&ST=41&PRT=21&X=2";
		Files.write(log.toPath(), (a + "\nGET /b no timing\nGET /c RTT=1&ST=2&PRT=3\n"
				+ "GET /d RTT=500&ST=x&PRT=3&X=1\n" + e + "\n").getBytes());
		Map<String, Object> published = new HashMap<String, Object>();
		EAAAggregator aggregator = new EAAAggregator(log.getPath());
		// The map keeps the last value published under each property name.
		aggregator.addPropertyChangeListener(evt -> published.put(evt.getPropertyName(), evt.getNewValue()));
		try (Peer peer = new Peer()) {
			aggregator.run();
			Peer.Request batch = peer.next("/upload");
			assertEquals("com.syrerio.xtela.core.appsupport.parser.EAAParserService",
					batch.headers.get("batch-service"));
			String[] ends = batch.headers.get("batch-records").split(",");
			assertEquals(2, ends.length);
			int end = Integer.parseInt(ends[0]);
			// Each record is a 36-character UUID, a space, the log line and a NUL, ending at its
			// offset in "Batch-Records".
			assertTrue(batch.body.substring(0, end).matches("[0-9a-f-]{36} " + a + "\0"));
			assertTrue(batch.body.substring(end).matches("[0-9a-f-]{36} " + e + "\0"));
			assertEquals(batch.body.length(), Integer.parseInt(ends[1]));
			// Averages drop the fraction: (120+101)/2 = 110.5 gives 110, (80+41)/2 gives 60,
			// (40+21)/2 gives 30.
			assertEquals(110L, published.get("rtt"));
			assertEquals(60L, published.get("st"));
			assertEquals(30L, published.get("prt"));

			new EAAAggregator("target/no-such.log").run();
			// Peer queues a request before answering and HTTPConnection.connect waits for that
			// answer, so an upload would already be queued here.
			assertTrue(peer.queue("/upload").isEmpty());
		}
	}
}
