package com.syrerio.xtela.core.framework.event;

import com.syrerio.xtela.availability.net.HTTPConnection;
import com.syrerio.xtela.core.framework.wmi.WmiException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sends events to the event dispatcher at the URL in the system property "xs.dispatcher.url".
 */
public class EventDispatcherProxy {

	private final URL dispatcherURL;

	public EventDispatcherProxy() throws MalformedURLException {
		dispatcherURL = new URL(System.getProperty("xs.dispatcher.url"));
	}

	/**
	 * Posts the event's fields, form-encoded; a null field is sent empty.
	 *
	 * @throws WmiException when the dispatcher answers other than 2xx
	 */
	public void notify(String type, int priority, String endPointID, String hostIP,
			String timeStamp, String taskID, String taskConstraintsID, String annotation)
			throws WmiException, IOException {
		String[][] fields = { { "type", type }, { "priority", String.valueOf(priority) },
				{ "endPointID", endPointID }, { "hostIP", hostIP }, { "timeStamp", timeStamp },
				{ "taskID", taskID }, { "taskConstraintsID", taskConstraintsID },
				{ "annotation", annotation } };
		StringBuffer form = new StringBuffer();
		for (String[] field : fields) {
			form.append(form.length() == 0 ? "" : "&").append(field[0]).append('=');
			form.append(URLEncoder.encode(field[1] == null ? "" : field[1], StandardCharsets.UTF_8));
		}
		HTTPConnection connection = new HTTPConnection(dispatcherURL);
		connection.setRequestMethod("POST");
		connection.setContent(form.toString());
		connection.connect();
		if (connection.getResponseCode() / 100 != 2) {
			throw new WmiException("event refused - " + connection.getResponseCode() + " "
					+ connection.getResponseMessage());
		}
	}
}
