/*
 * Data class for an order query answer: whether the order is paid and its activation code.
 */
package io.github.pritavio.pay.models;

public class OrderInfo {
    public boolean isPay;
    public String activeCode;
}
