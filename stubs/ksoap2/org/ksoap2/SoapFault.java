/*
 * Substituto do ksoap2 (nenhum repositório daqui o serve): só o que lib.WebServiceKSoap2 e WebTerminal chamam.
 * Falha SOAP (<Fault>) devolvida pelo servidor.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public String faultstring;

    public SoapFault(String faultstring) {
        super(faultstring);
        this.faultstring = faultstring;
    }
}
