/*
 * Immutable, serializable pair of values that may be null, with value-based equality.
 */
package com.jalvilix.androidsdk.util;

import java.io.Serializable;

public class Tuple<T, U> implements Serializable {

    public final T first;
    public final U second;

    public Tuple(T t, U u) {
        this.first = t;
        this.second = u;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only objects of exactly class Tuple can be equal to it, so a subclass instance never is.
        if (obj == null || Tuple.class != obj.getClass()) {
            return false;
        }
        Tuple tuple = (Tuple) obj;
        if (this.first != null ? !this.first.equals(tuple.first) : tuple.first != null) {
            return false;
        }
        if (this.second == null ? tuple.second != null : !this.second.equals(tuple.second)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // A null component counts as 0. For example, first.hashCode() = 2 and second.hashCode() =
        // 3 give 2 * 29 + 3 = 61.
        int hashCode = ((this.first != null ? this.first.hashCode() : 0) * 29);
        if (this.second != null) {
            hashCode += this.second.hashCode();
        }
        return hashCode;
    }

    public String toString() {
        return this.first + ", " + this.second;
    }
}
