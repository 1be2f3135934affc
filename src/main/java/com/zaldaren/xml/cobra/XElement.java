package com.zaldaren.xml.cobra;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Builds a DOM document from its root down; new elements go under the cursor's node. */
public class XElement {

	public Document doc;
	private Element cursor;

	/** The encoding is the one the callers later hand to toXMLString; the DOM itself holds none. */
	public XElement(String rootName, String encoding){
		try{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}catch(ParserConfigurationException ex){
			throw new IllegalStateException(ex);
		}
		cursor = doc.createElement(rootName);
		doc.appendChild(cursor);
	}

	/**
	 * Adds an element under the cursor, holding text as a text node when addtext is set.
	 * The second and third arguments are unused; callers pass null.
	 */
	public Element addElement(String name, String unused1, String unused2, String text, boolean addtext){
		Element e = doc.createElement(name);
		if(addtext)
			e.appendChild(doc.createTextNode(text));
		cursor.appendChild(e);
		return e;
	}

	public void setAttribute(String name, String value){
		cursor.setAttribute(name, value);
	}

	public void moveCursorToNode(Element node){
		cursor = node;
	}

	public void moveCursorToRoot(){
		cursor = doc.getDocumentElement();
	}

	/** the document as XML text, or null if it can't be written */
	public static String toXMLString(Document doc, String encoding){
		StringWriter out = new StringWriter();
		try{
			DOMSerializer.serialize(doc, new StreamResult(out), encoding);
		}catch(IOException ex){
			ex.printStackTrace();
			return null;
		}
		return out.toString();
	}
}
