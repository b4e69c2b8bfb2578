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
        File file = new File(App.downloadManager.getFolder(), filePath);

        pdfView = findViewById(R.id.pdfView);
        pdfView.setAlpha(0);
        pdfView.setMinZoom(0.5f);
        pdfView.setMidZoom(1);
        pdfView.setMaxZoom(2);
        PDFView.a_2 configurator = pdfView.new a_2(new androidx.fragment.app.g_2(file, 4));
        configurator.b = true;
        configurator.g = false;
        configurator.c = true;
        configurator.f = 0;
        configurator.d = new x0.d() {
            @Override
            public void loadComplete(int pageCount) {
                pdfView.setAlpha(1);
            }
        };
        configurator.h = false;
        configurator.i = true;
        configurator.j = 2;
        configurator.k = false;
        configurator.e = new LinkHandler();
        configurator.m = false;
        configurator.o = false;
        configurator.n = false;
        configurator.p = false;
        configurator.l = Resources.getSystem().getConfiguration().smallestScreenWidthDp < 600 ? a1.a_2.WIDTH : a1.a_2.BOTH;
        configurator.a();
    }

    public final class LinkHandler implements w0.b_2 {
        @Override
        public void a(y0.a_2 link) {
            String linkTo = link.a.c;
            if (linkTo != null && !linkTo.isEmpty()) {
                if (linkTo.startsWith("www."))
                    linkTo = "https://" + linkTo;
                Uri uri = Uri.parse(linkTo);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                Context context = pdfView.getContext();
                if (intent.resolveActivity(context.getPackageManager()) != null)
                    context.startActivity(intent);
            } else {
                Integer page = link.a.b;
                if (page != null) {
                    pdfView.m(page);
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
