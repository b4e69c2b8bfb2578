// Stand-in for the PDF viewer's page fit policy.
package a1;

public enum a_2 {
    WIDTH,
    BOTH
}
