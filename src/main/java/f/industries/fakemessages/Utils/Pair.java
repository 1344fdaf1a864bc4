/*
 * Holder for two values of any types, fixed at construction through final fields.
 */
package f.industries.fakemessages.Utils;

public class Pair<X, Y> {
    public final X first;
    public final Y second;

    public Pair(X x, Y y) {
        this.first = x;
        this.second = y;
    }
}
