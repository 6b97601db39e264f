/*
 * Substituto do ksoap2 (nenhum repositório daqui o serve): só o que lib.WebServiceKSoap2 e WebTerminal chamam.
 * Transporte HTTP: envia o envelope SOAP 1.1 com o cabeçalho SOAPAction e lê a resposta.
 */
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    public boolean debug;
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] pedido = envelope.pedido().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(pedido);
        }
        // Uma Fault chega com HTTP 500: o corpo é lido do mesmo jeito.
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) throw new IOException("HTTP " + conn.getResponseCode());
        byte[] resposta = in.readAllBytes();
        in.close();
        conn.disconnect();
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(resposta));
        } catch (Exception e) {
            throw new XmlPullParserException(e.getMessage());
        }
        Element raiz = doc.getDocumentElement();
        if (!"Envelope".equals(raiz.getLocalName()) || !SoapSerializationEnvelope.ENV.equals(raiz.getNamespaceURI()))
            throw new XmlPullParserException("expected: START_TAG {" + SoapSerializationEnvelope.ENV + "}Envelope (position:START_TAG <" + raiz.getNodeName() + ">)");
        Element body = (Element) doc.getElementsByTagNameNS(SoapSerializationEnvelope.ENV, "Body").item(0);
        if (body == null) throw new XmlPullParserException("SOAP sem Body");
        envelope.resposta(body);
    }
}
