/*
 * A checked exception that carries an IabResult and takes its message, with the response suffix
 * already included, from that result.
 */
package com.alralix.billing;

public class IabException extends Exception {
    private final IabResult result;

    public IabException(IabResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
