/*
 * Feeds EAAEventHandler property changes and checks which events it posts to Peer's dispatcher
 * path and what their fields hold.
 */
package com.syrerio.xtela.eaa.controller;

import static org.junit.Assert.assertEquals;

import java.beans.PropertyChangeEvent;
import java.util.Map;

import org.junit.Test;

public class EAAEventHandlerTest {

	@Test
	public void eachMetricSendsOneViolationThenOneRecovery() throws Exception {
		EAAEventHandler handler = new EAAEventHandler();
		handler.setName("shop");
		handler.setHostIP("proxy1");
		handler.setUploadID(7);
		handler.setRoundTripTimeConstraint(100);
		handler.setServiceTimeConstraint(50);
		handler.setRenderTimeConstraint(40);
		// Each row holds the property name, its constraint and the violation and recovery event
		// types.
		String[][] metrics = { { "rtt", "100", "0x80001", "0x80002" }, { "st", "50", "0x80003", "0x80004" },
				{ "prt", "40", "0x80005", "0x80006" } };
		try (Peer peer = new Peer()) {
			for (String[] metric : metrics) {
				long constraint = Long.parseLong(metric[1]);
				handler.propertyChange(new PropertyChangeEvent(this, metric[0], 0L, constraint + 1));
				handler.propertyChange(new PropertyChangeEvent(this, metric[0], 0L, constraint + 2));
				handler.propertyChange(new PropertyChangeEvent(this, metric[0], 0L, constraint));
				Map<String, String> violation = peer.next("/events").fields();
				assertEquals(metric[2], violation.get("type"));
				// The annotation holds the name, host IP as Location, the value, the constraint
				// and the upload ID.
				assertEquals("Job Name=\"shop\" Location=\"proxy1\" Violation=" + (constraint + 1)
						+ " Constraint=" + constraint + " ui=7", violation.get("annotation"));
				Map<String, String> recovery = peer.next("/events").fields();
				assertEquals(metric[3], recovery.get("type"));
				assertEquals("Job Name=\"shop\" Location=\"proxy1\" Recovery=" + constraint
						+ " Constraint=" + constraint + " ui=7", recovery.get("annotation"));
			}
		}
	}

	@Test
	public void taskEventPriorityComesFromItsPrefix() throws Exception {
		EAAEventHandler handler = new EAAEventHandler();
		try (Peer peer = new Peer()) {
			// The numeric prefix 25 becomes the priority; the second status has a prefix that is
			// no number and gets priority 30.
			handler.propertyChange(new PropertyChangeEvent(this, "taskEvent", null, "25:Job aborted"));
			handler.propertyChange(new PropertyChangeEvent(this, "taskEvent", null, "high:Job aborted"));
			Map<String, String> event = peer.next("/events").fields();
			assertEquals("25", event.get("priority"));
			// With no upload ID set, ui is 9999.
			assertEquals("Status=\"25:Job aborted\" ui=9999", event.get("annotation"));
			assertEquals("30", peer.next("/events").fields().get("priority"));
		}
	}
}
