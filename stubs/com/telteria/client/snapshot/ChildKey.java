// Stands in for the sync SDK: the name of a child in the server's data tree.
package com.telteria.client.snapshot;

/**
 * Keys sort as the server sorts them: integer keys first, by value, then the others as strings.
 */
public class ChildKey implements Comparable<ChildKey> {
    private final String key;
    private final Integer intKey;

    public ChildKey(String key) {
        this.key = key;
        this.intKey = toInt(key);
    }

    private static Integer toInt(String s) {
        try {
            int i = Integer.parseInt(s);
            return String.valueOf(i).equals(s) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String asString() {
        return key;
    }

    @Override
    public int compareTo(ChildKey o) {
        if (intKey != null && o.intKey != null) {
            return intKey.compareTo(o.intKey);
        } else if (intKey != null) {
            return -1;
        } else if (o.intKey != null) {
            return 1;
        }
        return key.compareTo(o.key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChildKey && key.equals(((ChildKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
