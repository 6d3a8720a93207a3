/*
 * Turns a DOM node into XML text by running a default JAXP transformer into a string buffer.
 */
package eu.aldevio.engine.util;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XmlUtil {

	/**
	 * Writes a DOM node, a whole document included, as XML text.
	 */
	public static String getStringFromNode(Node node) throws TransformerException {
		// newTransformer with no stylesheet copies the tree unchanged; INDENT asks for line
		// breaks, and how deep each level indents is left to the platform's transformer.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}
}
