/*
 * Receives a call's result; Promise passes it the body of a 2xx response.
 */
package br.com.calvovio.pdv7.WS2;

public interface PromiseThen<T> {
    void Then(T value);
}
