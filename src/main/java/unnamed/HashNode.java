/*
 * An entry with a fixed key and stored hash, a changeable value, and a next link for chaining
 * entries.
 */
package unnamed;

final class HashNode {
    public final Object key;
    public Object value;
    public HashNode next;
    public final int hash;

    public HashNode(int h, Object k, Object v) {
        hash = h;
        key = k;
        value = v;
    }
}
