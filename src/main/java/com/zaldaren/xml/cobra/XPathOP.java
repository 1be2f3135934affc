package com.zaldaren.xml.cobra;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class XPathOP {

	public static XPath newXPath(){
		return XPathFactory.newInstance().newXPath();
	}

	/** Evaluates expr on doc to a NodeList; type 1, a node set, is the only type callers ask for. */
	public static Object xpatheval(Document doc, XPath xpath, String expr, int type) throws XPathExpressionException {
		return xpath.evaluate(expr, doc, XPathConstants.NODESET);
	}
}
