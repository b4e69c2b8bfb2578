// Stand-in for the PDF viewer's tapped-link event: a uri and a page.
package y0;

public class a_2 {
    public final Link a;

    public a_2(String uri, Integer page) {
        a = new Link(uri, page);
    }

    public static final class Link {
        public final String c;
        public final Integer b;

        private Link(String c, Integer b) {
            this.c = c;
            this.b = b;
        }
    }
}
