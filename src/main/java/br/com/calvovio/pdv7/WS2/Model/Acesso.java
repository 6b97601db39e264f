package br.com.calvovio.pdv7.WS2.Model;

/**
 * Resposta da autenticação do operador: o seu id ou, com a versão desatualizada, o caminho da atualização.
 */
public class Acesso {
    public Integer idUsuario;
    public String download;
}
