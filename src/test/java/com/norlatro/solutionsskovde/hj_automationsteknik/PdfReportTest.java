/*
 * Checks the PDF report that PdfTools builds from a session: where it is saved and under what
 * name, that the session rows come back out of the embedded session_data.json, and where the
 * images land on the pages. Two helpers read finished files with iText's PdfReader. embeddedJson
 * walks each page's annotations to the file specification, and imagesOnPage records every drawn
 * image's pixel width and placement. Each test feeds PdfTools through its setters (bitmaps, date,
 * street, table rows) and then calls generatePDFForCurrentSession, which returns the written file
 * or null when the build fails.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Environment;

import com.google.gson.reflect.TypeToken;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.Matrix;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** Job 17: the PDF report of a session, with its rows embedded as session_data.json. */
public class PdfReportTest extends AppTest {

    /** The embedded file of the report's file attachment annotation. */
    static String embeddedJson(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        try {
            // iText numbers pages from 1, hence the inclusive bounds.
            for (int p = 1; p <= reader.getNumberOfPages(); p++) {
                // A page without annotations gives null, which the inner loop condition skips.
                PdfArray annots = reader.getPageN(p).getAsArray(PdfName.ANNOTS);
                for (int i = 0; annots != null && i < annots.size(); i++) {
                    PdfDictionary fs = annots.getAsDict(i).getAsDict(PdfName.FS);
                    // Only annotations whose file specification is named session_data.json are
                    // read; all others are skipped.
                    if (fs == null || !"session_data.json".equals(fs.getAsString(PdfName.F).toString())) continue;
                    // The EF dictionary's F entry points to the embedded stream. getPdfObject
                    // resolves it, and getStreamBytes returns the decoded bytes, read here as
                    // UTF-8 JSON text.
                    PRStream s = (PRStream) PdfReader.getPdfObject(fs.getAsDict(PdfName.EF).get(PdfName.F));
                    return new String(PdfReader.getStreamBytes(s), StandardCharsets.UTF_8);
                }
            }
            // Null when no page carries the attachment.
            return null;
        } finally {
            // Closing in finally releases the reader even when parsing throws.
            reader.close();
        }
    }

    /** Each image on the page as {width in pixels, x, y, width, height in points}. */
    static List<float[]> imagesOnPage(PdfReader reader, int page) throws Exception {
        List<float[]> images = new ArrayList<>();
        // The content parser calls renderImage once for each image drawn on the page; the text
        // callbacks are left empty.
        new PdfReaderContentParser(reader).processContent(page, new RenderListener() {
            @Override public void renderImage(ImageRenderInfo info) {
                try {
                    Matrix m = info.getImageCTM();
                    // The image CTM maps the unit square onto the page. I31 and I32 are the
                    // lower-left corner in points, and I11 and I22 are the drawn width and height
                    // when the image is unrotated. The pixel width comes from the image's /Width
                    // entry, so a test can pick an image by its source size.
                    images.add(new float[]{info.getImage().getDictionary().getAsNumber(PdfName.WIDTH).floatValue(),
                            m.get(Matrix.I31), m.get(Matrix.I32), m.get(Matrix.I11), m.get(Matrix.I22)});
                } catch (java.io.IOException e) {
                    // IOException cannot leave renderImage, so it is rethrown unchecked to fail
                    // the test.
                    throw new AssertionError(e);
                }
            }
            @Override public void beginTextBlock() {}
            @Override public void renderText(TextRenderInfo info) {}
            @Override public void endTextBlock() {}
        });
        return images;
    }

    @Test
    public void theEndSessionFormFitsOnTheFirstPageAndTheTableFollowsOnTheNext() throws Exception {
        // Saved form values that EndSessionActivity loads into its form; the remark spans two
        // lines.
        app.getSharedPreferences(SessionFormLoader.PREF_FORM, 0).edit()
                .putString("view_firma_input", "Example AB")
                .putString("view_address_input", "Main St")
                .putString("view_bemerkungen_input", "Remarks\nover two lines")
                .commit();
        ReceivedInfo row = ReceivedInfo.parseOrNull("Start:;5;20;100;3;10;90", null);
        // Stored in the chart store so that EndSessionActivity has a session row to show.
        ChartHelper.appendReceivedInfo(app, row);
        EndSessionActivity a = Robolectric.buildActivity(EndSessionActivity.class).setup().get();
        idle();
        PdfTools pdf = PdfTools.getInstance(a);
        // The graph bitmap is 1200 px wide, so the 1920 px filter below can only match the form
        // image.
        pdf.saveBitmapForCurrentSession(Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888), PdfTools.SessionType.GRAPH_VIEW);
        pdf.passTableInformation(List.of(row));
        // What the save does once the licence check has passed.
        ReflectionHelpers.callInstanceMethod(a, "saveToImage");
        File file = pdf.generatePDFForCurrentSession(false);

