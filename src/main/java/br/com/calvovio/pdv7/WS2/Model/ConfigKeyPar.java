/*
 * One configuration key with its value, as LerConfiguracoes returns them.
 */
package br.com.calvovio.pdv7.WS2.Model;

public class ConfigKeyPar {
    public String chave;
    public String valor;
}
