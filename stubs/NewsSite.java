/*
 * Stand-in for the news site that HtmlDOMParser's main fetches (http://tw.news.yahoo.com),
 * which can't be reached here. It answers any GET, also one sent to it as an HTTP proxy with
 * a full URL, with the same sample news page in Big5. Run: java stubs/NewsSite.java [port]
 * (port 8081 by default), then point the JVM at it with -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=8081.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NewsSite {

	static final String PAGE = "<html><head><title>新聞首頁</title>"
		+ "<link rel=\"alternate\" type=\"application/rss+xml\" href=\"/rss/index.xml\"></head><body>"
		+ "<h1>今日頭條新聞</h1><ul>"
		+ "<li><a href=\"/news/politics-001.html\">政治新聞</a></li>"
		+ "<li><a href=\"/news/sports-002.html\">體育新聞</a></li>"
		+ "<li><a href=\"http://tw.news.yahoo.com/news/world-003.html\">國際新聞</a></li>"
		+ "</ul></body></html>";

	/** starts the site on the loopback port (0 for any free one) in the background */
	public static ServerSocket start(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		byte[] body = PAGE.getBytes("Big5");
		Thread t = new Thread(() -> {
			while(!server.isClosed()){
				try(Socket s = server.accept()){
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
					String line;
					while((line = in.readLine()) != null && !line.isEmpty()){}// the request, whatever its URL
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=Big5\r\nContent-Length: "
						+ body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
					out.write(body);
				}catch(IOException ex){
					if(!server.isClosed())
						ex.printStackTrace();
				}
			}
		});
		t.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081).getLocalPort();
		System.out.println("news site stand-in on 127.0.0.1:" + port);
	}
}
