/*
 * STAND-IN for the app's web server, which can't be had on this machine. It serves the files of
 * one folder (GET, with Content-Type and Content-Length; 404 when there is none) and stores each
 * POSTed body in that folder under its FileName header. Run it by itself with
 *   java stubs/com/zenvevel/viva/stubs/StubBackend.java PORT FOLDER
 * or start it in a test's JVM with new StubBackend(port, folder).
 */
package com.zenvevel.viva.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StubBackend {

	private final HttpServer server;
	private final File folder;

	public StubBackend(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (exchange.getRequestMethod().equals("POST")) {
			String name = new File(exchange.getRequestHeaders().getFirst("FileName")).getName();
			Files.copy(exchange.getRequestBody(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			exchange.sendResponseHeaders(200, -1);
		} else {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			}
		}
		exchange.close();
	}

	/** The type a web server gives the name; .js keeps the type that the app looks for. */
	private static String contentType(String name) {
		if (name.endsWith(".js")) return "application/x-javascript";
		String type = URLConnection.guessContentTypeFromName(name);
		return type != null ? type : "application/octet-stream";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new StubBackend(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + args[1] + " on http://localhost:" + args[0] + "/");
	}
}
