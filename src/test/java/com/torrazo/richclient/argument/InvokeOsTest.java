package com.torrazo.richclient.argument;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.torrazo.richclient.expression.ExpressionEvaluatorTest.node;
import static com.torrazo.richclient.expression.ExpressionEvaluatorTest.str;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.GCPrintDialog;
import com.torrazo.markup.XmlCursor;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.expression.ExpressionEvaluatorTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The invoke-OS operation of a program: another app started for a URI, or a PDF printed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InvokeOsTest.PrintService.class)
public class InvokeOsTest {
    private CoreApplication app;
    private Activity window;

    /** the device's print service: takes the job */
    @Implements(PrintManager.class)
    public static class PrintService {
        static String job;
        static PrintDocumentAdapter document;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            document = adapter;
            return null;
        }
    }

    private Task task;

    @Before
    public void setUp() throws Exception {
        app = CoreApplication.getInstance();
        window = Robolectric.buildActivity(Activity.class).setup().get();
        app.currentActivity = window;
        task = new com.torrazo.richclient.event.SampleApp("", "").controls; // the sample program, read as the engine reads it
    }

    /** the operation as the server sends it, run by the engine in a handler of the program; the last app it started */
    private Intent invoke(String command) {
        ClientManager.getInstance().getTextBuffer().reset("<oper type=\"13\" text=\"" + XmlCursor.escape(command) + "\" >\n</oper>");
        Operation operation = new Operation();
        operation.start(task, task.getEventHandlers().get(1));
        operation.execute(false);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void uriOpensTheAppForIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent call = invoke("tel:5551234");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:5551234"), call.getData());

        Intent sms = invoke("sms:5551234");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("sms:5551234"), sms.getData());

        Intent mail = invoke("mailto:ann@shop.com?subject=Order&cc=bob@shop.com&body=Sent today");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "ann@shop.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] { "bob@shop.com" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Order", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Sent today", mail.getStringExtra(Intent.EXTRA_TEXT));

        Intent page = invoke("https://shop.com/orders?id=7");
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://shop.com/orders?id=7"), page.getData());
        assertNull("an empty command (read as a blank) starts nothing", invoke(""));
        assertNull("blanks start nothing", invoke("   "));
    }

    @Test
    public void pdfIsShownAndPrinted() throws Exception {
        File report = File.createTempFile("report", ".pdf");
        byte[] content = "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII);
        Files.write(report.toPath(), content);
        new File(CacheManager.getEncryptedFilePath("")).mkdirs(); // the cache's files folder, as the app's start makes it (ClientBootstrap)
        // FileCopy(report, 'report.pdf'): into the app's cache files, where print: looks
        assertTrue(ExpressionEvaluatorTest.eval(node(307, str(report.getPath()), str("report.pdf")), task).isBoolValue());
        File pdf = new File(CacheManager.resolveCachePath("report.pdf"));

        // the viewer reads the file through the app's file provider
        Intent view = invoke("pdf:" + pdf.getPath());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(content, app.getContentResolver().openInputStream(view.getData()).readAllBytes());

        Intent print = invoke("print:report.pdf");
        assertEquals(GCPrintDialog.class.getName(), print.getComponent().getClassName());
        assertNull("nothing else is started for print:", shadowOf(app).getNextStartedActivity());
        Activity dialog = Robolectric.buildActivity(GCPrintDialog.class, print).setup().get();
        assertEquals("Google Cloud Print - XPA", PrintService.job);

        // the print service lays the document out, then has it written
        boolean[] done = { false, false };
        PrintService.document.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                done[0] = info.getContentType() == PrintDocumentInfo.CONTENT_TYPE_DOCUMENT;
            }
        }, null);
        File spool = File.createTempFile("spool", ".pdf");
        ParcelFileDescriptor out = ParcelFileDescriptor.open(spool, ParcelFileDescriptor.MODE_WRITE_ONLY);
        PrintService.document.onWrite(new PageRange[] { PageRange.ALL_PAGES }, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                done[1] = true;
            }
        });
        PrintService.document.onFinish();
        assertTrue(done[0] && done[1]);
        assertArrayEquals(content, Files.readAllBytes(spool.toPath()));
        assertTrue("the dialog closes", dialog.isFinishing());
    }
}
