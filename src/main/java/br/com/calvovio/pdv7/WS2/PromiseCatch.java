/*
 * Receives the error text that Promise builds from a failed call or a non-2xx response.
 */
package br.com.calvovio.pdv7.WS2;

public interface PromiseCatch {
    void Catch(String erro);
}
