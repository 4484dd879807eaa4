/*
 * Tests CheckClientAction against one-shot HTTP servers on loopback. serve starts a server that
 * answers with the given headers and echoes the request headers back as the body. install puts the
 * three input variables into the shared map and passes the action a proxy context backed by that
 * same map. The tests then read the action's output variables from the map.
 */
package com.garravo.speedfeed.driver.install;

import static org.junit.Assert.*;

import com.install4j.api.context.InstallerContext;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.util.*;

import org.junit.Test;

public class CheckClientActionTest {

	/**
	 * Kept across install calls within one test method, so values from an earlier call stay unless
	 * the action overwrites them.
	 */
	private final Map<String, Object> variables = new HashMap<>();

	// Answers one request with these headers and, as body, the request's header lines.
	private String serve(String headers) throws IOException {
		// Port 0 lets the system pick a free port, and the socket is bound before the URL is
		// returned, so the client can connect even before accept runs.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Closing the server after one connection means any second request to this URL is
			// refused.
			try (ServerSocket listening = server; Socket socket = listening.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// The blank line after the given headers ends the response headers, so the echoed
				// request lines become the body.
				String response = "HTTP/1.1 200 OK\n" + headers + "\n";
				// Stops at the blank line that ends the request headers; any request body is never
				// read.
				for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
					response += line + "\n";
				}
				socket.getOutputStream().write(response.getBytes());
			} catch (IOException e) {
			}
		}).start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	private boolean install(String url, String username, String code) throws Exception {
		this.variables.put("speedfeed.config.current.url", url);
		this.variables.put("username", username);
		this.variables.put("installationcode", code);
		return new CheckClientAction().install((InstallerContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { InstallerContext.class }, (proxy, method, args) -> method.getName().equals("setVariable")
						? this.variables.put((String) args[0], args[1]) : this.variables.get(args[0])));
	}

	@Test
	public void checkFollowsTheServersAnswer() throws Exception {
		assertTrue(install(serve("server_version: 3.1\nsync_result: 202\n"), "alice", "C0DE"));
		assertEquals(true, this.variables.get("speedfeed.client.checked"));
		// The body echoes the request headers, so this checks that the action sent these headers;
		// the expected text has no line breaks between them.
		assertTrue(this.variables.get("speedfeed.client.checked.error").toString()
				.contains("customer_id: alicecrypt_key: C0DEdriver_version: 2.0func: client_check"));
		assertFalse(install(serve("server_version: 3.1\nsync_result: 403\n"), "alice", "C0DE"));
		// no server_version passes; an unreadable body leaves the read error's message
		assertTrue(install(serve("content-length: 9999\n"), "alice", "C0DE"));
		assertEquals(true, this.variables.get("speedfeed.client.checked"));
		assertTrue(this.variables.get("speedfeed.client.checked.error").toString().startsWith("Premature end"));
	}

	@Test
	public void missingVariableOrServerFails() throws Exception {
		// Binding and then closing yields a port with nothing listening, so connecting to it is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Covers a missing username, a missing code, and a refused connection; each must return
		// false and replace the stale "old" error with an empty string.
		for (String[] user : new String[][] { { null, "C0DE" }, { "alice", null }, { "alice", "C0DE" } }) {
			this.variables.put("speedfeed.client.checked.error", "old");
			assertFalse(install("http://127.0.0.1:" + closed.getLocalPort() + "/", user[0], user[1]));
			assertEquals(false, this.variables.get("speedfeed.client.checked"));
			assertEquals("", this.variables.get("speedfeed.client.checked.error"));
		}
	}
}
