package com.syrerio.xtela.core.util;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * URL stream handler factory installed by the EAA controller for its http and https URLs.
 */
public class CrossSiteURLStreamHandlerFactory implements URLStreamHandlerFactory {

	public URLStreamHandler createURLStreamHandler(String protocol) {
		// The JDK's own handlers already serve http and https, so none of ours is needed.
		return null;
	}
}
