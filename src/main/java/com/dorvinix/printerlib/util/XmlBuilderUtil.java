/*
 * Wraps one parsed DOM Document and answers XPath queries against it. OpenXmlFrmFile or
 * OpenXmlFrmStr must succeed first. Each returns 1 and replaces the held document, or returns 0
 * and keeps the previous one. The query methods compile their expression on every call, and give
 * null, "" or -1 when no document is loaded or the expression fails. Parsing is namespace aware,
 * so unprefixed XPath names match only elements in no namespace.
 */
package com.dorvinix.printerlib.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlBuilderUtil {
	private Document xmlDoc = null;

	/**
	 * Turns off external general and parameter entities before any builder is made. If the factory
	 * rejects the first feature, the second is not tried, and nothing is reported.
	 */
	private static void disableExternalEntities(DocumentBuilderFactory domFactory) {
		try {
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
	}

	/**
	 * Returns 0 if the file cannot be opened or parsed; parse errors are printed, not thrown, and
	 * the stream is closed either way.
	 */
	public int OpenXmlFrmFile(String xml_file_name) {
		Document XmlDoc = null;
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		disableExternalEntities(domFactory);
		FileInputStream FileStream = null;
		try {
			FileStream = new FileInputStream(xml_file_name);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (FileStream == null) {
			return 0;
		}

		try {
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			XmlDoc = builder.parse(FileStream);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			FileStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (XmlDoc == null) {
			return 0;
		}
		xmlDoc = XmlDoc;
		return 1;
	}

	public int OpenXmlFrmStr(String surXmlStr) {
		String xmlStr = null;
		Document XmlDoc = null;
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		disableExternalEntities(domFactory);
		try {
			// Encoding to UTF-8 and decoding back gives the same text for a well-formed string; a
			// null argument throws NullPointerException here.
			xmlStr = new String(surXmlStr.getBytes("utf-8"), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The parser reads characters directly, so an encoding declared inside the XML text is not
		// used to decode it.
		StringReader sr = new StringReader(xmlStr);
		InputSource is = new InputSource(sr);
		try {
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			XmlDoc = builder.parse(is);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		sr.close();
		if (XmlDoc == null) {
			return 0;
		}
		xmlDoc = XmlDoc;
		return 1;
	}

	public NodeList GetNodeSet(String XpathStr) {
		if (xmlDoc == null)
			return null;
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		XPathExpression expr = null;
		Object result = null;
		try {
			expr = xpath.compile(XpathStr);
			result = expr.evaluate(xmlDoc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		// Null when the expression is invalid, otherwise a list that may be empty.
		return (NodeList) result;
	}

	public Node GetNodeNode(String XpathStr) {
		if (xmlDoc == null)
			return null;
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		XPathExpression expr = null;
		Object result = null;
		try {
			expr = xpath.compile(XpathStr);
			result = expr.evaluate(xmlDoc, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		// Gives the first matching node in document order, or null when nothing matches or the
		// expression is invalid.
		return (Node) result;
	}

	public String GetXmlNodeText(String xmlNodeName) {
		if (xmlDoc == null)
			return "";
		// For "price" the query is "//price/text()"; as a STRING it gives the first matching text
		// node anywhere in the document, or "" when none exists.
		String XpathStr = "//" + xmlNodeName + "/text()";
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		XPathExpression expr;
		String strText = "";
		try {
			expr = xpath.compile(XpathStr);
			strText = (String) expr.evaluate(xmlDoc, XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return strText;

	}

	public String GetXmlNodeTextEx(String XpathStr) {
		if (xmlDoc == null)
			return "";
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		XPathExpression expr;
		String strText = "";
		try {
			expr = xpath.compile(XpathStr);
			strText = (String) expr.evaluate(xmlDoc, XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return strText;
	}

	public int GetXmlNodeSetCount(String XpathStr) {
		if (xmlDoc == null)
			return -1;
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		XPathExpression expr;
		NodeList result = null;
		try {
			expr = xpath.compile(XpathStr);
			result = (NodeList) expr.evaluate(xmlDoc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		// -1 means no document or a failed expression, unlike a valid query that matches nothing
		// and gives 0.
		return result == null ? -1 : result.getLength();
	}
}
