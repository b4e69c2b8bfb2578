/*
 * Shows a PDF file from the download folder, with the relative path and toolbar title taken from
 * the intent extras "file" and "title". onCreate sets zoom limits, configures the library's
 * Configurator and calls load(); the view stays fully transparent until the load callback makes it
 * visible. The nested LinkHandler opens URI links in an external app when one can handle them and
 * otherwise jumps to the link's destination page. The toolbar's up arrow behaves like the back
 * button.
 */
package com.ixtevo.plus;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;

public class PDFViewerActivity extends androidx.appcompat.app.AppCompatActivity {

    public PDFView pdfView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getIntent().getStringExtra("title"));

        String filePath = getIntent().getStringExtra("file");
        // The extra is resolved relative to the download manager's folder, not used as an absolute
        // path.
        File file = new File(App.downloadManager.getFolder(), filePath);

        pdfView = findViewById(R.id.pdfView);
        // Alpha 0 hides the view until loadComplete sets it back to 1.
        pdfView.setAlpha(0);
        // Zoom ranges from 0.5 to 2, with 1 as the middle level.
        pdfView.setMinZoom(0.5f);
        pdfView.setMidZoom(1);
        pdfView.setMaxZoom(2);
        PDFView.Configurator configurator = pdfView.fromFile(file);
        configurator.enableSwipe(true);
        configurator.swipeHorizontal(false);
        configurator.enableDoubletap(true);
        configurator.defaultPage(0);
        configurator.onLoad(new OnLoadCompleteListener() {
            @Override
            public void loadComplete(int pageCount) {
                pdfView.setAlpha(1);
            }
        });
        configurator.enableAnnotationRendering(false);
        configurator.enableAntialiasing(true);
        configurator.spacing(2);
        configurator.autoSpacing(false);
        configurator.linkHandler(new LinkHandler());
        configurator.fitEachPage(false);
        configurator.pageSnap(false);
        configurator.pageFling(false);
        configurator.nightMode(false);
        // Screens under 600 dp smallest width fit pages to width; larger screens fit both
        // dimensions.
        configurator.pageFitPolicy(Resources.getSystem().getConfiguration().smallestScreenWidthDp < 600 ? FitPolicy.WIDTH : FitPolicy.BOTH);
        configurator.load();
    }

    public final class LinkHandler implements com.github.barteksc.pdfviewer.link.LinkHandler {
        @Override
        public void handleLinkEvent(LinkTapEvent event) {
            String linkTo = event.getLink().getUri();
            if (linkTo != null && !linkTo.isEmpty()) {
                if (linkTo.startsWith("www."))
                    linkTo = "https://" + linkTo;
                Uri uri = Uri.parse(linkTo);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                Context context = pdfView.getContext();
                // The intent starts only when some app can handle it, so a link without a handler
                // is silently ignored.
                if (intent.resolveActivity(context.getPackageManager()) != null)
                    context.startActivity(intent);
            } else {
                // Links without a URI are treated as internal and jump to their destination page
                // index when present.
                Integer page = event.getLink().getDestPageIdx();
                if (page != null) {
                    pdfView.jumpTo(page);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
