package com.syvevan.dms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the document server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver, bound to loopback on a free port, serving one folder. GET returns a file
 * of it; a POST of multipart/form-data saves each uploaded file into it (into a sub-folder when a
 * "folder" field names one) and answers 200. It keeps the Cookie header of each request it got.
 */
public class DocumentServer implements AutoCloseable {

	final File folder;
	/** The Cookie header of each request, in order; null where a request had none. */
	final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public DocumentServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The URL of path on this server. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	private void handle(HttpExchange exchange) throws IOException {
		cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
		byte[] answer = new byte[0];
		int code = 200;
		if("POST".equals(exchange.getRequestMethod()))
			save(exchange);
		else {
			File file = new File(folder, URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8"));
			if(file.isFile())
				answer = Files.readAllBytes(file.toPath());
			else
				code = 404;
		}
		exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private static String attribute(String head, String name) {
		Matcher m = Pattern.compile("(?:^|[;\\s])" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	/** Splits the multipart body on its boundary; bytes are kept one to one as ISO-8859-1 characters. */
	private void save(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String subFolder = null;
		Map<String, String> files = new LinkedHashMap<String, String>();
		for(String part : body.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if(split < 0)
				continue;
			String head = part.substring(0, split);
			String content = part.substring(split + 4, part.length() - 2);
			String fileName = attribute(head, "filename");
			if(fileName != null)
				files.put(fileName, content);
			else if("folder".equals(attribute(head, "name")))
				subFolder = content;
		}
		File target = subFolder == null ? folder : new File(folder, subFolder);
		target.mkdirs();
		for(Map.Entry<String, String> file : files.entrySet())
			Files.write(new File(target, file.getKey()).toPath(), file.getValue().getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
