package br.com.calvovio.pdv7;

/**
 * Como o cliente é identificado. Os códigos 0, 1 e 2 são os da configuração TipoCliente.
 */
public enum TipoCliente {
    NENHUM, CPFCNPJ, EMAIL, TELEFONE;

    public static TipoCliente fromInt(int tipo) {
        switch (tipo) {
            case 0:
                return CPFCNPJ;
            case 1:
                return EMAIL;
            case 2:
                return TELEFONE;
            default:
                return NENHUM;
        }
    }
}
