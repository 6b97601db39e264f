/*
 * Substituto do ksoap2 (nenhum repositório daqui o serve): só o que lib.WebServiceKSoap2 e WebTerminal chamam.
 * Elemento SOAP com propriedades nomeadas: a chamada enviada ou uma resposta feita de elementos.
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {
    final String namespace;
    final String name;
    final Map<String, Object> propriedades = new LinkedHashMap<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propriedades.put(name, value);
        return this;
    }

    public Object getProperty(String name) {
        if (!propriedades.containsKey(name)) throw new RuntimeException("Propriedade não encontrada: " + name);
        return propriedades.get(name);
    }
}
