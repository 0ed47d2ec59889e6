/*
 * Data class for the server's activation answer: a result code and a device id.
 */
package io.github.pritavio.pay.models;

/**
 * Answer of activeApp and getActiveStatus: code 0 is success, 2 means the activation is used on
 * another device.
 */
public class ActiveModel {
    public int code;
    public String deviceId;
}
