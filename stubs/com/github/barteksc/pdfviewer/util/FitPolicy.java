// Stand-in for the PDF viewer's page fit policy.
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    /**
     * Lacks the real policy's HEIGHT.
     */
    WIDTH,
    BOTH
}
