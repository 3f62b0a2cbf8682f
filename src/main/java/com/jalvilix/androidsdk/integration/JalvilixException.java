/*
 * Unchecked exception carrying only a message; SdkInfo.create throws it when configuration is
 * missing.
 */
package com.jalvilix.androidsdk.integration;

public class JalvilixException extends RuntimeException {
    public JalvilixException(String message) {
        super(message);
    }
}
