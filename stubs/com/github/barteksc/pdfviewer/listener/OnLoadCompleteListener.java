// Stand-in for the PDF viewer's load-complete listener: told once the file has loaded.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
