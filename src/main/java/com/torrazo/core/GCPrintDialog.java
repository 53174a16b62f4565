package com.torrazo.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The print dialog: prints the PDF document given as the intent data through the system print
 * service, with the intent extra "title" as the job name, and closes when the job is handed on.
 */
public class GCPrintDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Uri document = getIntent().getData();
		String title = getIntent().getStringExtra("title");
		final String jobName = title != null ? title : document.getLastPathSegment();

		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		printManager.print(jobName, new PrintDocumentAdapter() {
			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
					LayoutResultCallback callback, Bundle extras) {
				if (cancellationSignal.isCanceled())
					callback.onLayoutCancelled();
				else
					callback.onLayoutFinished(new PrintDocumentInfo.Builder(jobName)
							.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
			}

			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
					WriteResultCallback callback) {
				try {
					InputStream in = getContentResolver().openInputStream(document);
					OutputStream out = new FileOutputStream(destination.getFileDescriptor());
					try {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) > 0;)
							out.write(buffer, 0, n);
					} finally {
						in.close();
						out.close();
					}
					callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
				} catch (Exception e) {
					callback.onWriteFailed(e.getMessage());
				}
			}

			@Override
			public void onFinish() {
				finish();
			}
		}, null);
	}
}
