/*
 * Checks that trace switches decide what reaches standard output. Calls go through a service built
 * from the test settings and through the fallback service that an unknown class name yields, and
 * the captured lines are compared in call order.
 */
package com.syrerio.xtela.core.util;

import static org.junit.Assert.assertEquals;

import com.syrerio.xtela.eaa.controller.EAATraceService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DefaultTraceServiceTest {

	@Test
	public void switchesDecideWhatIsPrinted() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush pushes each println into the buffer; the finally block restores the real
		// stream even when a call throws.
		System.setOut(new PrintStream(out, true));
		try {
			// the tests' settings hold trace.switches=1-4.0
			TraceService settings = EAATraceService.getTraceService("Configured");
			// Level 3 is above the highest level 0 of "1-4.0", so this line is dropped.
			settings.log(3, 1, "detail");
			settings.log(0, 4, "summary");
			// Switch 5 lies outside 1..4.
			settings.log(0, 5, "other switch");
			TraceService all = Trace.loadService("no.such.TraceService");
			all.setClass("All");
			// "1-4.3" parses as first switch 1, last switch 4 and level 3, so the level-3 call
			// below passes.
			all.setSwitches("1-4.3");
			all.log(3, 1, "detail");
		} finally {
			System.setOut(stdout);
		}
		assertEquals("Configured: summary\nAll: detail\n", out.toString());
	}
}
