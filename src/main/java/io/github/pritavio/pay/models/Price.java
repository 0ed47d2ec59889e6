/*
 * Data class for the price call's answer, holding the amount as a double.
 */
package io.github.pritavio.pay.models;

public class Price {
    public double price;
}
