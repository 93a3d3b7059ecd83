package com.selverel.libs.data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads property lists (XML plist files).
 */
public class PListParser {

    /** The parsed document, or null when the stream is not readable XML. */
    public static Node parse(InputStream in) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The plist DOCTYPE names a DTD on the web: read it as empty instead of fetching it.
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            return builder.parse(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The plist's top-level array as a list: arrays become ArrayList, strings String, true/false
     * Boolean, integers Long and reals Double.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Object> simplifyRecursive(Node node) {
        Element root = node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
        if (root.getTagName().equals("plist")) root = firstElement(root);
        return (ArrayList<Object>) simplify(root);
    }

    static Object simplify(Element e) {
        String tag = e.getTagName();
        switch (tag) {
            case "array":
                ArrayList<Object> list = new ArrayList<Object>();
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) list.add(simplify((Element) n));
                }
                return list;
            case "true":
            case "false":
                return Boolean.valueOf(tag);
            case "integer":
                return Long.valueOf(e.getTextContent().trim());
            case "real":
                return Double.valueOf(e.getTextContent().trim());
            default:
                return e.getTextContent();
        }
    }

    static Element firstElement(Element parent) {
        Node n = parent.getFirstChild();
        while (!(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }
}
