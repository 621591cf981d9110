/*
 * Stand-in for the vendor's update server, which can't be had. It serves a folder over HTTP on
 * 127.0.0.1 and does the server's work: a folder's md5 list update_ol.xml, where the folder holds
 * none, is built from the files under it (one element per top folder, a File element per file,
 * names relative to that top folder); while the served root holds maintain.html, every request
 * answers 403 with that page.
 */
package com.gardetia.launcher.common;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateServer {

	public static final String MAINTAIN_PAGE = "maintain.html";
	public static final String MD5_LIST = "update_ol.xml";

	private final File mRoot;
	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(8);

	public UpdateServer(File root, int port) throws IOException {
		mRoot = root.getCanonicalFile();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			File page = new File(mRoot, MAINTAIN_PAGE);
			File file = new File(mRoot, exchange.getRequestURI().getPath()).getCanonicalFile();
			if (page.isFile()) {
				send(exchange, 403, Files.readAllBytes(page.toPath()));
			} else if (!file.getPath().startsWith(mRoot.getPath())) {
				send(exchange, 403, new byte[0]);
			} else if (file.isFile()) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else if (file.getName().equals(MD5_LIST) && file.getParentFile().isDirectory()) {
				send(exchange, 200, md5List(file.getParentFile()).getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, new byte[0]);
			}
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The md5 list of a folder: its top folders, each with the files under it. */
	static String md5List(File dir) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<GamesData>\n");
		for (File top : sorted(dir)) {
			if (top.isDirectory()) {
				xml.append("\t<").append(top.getName()).append(">\n");
				appendFiles(xml, top, "");
				xml.append("\t</").append(top.getName()).append(">\n");
			}
		}
		return xml.append("</GamesData>\n").toString();
	}

	private static void appendFiles(StringBuilder xml, File dir, String prefix) throws Exception {
		for (File file : sorted(dir)) {
			if (file.isDirectory()) {
				appendFiles(xml, file, prefix + file.getName() + "/");
			} else {
				xml.append("\t\t<File name=\"").append(escape(prefix + file.getName()))
						.append("\" md5=\"").append(md5(file))
						.append("\" size=\"").append(file.length()).append("\"/>\n");
			}
		}
	}

	private static File[] sorted(File dir) {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		return files;
	}

	private static String md5(File file) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
