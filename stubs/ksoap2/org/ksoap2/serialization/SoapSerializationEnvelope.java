/*
 * Substituto do ksoap2 (nenhum repositório daqui o serve): só o que lib.WebServiceKSoap2 e WebTerminal chamam.
 * Envelope SOAP 1.1: monta o pedido e guarda o elemento XxxResult da resposta.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.Map;

public class SoapSerializationEnvelope {
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public boolean dotNet;
    final int version;
    SoapObject saida;
    Object resposta;
    SoapFault falha;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(SoapObject saida) {
        this.saida = saida;
    }

    public Object getResponse() throws SoapFault {
        if (falha != null) throw falha;
        return resposta;
    }

    /** Texto do envelope do pedido. */
    public String pedido() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV + "\"><v:Body>");
        sb.append('<').append(saida.name).append(" xmlns=\"").append(saida.namespace).append("\">");
        for (Map.Entry<String, Object> p : saida.propriedades.entrySet()) {
            sb.append('<').append(p.getKey()).append('>').append(escapar(String.valueOf(p.getValue()))).append("</").append(p.getKey()).append('>');
        }
        sb.append("</").append(saida.name).append("></v:Body></v:Envelope>");
        return sb.toString();
    }

    /** Lê o Body da resposta: uma Fault vira SoapFault; o XxxResult vira SoapPrimitive (texto) ou SoapObject (elementos). */
    public void resposta(Element body) {
        Element metodo = primeiroElemento(body);
        if (metodo == null) return;
        if ("Fault".equals(metodo.getLocalName())) {
            Element fs = filho(metodo, "faultstring");
            falha = new SoapFault(fs == null ? metodo.getTextContent() : fs.getTextContent());
            return;
        }
        Element result = primeiroElemento(metodo);
        if (result != null) resposta = valor(result);
    }

    private static Object valor(Element e) {
        if (primeiroElemento(e) == null) return new SoapPrimitive(e.getTextContent());
        SoapObject obj = new SoapObject(e.getNamespaceURI(), e.getLocalName());
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) obj.addProperty(n.getLocalName(), valor((Element) n));
        }
        return obj;
    }

    private static Element filho(Element e, String nome) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && nome.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    static Element primeiroElemento(Node e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static String escapar(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
