// Stand-in for PDFView: counts a file's pages and tracks the current one; draws nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private float minZoom;
    private float midZoom;
    private float maxZoom;
    private int currentPage;
    private int pageCount;
    private Configurator config;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinZoom(float zoom) {
        minZoom = zoom;
    }

    public void setMidZoom(float zoom) {
        midZoom = zoom;
    }

    public void setMaxZoom(float zoom) {
        maxZoom = zoom;
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public void jumpTo(int page) {
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        invalidate();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void onLinkTapped(LinkTapEvent event) {
        if (config != null && config.linkHandler != null) {
            config.linkHandler.handleLinkEvent(event);
        }
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private OnLoadCompleteListener onLoadCompleteListener;
        private LinkHandler linkHandler;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator linkHandler(LinkHandler linkHandler) {
            this.linkHandler = linkHandler;
            return this;
        }

        // Display options: the stand-in draws nothing, so it only takes them.
        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            return this;
        }

        public Configurator fitEachPage(boolean fitEachPage) {
            return this;
        }

        public Configurator pageSnap(boolean pageSnap) {
            return this;
        }

        public Configurator pageFling(boolean pageFling) {
            return this;
        }

        public Configurator nightMode(boolean nightMode) {
            return this;
        }

        /**
         * Runs synchronously, calling the listener before returning; the real viewer loads in the
         * background.
         */
        public void load() {
            int count = 0;
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                // Pages are counted by matching "/Type /Page" in the raw bytes rather than parsed
                // as in the real viewer, so pages inside compressed object streams go uncounted.
                Matcher matcher = Pattern.compile("/Type\\s*/Page(?!s)").matcher(text);
                while (matcher.find()) {
                    count++;
                }
            } catch (IOException ex) {
                // A read failure still reports 0 pages as loaded; the real viewer sends failures
                // to an error listener, which this stub lacks.
                count = 0;
            }
            pageCount = count;
            config = this;
            jumpTo(defaultPage);
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(count);
            }
        }
    }
}
