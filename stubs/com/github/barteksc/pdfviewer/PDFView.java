// Stand-in for PDFView: counts a file's pages and tracks the current one; draws nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import androidx.fragment.app.g_2;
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
    private a_2 config;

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

    public void m(int page) {
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        invalidate();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void onLinkTapped(y0.a_2 link) {
        if (config != null && config.e != null) {
            config.e.a(link);
        }
    }

    public class a_2 {
        private final g_2 source;
        public boolean b, c, g, h, i, k, m, n, o, p;
        public int f, j;
        public x0.d d;
        public w0.b_2 e;
        public a1.a_2 l;

        public a_2(g_2 source) {
            this.source = source;
        }

        public void a() {
            int count = 0;
            try {
                String text = new String(Files.readAllBytes(source.file.toPath()), StandardCharsets.ISO_8859_1);
                Matcher matcher = Pattern.compile("/Type\\s*/Page(?!s)").matcher(text);
                while (matcher.find()) {
                    count++;
                }
            } catch (IOException ex) {
                count = 0;
            }
            pageCount = count;
            config = this;
            PDFView.this.m(f);
            if (d != null) {
                d.loadComplete(count);
            }
        }
    }
}
