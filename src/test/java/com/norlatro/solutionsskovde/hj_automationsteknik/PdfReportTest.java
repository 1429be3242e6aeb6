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

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

/** Job 17: the PDF report of a session, with its rows embedded as session_data.json. */
public class PdfReportTest extends AppTest {

    /** The embedded file of the report's file attachment annotation. */
    static String embeddedJson(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        try {
            for (int p = 1; p <= reader.getNumberOfPages(); p++) {
                PdfArray annots = reader.getPageN(p).getAsArray(PdfName.ANNOTS);
                for (int i = 0; annots != null && i < annots.size(); i++) {
                    PdfDictionary fs = annots.getAsDict(i).getAsDict(PdfName.FS);
                    if (fs == null || !"session_data.json".equals(fs.getAsString(PdfName.F).toString())) continue;
                    PRStream s = (PRStream) PdfReader.getPdfObject(fs.getAsDict(PdfName.EF).get(PdfName.F));
                    return new String(PdfReader.getStreamBytes(s), StandardCharsets.UTF_8);
                }
            }
            return null;
        } finally {
            reader.close();
        }
    }

    @Test
    public void reportIsWrittenToTheReportFolderWithTheRowsEmbedded() throws Exception {
        PdfTools pdf = PdfTools.getInstance(app);
        pdf.saveBitmapForCurrentSession(Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888), PdfTools.SessionType.END_SESSION_VIEW);
        pdf.saveBitmapForCurrentSession(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888), PdfTools.SessionType.GRAPH_VIEW);
        pdf.saveDateForPdf("2024-05-01 10:00");
        pdf.saveStreckenForCurrentSession("Main St");
        pdf.saveCrashTestForCurrentSession(false);
        Instant t = Instant.parse("2024-05-01T08:00:00Z");
        ReceivedInfo first = ReceivedInfo.parseOrNull("Start:;10;20;150;8;5;95", t);
        ReceivedInfo last = ReceivedInfo.parseOrNull("Start:;20;20;300;8;5;95;41;39;Stopped by force", t.plusSeconds(60));
        last._zeit_dauer = "00:01:00";
        pdf.passTableInformation(List.of(first, last));

        File file = pdf.generatePDFForCurrentSession(false);

        File folder = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "JetLogger");
        assertEquals(new File(folder, "2024-05-01 10_00, Main St.pdf"), file);
        assertTrue(file.length() > 0);
        List<ReceivedInfo> rows = GsonUtils.getGson().fromJson(embeddedJson(file),
                new TypeToken<List<ReceivedInfo>>() {}.getType());
        assertEquals(2, rows.size());
        assertEquals(300f, rows.get(1)._pushingForce, 0f);
        assertEquals("Stopped by force", rows.get(1).extraText);
        assertEquals(t.plusSeconds(60), rows.get(1).timeStamp);
    }
}
