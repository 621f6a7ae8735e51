package com.nortetix.webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Serves files under the working directory over HTTP on port 8000 and shows a small window whose
 * Exit button stops the server.
 */
public class WebServer {

	public static void main(String[] args) throws Exception {
		// create a log file that standard output will be redirected to
		File log = new File(System.getProperty("java.io.tmpdir"), "WebServer.log");
		
		// determine port and context path to serve from
		int port = 8000;
		String contextPath = "/";
		
		// set output to write to log file
		System.setOut( new PrintStream(log) );
		
		// define base directory from which content will be serviced
		File dir = new File( System.getProperty("user.dir"));
		
		// Create HTTP server
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0); //0 backlog means use default
		
		// create a handler on the context path
		server.createContext(contextPath, (HttpExchange exchange) -> {
			URI requestURI = exchange.getRequestURI();
			System.out.println("request: " + requestURI);
			String filePath = requestURI.getPath();
			// The decoded request path may contain "..", which the canonical-path check below
			// rejects.
			File file = new File(dir, filePath);
			// Read before the check; on the 404 path this value is unused.
			long bytesRemaining = file.length();
			// only serve regular files that lie inside the base directory
			if(file.isFile() && file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath())) {
				// A length of 0 makes HttpServer use chunked encoding, so an empty file still gets
				// a valid, empty body.
				exchange.sendResponseHeaders(200, bytesRemaining);
				try(
					InputStream is = new FileInputStream(file);
					OutputStream os = exchange.getResponseBody();
				)
				{
					byte[] buffer = new byte[128*1024];
					// Copies exactly the length declared in the header, so the body matches
					// Content-Length.
					while(bytesRemaining>0) {
						int bytesRead = is.read(buffer);
						bytesRemaining -= bytesRead;
						os.write(buffer,0,bytesRead);
					}
				}
			} else {
				// The header needs the encoded byte count, not the character count.
				byte[] bytes = ("No file was found at "+file.getPath()).getBytes("utf-8");
				exchange.sendResponseHeaders(404, bytes.length);
				try(OutputStream os = exchange.getResponseBody();){
					os.write(bytes);
				}
			}
		});
		
		// use default executor
		server.setExecutor(null);

		// start server
		server.start();
		
		// display a management console
		JFrame frame = new JFrame();
		Box box = Box.createVerticalBox();
		box.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		frame.add(box);
		box.add( new JLabel(new StringBuilder()
				.append("Web Server is running at URL: http://localhost:")
				.append(port)
				.append(contextPath)
				.toString()
		));
		box.add( new JLabel("Content is being served from "+dir.getAbsolutePath()));
		JButton exitButton = new JButton("Exit");
		exitButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// A delay of 0 stops at once without waiting for open exchanges to finish.
				server.stop(0);
				System.exit(0);
			}});
		box.add( exitButton);
		// activate management console
		frame.pack();
		// Null centers the window on the screen.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	 
}
