/*
 * Data class for the pay-URL call's answer, carrying the created order id.
 */
package io.github.pritavio.pay.models;

public class PayInfo {
    public String orderId;
}