        // The form image is 1920 px wide (buildPdfView); it must lie wholly inside page 1.
        PdfReader reader = new PdfReader(file.getPath());
        // i[0] is the pixel width recorded by imagesOnPage.
        float[] form = imagesOnPage(reader, 1).stream().filter(i -> i[0] == 1920f).findFirst()
                .orElseThrow(() -> new AssertionError("the form image is not on page 1"));
        assertEquals(2, reader.getNumberOfPages());
        float pageHeight = reader.getPageSize(1).getHeight();
        reader.close();
        // form[2] is the lower edge and form[2] + form[4] the upper edge; both must lie between 0
        // and the page height. For example, y 100 with height 600 ends at 700.
        assertTrue("form image starts below the page: y = " + form[2], form[2] >= 0);
        assertTrue("form image ends above the page", form[2] + form[4] <= pageHeight);
    }

    @Test
    public void reportIsWrittenToTheReportFolderWithTheRowsEmbedded() throws Exception {
        PdfTools pdf = PdfTools.getInstance(app);
        pdf.saveBitmapForCurrentSession(Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888), PdfTools.SessionType.END_SESSION_VIEW);
        pdf.saveBitmapForCurrentSession(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888), PdfTools.SessionType.GRAPH_VIEW);
        // The date's colon turns into an underscore in the file name below, which is followed by
        // ", " and the street.
        pdf.saveDateForPdf("2024-05-01 10:00");
        pdf.saveStreckenForCurrentSession("Main St");
        pdf.saveCrashTestForCurrentSession(false);
        Instant t = Instant.parse("2024-05-01T08:00:00Z");
        ReceivedInfo first = ReceivedInfo.parseOrNull("Start:;10;20;150;8;5;95", t);
        // Ten fields: after the six numbers come the two motor temperatures and then the trailing
        // text.
        ReceivedInfo last = ReceivedInfo.parseOrNull("Start:;20;20;300;8;5;95;41;39;Stopped by force", t.plusSeconds(60));
        last._zeit_dauer = "00:01:00";
        pdf.passTableInformation(List.of(first, last));

        File file = pdf.generatePDFForCurrentSession(false);

        File folder = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "JetLogger");
        assertEquals(new File(folder, "2024-05-01 10_00, Main St.pdf"), file);
        assertTrue(file.length() > 0);
        // Reads the embedded rows back with Gson. The TypeToken keeps the list's element type, so
        // force, text and timestamp can be compared field by field.
        List<ReceivedInfo> rows = GsonUtils.getGson().fromJson(embeddedJson(file),
                new TypeToken<List<ReceivedInfo>>() {}.getType());
        assertEquals(2, rows.size());
        assertEquals(300f, rows.get(1)._pushingForce, 0f);
        assertEquals("Stopped by force", rows.get(1).extraText);
        assertEquals(t.plusSeconds(60), rows.get(1).timeStamp);
    }

    @Test
    public void manyRowsWithExtraTextKeepEachTablePageWithinThePage() throws Exception {
        PdfTools pdf = PdfTools.getInstance(app);
        List<ReceivedInfo> rows = new ArrayList<>();
        // Sixty rows, each carrying extra text, so the table needs several pages.
        for (int i = 0; i < 60; i++) rows.add(ReceivedInfo.parseOrNull("Start:;" + i + ";20;300;8;5;95;41;39;Stopped by force", null));
        pdf.passTableInformation(rows);

        PdfReader reader = new PdfReader(pdf.generatePDFForCurrentSession(false).getPath());
        // Usable height is the page height minus 36 pt top and bottom margins; for an 842 pt page,
        // 770 pt.
        float usable = reader.getPageSize(2).getHeight() - 2 * 36; // the default margins
        for (int p = 2; p <= reader.getNumberOfPages(); p++) {
            // image[4] is the drawn height; each table image from page 2 on must fit within the
            // margins.
            for (float[] image : imagesOnPage(reader, p)) assertTrue("page " + p + ": " + image[4], image[4] <= usable);
        }
        reader.close();
    }

    @Test
    public void aReportThatFailsToBuildIsNoResult() {
        PdfTools pdf = PdfTools.getInstance(app);
        // Clearing the field by reflection stands for a table that was never passed;
        // generatePDFForCurrentSession must answer null rather than throw.
        ReflectionHelpers.setField(pdf, "_tableInformation", null); // the table was never passed
        assertNull(pdf.generatePDFForCurrentSession(false));
    }
}
