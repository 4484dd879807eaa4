// Stand-in for the SpeedFeed server, a licence server that checks installation codes: it always refuses.
import java.io.*;
import java.net.*;
import java.util.*;

public class SpeedFeedServer {
	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		while (true) {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				Map<String, String> headers = new HashMap<>();
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					String[] header = line.split(":", 2);
					headers.put(header[0].toLowerCase(), header.length > 1 ? header[1].trim() : "");
				}
				String func = headers.get("func"), customer = headers.get("customer_id");
				System.out.println("func " + func + ", customer_id " + customer);
				String answer = "server_version: 1.0\r\nsync_result: 403\r\n\r\ninstallation code refused for " + customer;
				if (!"client_check".equals(func) || customer == null || headers.get("crypt_key") == null) {
					answer = "sync_result: 400\r\n\r\nneeds func client_check, customer_id and crypt_key";
				}
				socket.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + answer).getBytes());
			}
		}
	}
}
