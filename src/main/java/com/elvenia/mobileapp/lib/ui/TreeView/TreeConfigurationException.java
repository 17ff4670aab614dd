/*
 * Unchecked exception that carries the message supplied by the caller, unchanged.
 */
package com.elvenia.mobileapp.lib.ui.TreeView;

public class TreeConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TreeConfigurationException(final String message) {
        super(message);
    }
}
