package br.com.calvovio.pdv7;

/**
 * Idiomas das traduções de produtos (atributo idioma de traducao). xx_XX é nenhum: o nome padrão.
 */
public enum Idioma {
    xx_XX, en_US, es_ES
}
