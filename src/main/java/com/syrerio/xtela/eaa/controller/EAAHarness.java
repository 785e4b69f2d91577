/*
 * Runs the EAA controller from the command line. main scans the arguments for "-debug" and "-log",
 * init applies settings from the config file named by "-fn", and start is called only after init
 * returns, so every configured setter runs before the task starts.
 */
package com.syrerio.xtela.eaa.controller;

import com.syrerio.xtela.core.task.ExecutionFailedException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class EAAHarness {

	private static boolean bIsDebug = false;

	/**
	 * This is a test harness. It pulls task parameters from a config file.
	 */
	public EAAHarness() {
	}

	public static void main(String[] args) {
		String opt;

		for (int i = 0; i < args.length; i++) {
			opt = args[i];

			if (opt.equals("-debug")) {
				bIsDebug = true;
			}
			if (opt.equals("-log")) {
				EAAController.bIsLog = true;
			}
		}
		EAAHarness h = new EAAHarness();
		try {
			EAAController task = new EAAController();
			// init must run before start so that the filters, throttle and constraints are already
			// in place when the task begins.
			h.init(task, args);
			task.start();
		} catch (ExecutionFailedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Without "-fn", no setter is called before start.
	 */
	private void init(EAAController task, String[] args) {
		String fn = null;
		Hashtable ht = parseCommandLine(args);
		fn = (String) ht.get("fn");

		if (fn != null) {
			try (BufferedReader in = new BufferedReader(new FileReader(fn))) {
				String str = null;
				while ((str = in.readLine()) != null) {
					// Lines beginning with "#" and empty lines are skipped. Other lines are split
					// on whitespace, and each recognized option token consumes the next token as
					// its value.
					if ((!str.startsWith("#")) && (str.length() != 0)) {
						StringTokenizer st = new StringTokenizer(str);
						// Several options may share a line in any order, for example "-rtt 500 -st
						// 200" sets both constraints. Unrecognized tokens are skipped.
						while (st.hasMoreElements()) {
							String token = st.nextToken();
							if (token.equals("-dl")) {
								String token2 = st.nextToken();
								task.setDirectoryFilters(token2);
							}
							if (token.equals("-al")) {
								String token2 = st.nextToken();
								task.setInetAddrFilters(token2);
							}
							if (token.equals("-ml")) {
								String token2 = st.nextToken();
								task.setMimeFilters(token2);
							}
							if (token.equals("-ul")) {
								String token2 = st.nextToken();
								task.setURIFilters(token2);
							}
							if (token.equals("-fr")) {
								String token2 = st.nextToken();
								task.setRequestThrottle(Integer.parseInt(token2));
							}
							if (token.equals("-and")) {
								String token2 = st.nextToken();
								// Boolean.parseBoolean yields true only for "true" in any letter
								// case; any other value gives false.
								task.setANDRelationship(Boolean.parseBoolean(token2));
							}
							if (token.equals("-st")) {
								String token2 = st.nextToken();
								task.setServiceTimeConstraint(Integer.parseInt(token2));
							}
							if (token.equals("-rt")) {
								String token2 = st.nextToken();
								task.setRenderTimeConstraint(Integer.parseInt(token2));
							}
							if (token.equals("-rtt")) {
								String token2 = st.nextToken();
								task.setRoundTripTimeConstraint(Integer.parseInt(token2));
							}
						}
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Collects only the "-fn" value, stepping i past it. If "-fn" appears more than once, the last
	 * value wins because put replaces the earlier entry.
	 */
	private Hashtable parseCommandLine(String[] args) {
		Hashtable ht = new Hashtable();
		for (int i = 0; i < args.length; i++) {
			String opt = args[i];
			if (opt.equals("-fn")) {
				ht.put("fn", args[++i]);
			}
			// intentionally don't put unknown stuff in there
		}
		return ht;
	}

}
