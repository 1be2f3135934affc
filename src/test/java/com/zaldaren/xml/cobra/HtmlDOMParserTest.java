/*
 * Tests HtmlDOMParser built from an HTML string, a parsed Cobra document, a Big5 file and a URL,
 * checking its visible text nodes, image sources, anchor targets and feed links, plus XPath
 * through XPathOP and main run against the local NewsSite server through an HTTP proxy.
 */
package com.zaldaren.xml.cobra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lobobrowser.html.domimpl.HTMLDocumentImpl;
import org.lobobrowser.html.parser.DocumentBuilderImpl;
import org.lobobrowser.html.parser.InputSourceImpl;
import org.w3c.dom.NodeList;

import stubs.NewsSite;

class HtmlDOMParserTest {

	/**
	 * Mixes upper- and lowercase tags and attributes, and holds script, style and a stylesheet
	 * link, to show what the extraction skips.
	 */
	static final String PAGE = "<html><head><title>Sample page</title>"
		+ "<script>var hidden = 'script text';</script><style>body { color: red }</style>"
		+ "<LINK TYPE=\"application/RSS+xml\" HREF=\"http://feeds.example/rss.xml\">"
		+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"site.css\">"
		+ "<link type=\"application/atom+xml\" href=\"atom.xml\"></head>"
		+ "<body><p>Visible paragraph</p><p> ok </p><IMG SRC=\"one.png\"><img src=\"two.png\">"
		+ "<A HREF=\"first.html\">first link</A><a href=\"second.html\">second link</a></body></html>";

	private static List<String> text(HtmlDOMParser p){
		NodeList nodes = p.getTextNodes();
		List<String> texts = new ArrayList<String>();
		for(int i=0;i<nodes.getLength();i++)
			texts.add(nodes.item(i).getNodeValue().trim());
		return texts;
	}

	@Test
	void stringPageGivesVisibleTextImagesAndLinks() throws Exception {
		HtmlDOMParser p = new HtmlDOMParser(PAGE);
		// Script and style text and the short " ok " paragraph are not expected in the list.
		assertEquals(List.of("Sample page", "Visible paragraph", "first link", "second link"), text(p));
		assertArrayEquals(new String[]{"one.png", "two.png"}, p.getImgSrc());
		assertArrayEquals(new String[]{"first.html", "second.html"}, p.getAHRef());
		// Gives one entry per link element in order: the stylesheet gives null, and the relative
		// atom.xml stays as it is when the document has no URL.
		assertArrayEquals(new String[]{"http://feeds.example/rss.xml", null, "atom.xml"}, p.getRSS());
	}

	@Test
	void callersOwnXPathGivesNodeList() throws Exception {
		HtmlDOMParser p = new HtmlDOMParser(PAGE);
		// Type 1 is the node-set type that XPathOP evaluates in every case.
		NodeList nodes = (NodeList) XPathOP.xpatheval(p.getDocument(), p.getXPath(), "//*[@href='second.html']", 1);
		assertEquals("second link", nodes.item(0).getTextContent());
	}

	@Test
	void wrappedDocumentKeepsItsUrlForRelativeFeeds() throws Exception {
		HTMLDocumentImpl doc = (HTMLDocumentImpl) new DocumentBuilderImpl(new HtmlDOMParser(PAGE).getUserAgent())
			.parse(new InputSourceImpl(new StringReader(PAGE), "http://www.example.com/news/page.html"));
		String[] rss = new HtmlDOMParser(doc).getRSS();
		assertArrayEquals(new String[]{"http://feeds.example/rss.xml", null, "www.example.com/atom.xml"}, rss);
	}

	@Test
	void fileIsReadInItsCharset(@TempDir Path dir) throws Exception {
		File f = dir.resolve("big5.html").toFile();
		Files.write(f.toPath(), "<html><body><p>繁體中文內容</p></body></html>".getBytes("Big5"));
		assertEquals(List.of("繁體中文內容"), text(new HtmlDOMParser(f, "big5")));
	}

	@Test
	void urlPageIsDecodedWithTheResponseCharset() throws Exception {
		try(ServerSocket site = NewsSite.start(0)){
			HtmlDOMParser p = new HtmlDOMParser(new URL("http://127.0.0.1:" + site.getLocalPort() + "/"));
			assertTrue(text(p).contains("今日頭條新聞"), text(p).toString());
			assertArrayEquals(new String[]{"127.0.0.1/rss/index.xml"}, p.getRSS());
		}
	}

	@Test
	void mainPrintsLinkTargetsThroughTheProxy() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try(ServerSocket site = NewsSite.start(0)){
			// main fetches a fixed news URL; these properties send that request through the local
			// server, which answers any proxied GET with its Big5 page.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(site.getLocalPort()));
			System.setOut(new PrintStream(out, true, "UTF-8"));
			HtmlDOMParser.main(new String[0]);
		}finally{
			// Restoring stdout and clearing the proxy properties in finally keeps other tests from
			// inheriting them.
			System.setOut(stdout);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertTrue(out.toString("UTF-8").contains("+++++++ /news/sports-002.html"), out.toString("UTF-8"));
	}
}
