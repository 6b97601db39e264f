/*
 * Builds a SOAP envelope for a named operation, posts it through WebUtil and parses the reply as
 * XML. Invoque assembles the body and the SOAPAction, then either calls run directly or runs it on
 * a worker thread and polls it for about 30 seconds. run fills ResponseInfo and appends progress
 * markers to ErrorInfo. After a reply, Invoque looks for one element named after the operation
 * plus "RESULT", parses its text as an inner XML document and puts that in doc, which
 * getResponseXMLvalue and getNodesXML then query.
 */
package lib;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Dictionary;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WebServiceProtheus implements Runnable {
	private String URL;
	private String NameSpace;
	private String Action;
	private String Data;
	private Boolean NewThread;
	private String ResponseInfo;
	private String ErrorInfo;
	private Document doc;

	public WebServiceProtheus(String url, String nameSpace, Boolean newThread) {
		URL = url;
		NameSpace = nameSpace;
		NewThread = newThread;
	}

	public String getError() {
		return ErrorInfo;
	}

	public String getResult() {
		return ResponseInfo;
	}

	/**
	 * Returns null when nothing was parsed or when the tag occurs zero times or more than once;
	 * only a unique match yields text.
	 */
	public String getResponseXMLvalue(String nodeName) throws Exception {
		if (doc == null)
			return null;
		NodeList nodes = doc.getElementsByTagName(nodeName);
		if (nodes == null || nodes.getLength() != 1)
			return null;
		return nodes.item(0).getTextContent();
	}

	public NodeList getNodesXML(String nodeName) throws Exception {
		if (doc == null)
			return null;
		return doc.getElementsByTagName(nodeName);
	}

	public Boolean Invoque(String ws, Dictionary<String, String> parametros) {
		try {
			// ErrorInfo starts as the operation name, so markers that run appends later (" READ ",
			// " END ", HTTP codes) read as a trace of this call.
			ErrorInfo = ws;
			ResponseInfo = null;
			doc = null;
			StringBuilder str = new StringBuilder();
			str.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			str.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");
			str.append("<soap:Body>\n");
			str.append("	<" + ws + " xmlns=\"" + NameSpace + "\">\n");
			// Parâmetros XML
			if (parametros != null) {
				Enumeration<String> keys = parametros.keys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					// Values are HTML-encoded so characters like < and & cannot break the
					// envelope, but keys are inserted verbatim as tag names.
					str.append(String.format("		<%s>%s</%s>\n", key, TextUtils.htmlEncode(parametros.get(key)), key));
				}
			}
			// Finaliza
			str.append("	</" + ws + ">\n");
			str.append("</soap:Body></soap:Envelope>");
			Action = NameSpace + ws;
			Data = str.toString();
			// Envia requisição web
			if (NewThread) {
				int timeoutCount = 0;
				Thread processo = new Thread(this);
				processo.start();
				// The loop polls once per second. If the thread is still alive after the 30th
				// check, the post-increment leaves timeoutCount at 31, which the test below reads
				// as a timeout; a break on the last pass leaves it at 30.
				while (timeoutCount++ < 30) {
					if (processo.getState() == Thread.State.TERMINATED)
						break;
					Util.Sleep(1000);
				}
				if (timeoutCount > 30) {
					ErrorInfo = "(" + ws + " Time Out)";
					return false;
				}
			} else {
				run();
			}
			// Analisa XML
			if (ResponseInfo == null)
				return false;
			doc = xmlUtil.XMLFromString(ResponseInfo, xmlUtil.TrataString);
			// Obtem o XML original
			NodeList nodes = doc.getElementsByTagName(ws + "RESULT");
			// If the wrapper element is missing or repeated, doc keeps the outer SOAP document and
			// the call still counts as a success.
			if (nodes == null || nodes.getLength() != 1)
				return true;
			ResponseInfo = nodes.item(0).getTextContent();
			// Before the second parse, every & becomes _ and ">>" collapses to ">", so the
			// returned text differs from what the server sent.
			ResponseInfo = ResponseInfo.replace('&', '_').replace(">>", ">");
			doc = xmlUtil.XMLFromString(ResponseInfo, xmlUtil.TrataString);
			return true;
		} catch (Exception e) {
			// When a response was received, it is saved to a file named after the operation and
			// the file path is added to the message.
			ErrorInfo += "\n" + (e.getMessage() == null ? e.toString() : e.getMessage());
			try {
				if (ResponseInfo != null)
					ErrorInfo += "\nXML gravado em: " + Util.WriteText("b2b-erro-" + ws + ".xml", ResponseInfo, null);
			} catch (IOException e1) {
				ErrorInfo += "\n" + e1.getMessage();
			}
			return false;
		}
	}

	@Override
	public void run() {
		HttpURLConnection http = null;
		try {
			http = WebUtil.getConnection(URL, Data, Action);
			// Verifica erro HTTP
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
				ErrorInfo += "HTTP ERRO " + http.getResponseCode();
			else {
				ErrorInfo += " READ ";
				Util.Sleep(1000);
				// ResponseInfo stays null unless the status is 200, and Invoque treats that as
				// failure.
				ResponseInfo = WebUtil.getBuffer(http.getInputStream());
			}
			ErrorInfo += " END ";
			http.disconnect();
		} catch (Exception e) {
			ErrorInfo += " WS CONNECTION ERRO " + (e.getMessage() == null ? e.toString() : e.getMessage());
			if (http != null)
				http.disconnect();
		}
	}
}
