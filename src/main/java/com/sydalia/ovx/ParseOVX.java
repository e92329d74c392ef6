/*
 * Holds one XML response string in static fields and parses it lazily into a DOM document the
 * first time a value is requested. setXMLData must run first, because it stores the text and
 * clears the cached document so the next lookup reparses. All callers share that one cached
 * document.
 */
package com.sydalia.ovx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ParseOVX {
	public static String xmlData;
	private static Document document;

	protected static void setXMLData(String response) {
		xmlData = response;		
		// Without this reset, lookups would keep returning values from the previous response.
		document = null;		
	}
	
	protected static String getValue(String key) {
		if(document == null) {			
			parseDocument();
		}				
		Element root = document.getDocumentElement();		
		
		// getElementsByTagName searches all descendants, so the first match anywhere under the
		// root is used, not only direct children.
		NodeList rootList = root.getElementsByTagName(key);		
		if(rootList != null && rootList.getLength() > 0) {			
			Node rootNode = rootList.item(0);		
			NodeList child = rootNode.getChildNodes();
			if(child != null && child.getLength() > 0) {				
				// Only the first child's value is returned: for <a>text</a> this is "text", but if
				// that first child is an element, getNodeValue gives null.
				Node element = child.item(0);			
				return element.getNodeValue();
			}
		}
		
		return null;
		
	}	
	
	protected static int getRootAttribute(String key) {
		if(document == null) {			
			parseDocument();
		}
		Element root = document.getDocumentElement();
		// A missing or non-numeric attribute makes parseInt throw NumberFormatException.
		return Integer.parseInt(root.getAttribute(key));
	}
	
	
	private static void parseDocument() {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities in the received XML
		try {
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		document = null;
		try {
			String dataString = ParseOVX.xmlData;		
			// getBytes uses the platform default charset when turning the string back into bytes
			// for the parser.
			InputStream in = new ByteArrayInputStream(dataString.getBytes());
			document = documentBuilder.parse(in);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Same lookup as getValue, but it runs against a root element the caller supplies and does not
	 * trigger a parse.
	 */
	private static String getElementValue(String key, Element root) {
		NodeList rootList = root.getElementsByTagName(key);
		if(rootList != null && rootList.getLength() > 0) {
			Node rootNode = rootList.item(0);
			
			NodeList child = rootNode.getChildNodes();
			if(child != null && child.getLength() > 0) {
				Node element = child.item(0);
				return element.getNodeValue();
			}
		}
		
		return null;
		
	}

}
