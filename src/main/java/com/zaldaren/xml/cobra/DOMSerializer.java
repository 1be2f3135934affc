/*
 * Writes a DOM document as XML through a JAXP identity Transformer, to a file, an output stream or
 * any Result; the file and stream overloads funnel into the Result one, which wraps
 * TransformerException in IOException so callers handle one exception type.
 */
package com.zaldaren.xml.cobra;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** Writes a DOM document as XML in the given encoding. */
public class DOMSerializer {

	public static void serialize(Document doc, File file, String encoding) throws IOException {
		// Try-with-resources closes the file even when the transform fails.
		try(OutputStream out = new FileOutputStream(file)){
			serialize(doc, out, encoding);
		}
	}

	public static void serialize(Document doc, OutputStream out, String encoding) throws IOException {
		serialize(doc, new StreamResult(out), encoding);
		// Flushes so buffered bytes reach the caller's stream, which is left open.
		out.flush();
	}

	static void serialize(Document doc, Result result, String encoding) throws IOException {
		try{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, encoding);
			t.transform(new DOMSource(doc), result);
		}catch(TransformerException ex){
			throw new IOException(ex);
		}
	}
}
