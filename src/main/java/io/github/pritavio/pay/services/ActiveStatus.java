/*
 * The three activation states: active, inactive, or in use under another login.
 */
package io.github.pritavio.pay.services;

public enum ActiveStatus {
    ACTIVE, INACTIVE, OTHER_LOGIN
}
