/*
 * Estimates how many bytes a snapshot node tree takes by recursing through it: estimateSize walks
 * children nodes and hands leaves to estimateLeafSize, which prices each value by its type and
 * adds the cost of a priority. countLeaves walks the same tree and counts only non-empty leaf
 * nodes.
 */
package com.telteria.client.utilities;

import com.telteria.client.snapshot.BooleanNode;
import com.telteria.client.snapshot.ChildrenNode;
import com.telteria.client.snapshot.DoubleNode;
import com.telteria.client.snapshot.LeafNode;
import com.telteria.client.snapshot.LongNode;
import com.telteria.client.snapshot.NamedNode;
import com.telteria.client.snapshot.Node;
import com.telteria.client.snapshot.StringNode;

/**
 * Gives a very rough estimate of how many bytes a tree of nodes will take to store.
 */
public class NodeSizeEstimator {

    private static final int NODE_OVERHEAD = 24;

    private static long estimateLeafSize(LeafNode node) {
        long byteSize;
        if (node instanceof DoubleNode) {
            byteSize = 8;
        } else if (node instanceof LongNode) {
            byteSize = 8;
        } else if (node instanceof BooleanNode) {
            byteSize = 4;
        } else if (node instanceof StringNode) {
            // Costs the character count plus 2, so "abc" gives 5, whatever its encoded byte
            // length.
            byteSize = 2 + ((String) node.getValue()).length();
        } else {
            throw new IllegalArgumentException("Unknown leaf node type: " + node.getClass());
        }
        if (node.getPriority().isEmpty()) {
            return byteSize;
        } else {
            // Casts the priority to a leaf, so a long with priority "ab" gives 8 + 24 + 4 = 36.
            return byteSize + NODE_OVERHEAD + estimateLeafSize((LeafNode) node.getPriority());
        }
    }

    public static long estimateSize(Node node) {
        if (node.isEmpty()) {
            // An empty node is counted as a small fixed overhead.
            return 4;
        } else if (node.isLeafNode()) {
            return estimateLeafSize((LeafNode) node);
        } else {
            assert node instanceof ChildrenNode : "Unexpected node type: " + node.getClass();
            // Starts at 1 for the children node itself; a child named "id" holding a double then
            // adds 2 + 4 + 8 = 14.
            long sum = 1;
            for (NamedNode child : node) {
                sum += child.getName().asString().length() + 4;
                sum += estimateSize(child.getNode());
            }
            if (!node.getPriority().isEmpty()) {
                // A children node's priority costs a flat 12 instead of NODE_OVERHEAD.
                sum += 12 + estimateLeafSize((LeafNode) node.getPriority());
            }

            return sum;
        }
    }

    public static int countLeaves(Node node) {
        // An empty node adds nothing, so a tree of only empty nodes gives 0.
        if (node.isEmpty()) {
            return 0;
        } else if (node.isLeafNode()) {
            return 1;
        } else {
            assert node instanceof ChildrenNode : "Unexpected node type: " + node.getClass();
            int sum = 0;
            for (NamedNode child : node) {
                sum += countLeaves(child.getNode());
            }

            return sum;
        }
    }
}
