// Stand-in for the PDF viewer's tapped-link event: the link's uri and target page.
package com.github.barteksc.pdfviewer.model;

public class LinkTapEvent {
    private final Link link;

    /**
     * Unlike the real event, no tap position or link area is kept.
     */
    public LinkTapEvent(String uri, Integer destPageIdx) {
        link = new Link(uri, destPageIdx);
    }

    public Link getLink() {
        return link;
    }

    public static final class Link {
        private final String uri;
        private final Integer destPageIdx;

        private Link(String uri, Integer destPageIdx) {
            this.uri = uri;
            this.destPageIdx = destPageIdx;
        }

        public String getUri() {
            return uri;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }
    }
}
