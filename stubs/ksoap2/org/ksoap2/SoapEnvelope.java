/*
 * Substituto do ksoap2 (nenhum repositório daqui o serve): só o que lib.WebServiceKSoap2 e WebTerminal chamam.
 * Versões do SOAP aceitas por SoapSerializationEnvelope.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
}
