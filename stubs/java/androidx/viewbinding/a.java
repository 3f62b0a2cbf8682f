// Stand-in for androidx.viewbinding's ViewBinding under the shrunk name the lansano bindings
// implement; no caller reaches a binding through it, so it names no member.
package androidx.viewbinding;

public interface a {
}
