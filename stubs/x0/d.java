// Stand-in for the PDF viewer's load-complete listener: told once the file has loaded.
package x0;

public interface d {
    void loadComplete(int pageCount);
}
