package com.dranevel.mserver.jci;

/**
 *
 * Exception to throw upon jci protocol failure
 */
public class JCIEx extends Exception {

    public JCIEx() {
        super();
    }

    /**
     * msg carries the server's error body, X-JCIEx header or HTTP status.
     */
    public JCIEx(String msg) {
        super(msg);
    }
}
