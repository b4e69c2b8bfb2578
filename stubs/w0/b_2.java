// Stand-in for the PDF viewer's link handler interface.
package w0;

public interface b_2 {
    void a(y0.a_2 link);
}
