// Stand-in for a view-predicate callback interface.
package g0;

public interface d {
    boolean a(android.view.View view);
}
