/*
 * Reads an HTTP response body as JSON, but only when the connection's content type starts with
 * application/json, ignoring case. For any other or missing type it returns null without opening
 * the stream. Otherwise it reads the whole body, logs it with the status code and message, and
 * parses it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Reader;

import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class JsonResponseReader {

	private JsonResponseReader() {
	}

	public static final JsonObject readJson(HttpConnection connection)
			throws IOException, JsonException {
		// Because of the startsWith check, a type such as "application/json; charset=utf-8" is
		// still accepted.
		String mediaType = ((ContentConnection) connection).getType();
		String lowerCase = null;
		JsonObject json = null;
		if (StringUtil.isEmpty(mediaType))
			return json;
		lowerCase = mediaType.toLowerCase();
		String SERVER_TYPE = "application/json";
		if (!lowerCase.startsWith(SERVER_TYPE))
			return json;
		DataInputStream handler = null;
		try {
			handler = ((InputConnection) connection).openDataInputStream();
			int ch;
			Reader reader = new InputReader(handler);
			StringBuffer buf = new StringBuffer();
			while ((ch = reader.read()) != -1)
				buf.append((char) ch);
			reader.close();
			handler.close();
			// Setting the handle to null after a successful close stops the finally block from
			// closing it a second time.
			handler = null;
			String body = buf.toString();
			HttpResponses.logResponse(connection.getResponseCode(),
					connection.getResponseMessage(), body);
			json = new JsonObject(body);
		} finally {
			if (handler != null)
				handler.close();
		}
		return json;
	}
}
