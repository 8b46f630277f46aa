// Stand-in for the Helpshift SDK's InstallException: plain, local; not the real library.
package com.helpshift.exceptions;

public class InstallException extends Exception {
    private static final long serialVersionUID = 1L;

    public InstallException(String message) {
        super(message);
    }
}
