/*
 * Parses HTML from a file, a URL, a string or an existing document into an HTMLDocumentImpl and
 * runs XPath queries over it. Every constructor sets htmldoc and xpath; only the URL and document
 * constructors set url, which getRSS uses to prefix relative feed links. All instances share one
 * static user agent context. The query methods cast the result of XPathOP.xpatheval to a NodeList,
 * collect strings from it, and on an XPath error print the exception and return null.
 */
package com.zaldaren.xml.cobra;

import com.zaldaren.net.http.HttpClient;
import com.zaldaren.util.Log.LogRec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.lobobrowser.html.UserAgentContext;
import org.lobobrowser.html.domimpl.HTMLDocumentImpl;
import org.lobobrowser.html.parser.DocumentBuilderImpl;
import org.lobobrowser.html.parser.InputSourceImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HtmlDOMParser{

	/**
	 * One context object is shared by every parser instance and is also what getUserAgent returns.
	 */
	private static ILEUserAgentContext uacontext = new ILEUserAgentContext();
	private HTMLDocumentImpl htmldoc = null;
	private XPath xpath = null;
	/**
	 * Stays null for the file and string constructors, so getRSS leaves relative hrefs as written
	 * in those cases.
	 */
	private URL url = null;
	
	/** Document Object Model parser for HTML file 
	 * @param charset is the charset name of the HTML File
	*/
	public HtmlDOMParser(File htmlfile, String charset) throws IOException, SAXException{

		FileInputStream in=null;
		Reader reader =null;
		try{
			DocumentBuilderImpl builder = new DocumentBuilderImpl(uacontext);
			in = new FileInputStream(htmlfile);
			 // The caller's charset decodes the file bytes; an unknown name makes
			 // InputStreamReader throw UnsupportedEncodingException, which is an IOException.
			 reader = new InputStreamReader(in, charset);
			InputSourceImpl inputSource = new InputSourceImpl(reader, "file://local");
			
			Document d = builder.parse(inputSource);

			// The cast requires the builder to return an HTMLDocumentImpl; any other Document type
			// would throw ClassCastException.
			htmldoc = (HTMLDocumentImpl) d;
			xpath = XPathOP.newXPath();
		}finally{
			// Both the stream and the reader are closed in finally, so they are released even when
			// parsing throws.
			if(in!=null)
				in.close();
			if(reader!=null)
				reader.close();
		}
	}


	/** Document Object Model parser for HTML URL 
	 * @param url is the URL the HTML is fetched from
	*/
	public HtmlDOMParser(URL url) throws IOException, SAXException{
		HttpClient hc=null;
		try{
			hc = new HttpClient(url.toString());

			// The charset is taken from the HTTP client instead of the caller and handed to
			// InputSourceImpl, which decodes the raw stream itself.
			String charset = hc.getCharSet();
			InputStream input = hc.getInputStream();
			InputSourceImpl urlinput = new InputSourceImpl(input, "file://local", charset);

			DocumentBuilderImpl builder = new DocumentBuilderImpl(uacontext);
			Document d = builder.parse(urlinput);

			htmldoc = (HTMLDocumentImpl) d;
			xpath = XPathOP.newXPath();
			this.url = url;
		}finally{
			// The client is closed only after parse returns, so the whole page is read before the
			// connection goes away.
			if(hc!=null)
				hc.close();
		}
	}

	/** Document Memory Object parser for HTML string */
	public HtmlDOMParser(String htmlstring) throws SAXException, IOException{

		DocumentBuilderImpl builder = new DocumentBuilderImpl(uacontext);
		StringReader sread = null;
		try{
			// An UnsupportedEncodingException here is printed and swallowed, leaving htmldoc and
			// xpath null for later calls.
			sread = new StringReader(htmlstring);
			InputSourceImpl inputSource = new InputSourceImpl(sread, "file://local");
			Document d = builder.parse(inputSource);

			htmldoc = (HTMLDocumentImpl) d;
			xpath = XPathOP.newXPath();
		}
		catch(UnsupportedEncodingException ex){
			ex.printStackTrace();
		}finally{
			sread.close();
		}
	}

	/**
	 * Wrapping an existing document takes its document URL, so getRSS can still prefix relative
	 * links with a host.
	 */
	public HtmlDOMParser(HTMLDocumentImpl doc){
		htmldoc = doc;
		xpath = XPathOP.newXPath();
		url = doc.getDocumentURL();
	}

	public Document getDocument(){
		return htmldoc;
	}

	public XPath getXPath(){
		return xpath;
	}

	public void close(){
		htmldoc.close();
	}

	public UserAgentContext getUserAgent(){
		return uacontext;
	}

	public NodeList getTextNodes(){
		NodeList nodes = null;
		try {
			// Both tag-name cases are listed because the name test is case sensitive; text whose
			// whitespace-normalized length is under 4 is dropped, so " ok " is excluded and " news
			// " is kept. The result is null if the expression fails.
			nodes = (NodeList) XPathOP.xpatheval(htmldoc, xpath, 
				"//text()[not(ancestor::SCRIPT) and not(ancestor::STYLE) and not(ancestor::script) and not(ancestor::style) and string-length(normalize-space()) >=4]"
				,1);//get plain text excluding text with <script> or <style> ancestor
		} catch (XPathExpressionException ex) {
			ex.printStackTrace();
		}
		return nodes;
	}
	
	/** value of the named attribute of the node, or null if it has no such attribute */
	private static String attrValue(Node node, String name){
		// The lookup matches the exact attribute name, which is why callers try several spellings
		// one after another.
		Node attr = node.getAttributes().getNamedItem(name);
		return attr == null ? null : attr.getNodeValue();
	}
	
	public String[] getRSS(){
		NodeList nodes = null;
		try {
			nodes = (NodeList) XPathOP.xpatheval(this.htmldoc,this.xpath,"//node()[self::link or self::Link or self::LINK]",1);
			if(nodes==null)
				return null;
			int len = nodes.getLength();
			LogRec.stdout("++++++++  len "+len);
			String rss;
			// The array has one slot per link element, and slots for links that are not feeds stay
			// null, so callers get null gaps.
			String[] rssarr = new String[len];
			for(int i=0;i<len;i++){
				Node node = nodes.item(i);
				rss = attrValue(node, "type");
				if(rss == null){
					rss = attrValue(node, "Type");				
				}
				if(rss == null){
					rss = attrValue(node, "TYPE");				
				}

				if(rss != null){
					rss=rss.toLowerCase();
					// Matches type values such as application/rss+xml or application/atom+xml
					// after lowercasing.
					if(rss.contains("rss")||rss.contains("atom")){					
						rss = attrValue(node, "href");
						if(rss == null){
							rss = attrValue(node, "HREF");				
						}
						if(rss == null){
							rss = attrValue(node, "Href");				
						}
						// A relative href is prefixed with the host name only. "feed.xml" becomes
						// host + "/feed.xml", with no scheme. Without a URL it is kept as written.
						if(rss != null && !rss.startsWith("http") && url != null){
							// Because the test is startsWith("http"), https links also pass
							// through unchanged.
							String host=url.getHost();
							if(rss.startsWith("/"))
								rssarr[i] = host.concat(rss);
							else
								rssarr[i] = host.concat("/").concat(rss);
						}
						else{
							rssarr[i]=rss;
						}
					}
				}
			}
			return rssarr;
		} catch (XPathExpressionException ex) {
		ex.printStackTrace();
		return null;
		}
	}
	
	/** return array holding the IMG src values */
	public String[] getImgSrc(){
		NodeList nodes = null;
		try {
			// Selects the src attribute nodes of img elements in any of three spellings; unlike
			// getRSS, every entry is filled and none is null.
			nodes = (NodeList) XPathOP.xpatheval(this.htmldoc,this.xpath,"//node()[self::img or self::IMG or self::Img]/attribute::*[name()='src' or name()='SRC' or name()='Src']",1);
			if(nodes==null)
				return null;
			int len = nodes.getLength();
			String[] rstarr = new String[len];
			for(int i=0;i<len;i++){
				rstarr[i]= nodes.item(i).getNodeValue();
			}
			return rstarr;
		} catch (XPathExpressionException ex) {
		ex.printStackTrace();
		return null;
		}
	}
	
	/** return array holding the a href values */
	public String[] getAHRef(){
		NodeList nodes = null;
		try {
			// Values come back exactly as written in the page; relative links are not resolved
			// against url.
			nodes = (NodeList) XPathOP.xpatheval(this.htmldoc,this.xpath,"//node()[self::a or self::A]/attribute::*[name()='href' or name()='HREF' or name()='Href']",1);
			if(nodes==null)
				return null;
			int len = nodes.getLength();
			String[] rstarr = new String[len];
			for(int i=0;i<len;i++){
				rstarr[i]= nodes.item(i).getNodeValue();
			}
			return rstarr;
		} catch (XPathExpressionException ex) {
		ex.printStackTrace();
		return null;
		}
	}
	
	
	/**
	 * Runs only testRSS, which fetches a page and prints every anchor href.
	 */
	public static void main(String[] args){
		try{
			testRSS();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Prints each text node and writes its value as big5 bytes to ./testurl.html.
	 */
	private static void testURL() throws Exception{
			HtmlDOMParser hdom = new HtmlDOMParser(new URL("http://bbs.ngacn.cc/read.php?tid=2015578&fpage=1"));
			NodeList nodes = (NodeList) XPathOP.xpatheval(hdom.getDocument(), hdom.getXPath(), 
				"//text()[not(ancestor::SCRIPT) and not(ancestor::STYLE) and not(ancestor::script) and not(ancestor::style) and string-length(normalize-space()) >=4]"
			,1);

			int length = nodes.getLength();
			FileOutputStream fout = new FileOutputStream("./testurl.html");
			for(int i=0;i<length;i++){
				System.out.println("## Paragraph # "+i+": " + nodes.item(i).getNodeValue().trim());
				fout.write(nodes.item(i).getNodeValue().getBytes("big5"));
			}

	}

	private static void testFile() throws Exception{

			HtmlDOMParser hdom = new HtmlDOMParser(new File("./tmpwebdir/11d153f04ab1"),"big5");
			// This query lists only lowercase tag names and uses string-length without
			// normalize-space, so whitespace counts toward the four-character minimum.
			NodeList nodes = (NodeList) XPathOP.xpatheval(hdom.getDocument(), hdom.getXPath(), "html//text()[not(ancestor::script) and not(ancestor::style) and string-length() >=4]",1);

			int length = nodes.getLength();
			FileOutputStream fout = new FileOutputStream("./testurl.html");
			for(int i=0;i<length;i++){
				System.out.println("## Paragraph # "+i+": " + nodes.item(i).getNodeValue());
				fout.write(nodes.item(i).getNodeValue().getBytes("big5"));
			}

	}
	
	private static void testRSS() throws Exception{
			HtmlDOMParser hdom = new HtmlDOMParser(new URL("http://tw.news.yahoo.com"));
			String[] hrefs = hdom.getAHRef();
			for(int i=0;i<hrefs.length;i++){
				LogRec.stdout("+++++++ "+hrefs[i]);
			}
	}
}
