/*
 * Substituto do ksoap2 (nenhum repositório daqui o serve): só o que lib.WebServiceKSoap2 e WebTerminal chamam.
 * Valor de texto de uma resposta SOAP.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String valor;

    public SoapPrimitive(String valor) {
        this.valor = valor;
    }

    @Override
    public String toString() {
        return valor;
    }
}
