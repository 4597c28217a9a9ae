// Stand-in for the studio's info server, which ADV_SYSTEM.fetchInfo asks for its news file
// (lines DATE,year,month,day,hour,text,EOL, ... and EOF,). A tiny HTTP server on this machine's
// loopback address: every GET is answered with the bytes of the news file it was given, read afresh
// for each request (404 while the file is missing); the query strings it was asked with are kept.
// Run alone: java com.allevel.infoserver.InfoServer NEWS_FILE [PORT]
package com.allevel.infoserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class InfoServer implements Closeable {

	private final File news;
	private final ServerSocket socket;
	private final List<String> queries = new ArrayList<String>();

	/** Serves news on a free port of the loopback address. */
	public InfoServer(File news) throws IOException {
		this(news, 0);
	}

	public InfoServer(File news, int port) throws IOException {
		this.news = news;
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "InfoServer");
		thread.setDaemon(true);
		thread.start();
	}

	/** The address to give the app as its infoUrl. */
	public String url() {
		return "http://127.0.0.1:" + socket.getLocalPort() + "/info.cgi";
	}

	/** The query strings (the part after '?') of the requests so far, oldest first. */
	public List<String> queries() {
		synchronized (queries) {
			return new ArrayList<String>(queries);
		}
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
				String request = in.readLine(); // GET /info.cgi?... HTTP/1.1
				for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
				}
				if (request == null || request.split(" ").length < 2) {
					continue;
				}
				String target = request.split(" ")[1];
				synchronized (queries) {
					queries.add(target.indexOf('?') < 0 ? "" : target.substring(target.indexOf('?') + 1));
				}
				OutputStream out = client.getOutputStream();
				if (news.isFile()) {
					byte[] body = Files.readAllBytes(news.toPath());
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: "
							+ body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(body);
				} else {
					out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				}
				out.flush();
			} catch (IOException e) {
				// closed, or a client that went away: serve the next one
			}
		}
	}

	/** Stops serving; the app then finds the server away. */
	@Override
	public void close() throws IOException {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		InfoServer server = new InfoServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println(server.url());
		Thread.currentThread().join();
	}
}
