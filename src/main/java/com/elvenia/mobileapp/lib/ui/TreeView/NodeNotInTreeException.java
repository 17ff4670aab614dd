/*
 * Unchecked exception whose message names the node id that the tree was found not to contain.
 */
package com.elvenia.mobileapp.lib.ui.TreeView;

public class NodeNotInTreeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NodeNotInTreeException(String nodeID) {
        super("The tree does not contain the node specified: " + nodeID);
    }
}
