// Stand-in for a PDF viewer callback interface with no members.
package x0;

public interface d {
}
