/*
 * Builds a session report PDF with iText, plus the temporary images it needs, through one shared
 * PdfTools instance obtained from getInstance. Screens are captured in one of two ways: as PNG
 * files in the app's external documents folder (saveLayoutAsImageForCurrentSession renders a view
 * at a fixed width with density forced to 1), or as bitmaps kept in memory
 * (saveBitmapForCurrentSession). The caller sets the heading and file-name inputs and hands over
 * the table rows with passTableInformation. generatePDFForCurrentSession then writes the logo, the
 * heading, the in-memory images, the rows drawn onto one JPEG bitmap per page, and a hidden JSON
 * copy of the rows. Every file operation acts on the shared fileName field, so the setter that
 * picks the name must run right before save, load or deleteFile.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.util.TypedValueCompat;

import com.google.gson.Gson;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfFileSpecification;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class PdfTools {
  /**
   * Created eagerly. Every static and instance entry point returns or mutates this one object, so
   * all state below is shared by all callers.
   */
  private static final PdfTools _instance = new PdfTools();
  /**
   * In-memory captures keyed by view type. The PDF writer reads END_SESSION_VIEW and GRAPH_VIEW
   * from here, not from the PNG files on disk.
   */
  private final Map<SessionType, Bitmap> sessionBitmaps = new HashMap<>();
  public Session Session = new Session();
  /**
   * firma is printed as the PDF heading. strecken, crashTest and startDateAndTime feed the PDF
   * file name. These initial values are used if the save...ForCurrentSession setters are never
   * called.
   */
  private String firma = "header";
  private String strecken = "strecken";
  private Boolean crashTest = false;
  private String startDateAndTime = "dateAndTime";
  private String directoryName = "images";
  /**
   * Read by createFile, so save, load and deleteFile all act on whichever name was set last.
   */
  private String fileName = "image.png";
  private Context _context = null;
  /**
   * Null until passTableInformation runs. The table step and the JSON attachment both read it.
   */
  private List<ReceivedInfo> _tableInformation = null;
  private boolean external;
  /**
   * Set as a side effect of generatePDFForCurrentSession so callers can read the name of the last
   * PDF attempted.
   */
  public String pdfName = "";

  //#region Canvas Config (pt + px + sp)

  //#region Tags/Constants

  public static final String DEFAULT_DIRECTORY = "JetLogger";

  /**
   * Grid line thickness in bitmap pixels. It also serves as the spacing unit between header, rows
   * and extra blocks in the table layout math.
   */
  private static final int GRID_PX = 1;

  /** Resolution of the table bitmap (px per inch). */
  private static final int TABLE_DPI = 200;
  /**
   * Quality passed to Bitmap.compress for each table page. Raising it grows the PDF size; lowering
   * it blurs the table text.
   */
  private static final int JPEG_QUALITY = 80;

  /**
   * Text size for header and cell text. spPx converts it to pixels.
   */
  private static final float TEXT_SP = 16f;
  private static final float WIDTH_PERCENT = 1.05f; // increase table width on page
  private static final int LIGHT_GREY_FILL = 0xFFF0F0F0;

  /**
   * Size, line cap and colour for the optional per-row note that is drawn under a row across the
   * full table width.
   */
  private static final int EXTRA_TEXT_SP = 14;
  private static final int EXTRA_TEXT_MAXLINES = 2;
  private static final int EXTRA_TEXT_COLOR = 0xFF444444;

  /**
   * Paddings in dp, turned into pixels by dp() using the device density.
   */
  private static final int PADDING_H_DP = 3;
  private static final int PADDING_V_DP = 1;
  private static final int EXTRA_TEXT_VPAD_DP = 2;

  //#endregion

  //#region Singleton

  static PdfTools getInstance(Context context) {
    // Keeps only the application context, so the singleton does not hold an Activity. A null
    // argument leaves the previously stored context in place.
    if (context != null) {
      _instance._context = context.getApplicationContext();
    }
    return _instance;
  }

  /**
   * Drops the in-memory captures and the context. Any later call that needs _context must be
   * preceded by getInstance with a non-null context.
   */
  static PdfTools removeInstance() {
    _instance.sessionBitmaps.clear();
    _instance._context = null;
    return _instance;
  }

  //#endregion

  //#region Class: Session

  public class Session {
    public String ID;
    public String Extension = ".png";
  }

  //#endregion

  //#region Class: SessionType

  public enum SessionType {
    //noinspection SpellCheckingInspection
    NONE,
    END_SESSION_VIEW,
    GRAPH_VIEW,
    TABLE_VIEW,
    BELOW
  }

  //#endregion

  //#region Subroutine: getSessionFolder()

  /**
   * Returns (and creates if needed) the folder for the current single-session workspace.
   */
  public File getSessionFolder() {
    // Resolves the app-specific external Documents folder plus DEFAULT_DIRECTORY. If mkdirs fails,
    // the failure is only logged and the path is still returned, so later file writes would fail
    // instead.
    File dir = new File(_context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), DEFAULT_DIRECTORY);
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        Log.e("PdfTools", "Failed to create directory: " + dir.getAbsolutePath());
      }
    }
    return dir;
  }

  //#endregion

  //#region Subroutine: PdfTools.setFileName()

  public PdfTools setFileName(String fileName) {
    // Each setter writes to the singleton and returns it so calls can be chained, as in
    // deleteFile(SessionType).
    _instance.fileName = fileName;
    return _instance;
  }

  //#endregion

  //#region Subroutine: PdfTools.setExternal()

  public PdfTools setExternal(boolean external) {
    _instance.external = external;
    return _instance;
  }

  //#endregion

  //#region Subroutine: PdfTools.setDirectoryName()

  public PdfTools setDirectoryName(String directoryName) {
    _instance.directoryName = directoryName;
    return _instance;
  }

  //#endregion

  //#region Subroutine: PdfTools.createFile()

  private File createFile() {
    // Only resolves the path. Nothing is created on disk here; save creates the file when it opens
    // the stream.
    File directory = getSessionFolder();
    if (!directory.exists()) {
      boolean created = directory.mkdirs();
      if (!created) {
        Log.e("PdfTools", "Failed to create directory " + directory.getAbsolutePath());
      }
    }
    File file = new File(directory, fileName);
    Log.i("PdfTools", "Using file: " + file.getAbsolutePath());
    return file;
  }

  //#endregion

  //#region Subroutine: PdfTools.save(...)

  public void save(Bitmap bitmap) {
    // A null bitmap is silently ignored. An existing file with the same name is overwritten. The
    // quality value 100 has no effect for lossless PNG.
    if (bitmap == null) return;
    File file = createFile();
    try (FileOutputStream fos = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
    } catch (Exception e) {
      Log.e("PdfTools", "Save bitmap failed", e);
    }
  }

  //#endregion

  //#region Subroutine: PdfTools.load(...)

  public Bitmap load() {
    File file = createFile();
    // Returns null both when the file is missing and when decoding or reading fails.
    if (!file.exists()) return null;
    try (FileInputStream fis = new FileInputStream(file)) {
      return BitmapFactory.decodeStream(fis);
    } catch (Exception e) {
      Log.e("PdfTools", "Load bitmap failed", e);
      return null;
    }
  }

  //#endregion

  //#region Subroutine: PdfTools.retrieveDirectoryPath(...)

  public String retrieveDirectoryPath() {
    File dir = getSessionFolder();
    return dir.getAbsolutePath();
  }

  //#endregion

  //#region Subroutine: PdfTools.RetrieveExistingPDFs()

  public File[] RetrieveExistingPDFs() {
    String path = retrieveDirectoryPath();
    Log.d("Files", "Path: " + path);

    File directory = new File(path);
    if (!directory.exists()) {
      Log.e("Jules", String.format("Directory %s does not exist.", path));
      return null;
    }

    // Case-insensitive match on the ".pdf" suffix, so "Report.PDF" is included as well.
    File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf"));
    // listFiles returns null on an I/O error. An empty folder instead yields an empty array, which
    // is returned.
    if (files == null) {
      Log.e("Jules", String.format("No files found in directory %s.", path));
      return null;
    }

    Log.d("Files", "Size: " + files.length);
    for (int i = 0; i < files.length; i++) {
      Log.d("Files", "FileName:" + files[i].getName());
    }

    return files;
  }

  //endregion
  //#region Subroutine: PdfTools.getAlbumStorageDir() [Public folder]

  private File getAlbumStorageDir(String albumName) {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
  }

//#endregion
//#region Subroutine: PdfTools.deleteFile(...)

  public boolean deleteFile() {
    // Deletes whatever fileName currently names. Returns false if the file was absent or could not
    // be removed.
    File file = createFile();
    return file.delete();
  }

  public boolean deleteFile(SessionType sessionType) {
    // Overwrites the shared fileName with the temp name for this type, for example
    // temp_export_GRAPH_VIEW.png. A later save or load without resetting the name will use that
    // temp name.
    _instance.setFileName(generateFileName(sessionType)).setDirectoryName(DEFAULT_DIRECTORY);
    return deleteFile();
  }

//#endregion

  //#region Subroutine: PdfTools.layoutToBitmap(...)

  public Bitmap layoutToBitmap(View view, int cap) {
    final int oldW = view.getWidth();
    final int oldH = view.getHeight();

    // A non-positive cap falls back to a 1920 px render width.
    final int width = cap > 0 ? cap : 1920;

    Resources res = view.getContext().getResources();
    DisplayMetrics dm = res.getDisplayMetrics();
    Configuration cfg = res.getConfiguration();

    final float oldDensity = dm.density;
    final float oldScaled = dm.scaledDensity;
    final int oldDpi = dm.densityDpi;
    final float oldFontScale = cfg.fontScale;

    // Forces 1 px per dp and per sp on the view's Resources. This makes the rendered bitmap look
    // the same on every device; it is undone in the finally block.
    dm.density = 1.0f;
    dm.scaledDensity = 1.0f;
    dm.densityDpi = DisplayMetrics.DENSITY_DEFAULT;
    cfg.fontScale = 1.0f;
    // The changed metrics only take effect once they are pushed back into the Resources object.
    res.updateConfiguration(cfg, dm);

    try {
      // The width is exact and the height is unconstrained, so the view reports its full content
      // height even if it is taller than the screen.
      view.measure(
          View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
      );
      final int height = view.getMeasuredHeight();

      final int left = view.getLeft();
      final int top = view.getTop();
      final int right = view.getRight();
      final int bottom = view.getBottom();

      // The view must be laid out at the measured size before draw, or it would paint with its
      // on-screen bounds.
      view.layout(0, 0, width, height);

      Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      // Tags the bitmap as 160 dpi to match the forced density, so drawing it elsewhere is not
      // rescaled.
      bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
      Canvas c = new Canvas(bmp);
      c.drawColor(Color.WHITE);
      view.draw(c);

      // Puts an on-screen view back at its old bounds. A view that was never laid out (width or
      // height 0) is left at the capture size.
      if (oldW > 0 && oldH > 0) {
        view.layout(left, top, right, bottom);
      }
      return bmp;
    } finally {
      // Runs even when measure or draw throws, so the shared Resources never stay at density 1.
      dm.density = oldDensity;
      dm.scaledDensity = oldScaled;
      dm.densityDpi = oldDpi;
      cfg.fontScale = oldFontScale;
      res.updateConfiguration(cfg, dm);
    }
  }

  //#endregion

  //#region Subroutine: PdfTools.saveLayoutAsImageForCurrentSession(..x2.)

  public void saveLayoutAsImageForCurrentSession(View view, SessionType sessionType) {
    saveLayoutAsImageForCurrentSession(view, sessionType, 1920);
  }

  public void saveLayoutAsImageForCurrentSession(View view, SessionType sessionType, int cap) {
    // Applies the same 1920 px default as layoutToBitmap before passing the width on.
    final int width = cap > 0 ? cap : 1920;

    // The file name comes from the session type. With the default ".png" extension it becomes
    // temp_export_<TYPE>.png inside DEFAULT_DIRECTORY.
    _instance
        .setFileName(generateFileName(sessionType))
        .setDirectoryName(DEFAULT_DIRECTORY)
        .save(layoutToBitmap(view, width));
  }

  //#endregion

  //#region Subroutine: PdfTools.savePdfInputsToCurrentSession(..x4.)

  public void saveFirmaForCurrentSession(String firma) {
    // The four setters below only store values. They are read later by generateFileName and
    // writeAndroidPDFDocument.
    this.firma = firma;
  }

  public void saveStreckenForCurrentSession(String strecken) {
    this.strecken = strecken;
  }

  public void saveCrashTestForCurrentSession(boolean check) {
    this.crashTest = check;
  }

  public void saveDateForPdf(String dateAndTime) {
    this.startDateAndTime = dateAndTime;
  }

  //#endregion

  //#region Subroutine: PdfTools.generateFileName(..x2.)

  /**
   * Generates the final filename with sanitization.
   */
  private String generateFileName(SessionType type, String extension) {
    // Temporary per-view images use a fixed name
    if (type != SessionType.NONE && extension.equals(".png")) {
      // Any typed PNG request gets a fixed temp name. Saving the same type again therefore
      // overwrites the previous capture.
      return "temp_export_" + type.name() + ".png";
    }

    // For ".png" this path is reached only with NONE, giving "Protokoll_.png". For other
    // extensions, the prefix is the stored date, a comma-separated strecken value, and optionally
    // ", Crash Test".
    String prefix = extension.equals(".png") ? "Protokoll_"
                                             : (crashTest ? startDateAndTime + ", " + strecken + ", Crash Test"
                                                          : (startDateAndTime + ", " + strecken));
    // NONE adds nothing after the prefix. Any other type appends its enum name directly, with no
    // separator.
    String suffix = (type == SessionType.NONE) ? "" : type.name();

    String rawName = String.format("%s%s%s", prefix, suffix, extension);

    // Example: a prefix containing "a:b" comes out as "a_b" in the final name.
    return sanitizeFilename(rawName);
  }

  /**
   * Replaces <, >, :, ", /, \, |, ?, * with '_', trims trailing dots/spaces and avoids reserved Windows names
   */
  private String sanitizeFilename(String name) {
    // Every forbidden character becomes one underscore, so "x/y?.pdf" becomes "x_y_.pdf".
    name = name.replaceAll("[\\\\/:*?\"<>|]", "_"); // forbidden characters
    // Applies to the whole name including the extension, so "name.pdf" is untouched but "name. "
    // becomes "name".
    name = name.replaceAll("[. ]+$", "");       // no trailing spaces or dots

    String base = name;
    String ext = "";
    // Splits at the last dot, so only the final extension is kept apart. A name with no dot is
    // treated as all base.
    int dot = name.lastIndexOf('.');
    if (dot != -1) {
      base = name.substring(0, dot);
      ext = name.substring(dot);
    }

    // Windows reserved names
    if (base.toUpperCase(Locale.ROOT).matches("^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])$")) {
      // Reserved base names are prefixed, so "con.pdf" becomes "_con.pdf". Case is ignored in the
      // check but preserved in the result.
      base = "_" + base;
    }

    return base + ext;
  }

  public String generateFileName(SessionType type) {
    // Uses Session.Extension, which defaults to ".png", so callers get the temp image name unless
    // the extension has been changed.
    return generateFileName(type, _instance.Session.Extension);
  }

  public String generatePDFFileName() {
    // Untyped PDF name, for example "<date>, <strecken>.pdf" after sanitizing.
    return generateFileName(SessionType.NONE, ".pdf");
  }

  //#endregion

  //#region PDF creation (Bitmap-per-page pipeline)

  /**
   * Writes optional logo, header text, end-session image, optional graph, and the full text table (raster per page) + attachment.
   */
  public void writeAndroidPDFDocument(File pdfFile, boolean isLight) throws IOException {
    Log.v("PDF", "Creating PDF (bitmap pipeline)");

    // A plain Document uses iText's default A4 page (595 x 842 pt) with 36 pt margins. All scaling
    // below is measured against that page.
    Document document = new Document();
    try (FileOutputStream out = new FileOutputStream(pdfFile)) {
      PdfWriter writer = PdfWriter.getInstance(document, out);
      document.open();

      // The logo is shown only when the string resource is exactly "true", so it can be switched
      // per build or locale.
      if (_context.getResources().getString(R.string.show_pdf_logo).equals("true")) {
        Bitmap logo = BitmapFactory.decodeResource(_context.getResources(), R.drawable.jetting_logo);
        Image jettingLogo = bitmapToImage(logo);
        // Scales the logo to the content width minus 300 pt. On A4 that is 223 pt wide,
        // right-aligned.
        jettingLogo.scalePercent(calculateScaler(document, jettingLogo, 300f));
        jettingLogo.setAlignment(Element.ALIGN_RIGHT);
        document.add(jettingLogo);
      }

      // firma is added as plain paragraph text directly under the logo.
      Paragraph customLogo = new Paragraph(firma);
      document.add(customLogo);

      // Taken from the in-memory map, not from disk. A type that was never captured is skipped.
      Bitmap endSessionBmp = loadSavedView(SessionType.END_SESSION_VIEW);
      if (endSessionBmp != null) {
        Image endSession = bitmapToImage(endSessionBmp);
        endSession.scalePercent(calculateScaler(document, endSession, 0f));
        document.add(endSession);
      }

      Bitmap graphBmp = loadSavedView(SessionType.GRAPH_VIEW);
      if (graphBmp != null) {
        Image graph = bitmapToImage(graphBmp);
        // Subtracts 50 pt, so on A4 the graph spans 473 pt of the 523 pt content width, centred.
        graph.scalePercent(calculateScaler(document, graph, 50f));
        graph.setAlignment(Element.ALIGN_CENTER);
        document.add(graph);
      }

      // The table always starts on a fresh page, after the images.
      document.newPage();
      // passTableInformation must have run first. With a null list the table step throws, and that
      // ends as the wrapped IOException below.
      addTableAsRaster(document, _tableInformation, isLight);

      Gson gson = GsonUtils.getGson();
      // Serializes the same rows shown in the table so the raw data travels inside the PDF.
      String json = gson.toJson(_tableInformation);
      byte[] dataBytes = json.getBytes(StandardCharsets.UTF_8);
      embedHiddenFileAsAnnotation(writer, "session_data.json", dataBytes, "application/json");

      // Closing flushes the last page and the attachment. The temp images are deleted only after
      // the document has been written successfully.
      document.close();

      // Each call rewrites the shared fileName to that type's temp name before deleting.
      deleteFile(SessionType.END_SESSION_VIEW);
      deleteFile(SessionType.GRAPH_VIEW);
      deleteFile(SessionType.TABLE_VIEW);
      deleteFile(SessionType.BELOW);

      Log.i("PDF", "PDF created: " + pdfFile.getAbsolutePath());
    }
    catch (Exception e) {
      // Rethrown so generatePDFForCurrentSession returns null and its callers report the failure.
      throw new IOException(e);
    }
  }

//#endregion

  //#region Helper: PdfTools.bitmapToImage(...)

  Image bitmapToImage(Bitmap bitmap) {
    // Encodes to PNG in memory because iText's Image.getInstance takes encoded image bytes, not an
    // Android Bitmap.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    } catch (Exception e) {
      e.printStackTrace();
      // If compressing fails, a bundled drawable is encoded instead so that an image is still
      // produced.
      Bitmap bitmap2default = BitmapFactory.decodeResource(_context.getResources(), R.drawable.gb_flag);
      bitmap2default.compress(Bitmap.CompressFormat.PNG, 100, baos);
    }
    byte[] imageBytes = baos.toByteArray();

    try {
      return Image.getInstance(imageBytes);
    } catch (BadElementException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Reached when iText cannot parse the bytes. Callers then receive null.
    return null;
  }

//#endregion

  //#region Helper: PdfTools.calculateScaler(...)

  float calculateScaler(Document document, Image image, float subtract) {
    // Returns a percent for Image.scalePercent. Example: with 523 pt of content, subtract 0, and
    // an image 1046 units wide, the result is 50.
    float pageWidth = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin() - subtract;
    return ((pageWidth / image.getWidth()) * 100f);
  }

//#endregion

  //#region Subroutine: PdfTools.generatePDFForCurrentSession(...)

  public File generatePDFForCurrentSession(boolean isLight) {
    File directory = getSessionFolder();
    // Stored in the field before writing, so pdfName is set even if writing then fails.
    pdfName = generatePDFFileName();
    File pdfFile = new File(directory, pdfName);

    try {
      // Overwrite if file exists
      if (pdfFile.exists()) {
        // FileOutputStream truncates the existing file, so the old PDF is replaced rather than
        // appended to.
        Log.i("PdfTools", "PDF already exists! Overwriting: " + pdfFile.getAbsolutePath());
      }
      // Any failure, including a wrapped IOException, is logged with its stack trace and turned
      // into a null return.
      writeAndroidPDFDocument(pdfFile, isLight);
    } catch (Exception e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      Log.e("PdfTools", sw.toString());
      // Null tells callers no usable PDF exists. A partially written file may remain on disk.
      return null;
    }

    Log.i("PDF", pdfFile.getAbsolutePath() + ", " + pdfFile.getName() + ", " + pdfFile.length());
    return pdfFile;
  }

//#endregion

  //#region Subroutine: PdfTools.passTableInformation(...)

  public void passTableInformation(List<ReceivedInfo> tableInformation) {
    // Copies the list so later changes to the caller's list do not alter the PDF. The ReceivedInfo
    // objects themselves are shared, not copied.
    this._tableInformation = new ArrayList<>(tableInformation);
  }

//#endregion

  //#region Table as raster pages

  private void addTableAsRaster(Document doc, List<ReceivedInfo> rows, boolean isLight) throws DocumentException, IOException {
    Rectangle page = doc.getPageSize();
    // Example on A4: the content area is 523 x 770 pt.
    float maxWidthPt = page.getWidth() - doc.leftMargin() - doc.rightMargin();
    float maxHeightPt = page.getHeight() - doc.topMargin() - doc.bottomMargin();

    // The table is drawn 5 % wider than the margins allow, capped at 2 pt under the page width. On
    // A4 that gives min(593, 549.15) = 549.15 pt, with scaleUp 1.05.
    float desiredWidthPt = Math.min(page.getWidth() - 2, maxWidthPt * WIDTH_PERCENT);
    float scaleUp = desiredWidthPt / maxWidthPt;

    // At 200 dpi, 770 pt becomes 2139 px and 523 pt becomes 1453 px of bitmap.
    int pageHeightPx = Math.round(ptToPx(maxHeightPt));
    float pageWidthPx = ptToPx(maxWidthPt);
    int wPx = Math.round(pageWidthPx);
    // The usable height is divided by scaleUp, giving 2037 px on A4. A bitmap of that height still
    // fits the page after the 1.05 enlargement applied when it is placed.
    int hPage = Math.round(pageHeightPx / scaleUp);

    // Paints
    TextPaint headerP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    headerP.setColor(Color.BLACK);
    // Sizes come from the device's scaledDensity, not from TABLE_DPI, so text size in the bitmap
    // follows the phone's font settings.
    headerP.setTextSize(spPx(TEXT_SP));
    headerP.setFakeBoldText(true);

    TextPaint cellP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    cellP.setColor(Color.BLACK);
    cellP.setTextSize(spPx(TEXT_SP));

    TextPaint extraP = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    extraP.setColor(EXTRA_TEXT_COLOR);
    extraP.setTextSize(spPx(EXTRA_TEXT_SP));
    // A negative skew slants the note text like italics.
    extraP.setTextSkewX(-0.12f);

    Paint gridP = new Paint();
    gridP.setColor(Color.BLACK);
    gridP.setStrokeWidth(GRID_PX);

    Paint fillGray = new Paint();
    fillGray.setStyle(Paint.Style.FILL);
    fillGray.setColor(LIGHT_GREY_FILL);

    // Paddings come from device density, like the text sizes, so they stay in proportion to the
    // text.
    int padH = dp(PADDING_H_DP);
    int padV = dp(PADDING_V_DP);
    int padVextra = dp(EXTRA_TEXT_VPAD_DP);

    ImperialMetric imperialMetric = ImperialMetric.getInstance();

    // Column titles, units and width ratios
    List<String> cols = new ArrayList<>();
    List<String> units = new ArrayList<>();
    List<Float> widthsRatio = new ArrayList<>();
    // The order of columns built here must match the order in which cells are drawn in the row
    // loop below. Light mode keeps only temperature, pressure and duration.
    if (!isLight) {
      cols.add(_context.getString(R.string.current_session_distance));
      units.add(imperialMetric.getLengthUnit());
      widthsRatio.add(1f);
    }
    cols.add(_context.getString(R.string.current_session_air_temperature));
    units.add(imperialMetric.getTempUnit());
    widthsRatio.add(1f);

    if (!isLight) {
      cols.add(_context.getString(R.string.current_session_pushing_force));
      units.add("N");
      widthsRatio.add(1f);
    }

    cols.add(_context.getString(R.string.current_session_air_pressure));
    units.add("bar");
    widthsRatio.add(1f);

    if (!isLight) {
      cols.add(_context.getString(R.string.current_session_speed));
      units.add(imperialMetric.getLengthUnit() + "/min");
      widthsRatio.add(1f);
    }

    cols.add(_context.getString(R.string.current_session_time_duration));
    units.add("hh:mm:ss");
    widthsRatio.add(1f);

    int nCols = cols.size();
    // All ratios are 1, so the columns share the width equally.
    int[] colW = computeColumnWidthsPx(wPx, widthsRatio);
    // Index 2 matches the force column only while distance and temperature come before it in the
    // list above.
    int pushColIdx = pushColIndex(isLight);

    // Header geometry (2 title lines max + 1 unit line)
    int[] headerLineCount = new int[nCols];
    // Starting at 2 makes the header at least two lines tall even if every title and unit fits on
    // one line.
    int maxHeaderLines = 2;
    for (int i = 0; i < nCols; i++) {
      int colInnerW = colW[i] - 2 * padH;
      int n = computeHeaderLineCount(cols.get(i), units.get(i), colInnerW, headerP);
      headerLineCount[i] = n;
      if (n > maxHeaderLines) maxHeaderLines = n;
    }

    int lhTitle = lineHeight(headerP);
    // The header height uses the tallest column's line count, so all header cells share one
    // height.
    int headerHeight = padV + (maxHeaderLines * lhTitle) + padV;

    // Row/extra geometry
    DecimalFormat df = new DecimalFormat("0.0");
    int lhMain = lineHeight(cellP);
    int rowHeight = padV + lhMain + padV;

    int lhExtraCapacity = lineHeight(extraP);
    // A note line gets at least a main-text line height, so a smaller note font does not shrink
    // the block.
    int lhExtraRow = Math.max(lhExtraCapacity, lhMain);
    // Sized for the fixed two-line maximum, whatever the length of the note.
    int extraBlockHeight = padVextra + (EXTRA_TEXT_MAXLINES * lhExtraRow) + padVextra;

    // One row plus the grid line beneath it. This is the unit for the per-page row budget.
    int rowUnit = rowHeight + GRID_PX;

    // rows per page (treat extra rows as 3 units: the row plus its two-line block)
    int budget = Math.max(1, (hPage - headerHeight - 2 * GRID_PX) / rowUnit);

    // The budget counts a plain row as 1 unit and a row with a note as 3. Example with budget 10
    // and rows plain, note, note, plain, note: the units run 1, 4, 7, 8, 11, so the page takes the
    // first four rows.
    int start = 0;
    while (start < rows.size()) {
      int usedUnits = 0, i = start;
      while (i < rows.size()) {
        ReceivedInfo ri = rows.get(i);
        boolean hasExtra = !(ri.extraText == null || ri.extraText.trim().isEmpty());
        usedUnits += hasExtra ? 3 : 1;
        if (usedUnits > budget) break;
        i++;
      }
      // If even the first row exceeds the budget, it is placed alone so the loop always advances.
      if (i == start) i = Math.min(start + 1, rows.size());

      // Recompute exact page bitmap height
      int contentHeight = headerHeight + 2 * GRID_PX;
      // The bitmap height is summed from the real geometry of the chosen rows, not from the unit
      // estimate. A page with fewer rows therefore gets a shorter bitmap.
      for (int k = start; k < i; k++) {
        ReceivedInfo ri = rows.get(k);
        contentHeight += rowUnit;
        if (!(ri.extraText == null || ri.extraText.trim().isEmpty())) {
          contentHeight += extraBlockHeight + GRID_PX;
        }
      }

      // Render this page into a Bitmap
      Bitmap pageBmp = Bitmap.createBitmap(wPx, contentHeight, Bitmap.Config.ARGB_8888);
      // Each page gets its own bitmap, which is recycled after being added. This keeps only one
      // page in memory at a time.
      Canvas cv = new Canvas(pageBmp);
      cv.drawColor(Color.WHITE);

      // top border
      cv.drawLine(0, 0, wPx, 0, gridP);

      // x walks left to right across the columns. The header loop and each row reset and reuse it.
      int x = 0;

      // Header row
      for (int c = 0; c < nCols; c++) {
        int w = colW[c];

        int titleX = x + padH;
        int titleY = GRID_PX + padV;
        int headerInnerMaxW = w - 2 * padH;

        drawHeaderTitleUnit(cv, cols.get(c), units.get(c), titleX, titleY, headerInnerMaxW, headerP, lhTitle);

        // Draws the left edge of each header column. The loop covers only left edges, so the right
        // table edge is drawn separately after it.
        cv.drawLine(x, 0, x, headerHeight + GRID_PX, gridP);
        x += w;
      }
      // Drawn at wPx minus the grid width so the line stays inside the bitmap.
      cv.drawLine(wPx - GRID_PX, 0, wPx - GRID_PX, headerHeight + GRID_PX, gridP);
      cv.drawLine(0, headerHeight + GRID_PX, wPx, headerHeight + GRID_PX, gridP);

      // Rows
      int y = headerHeight + GRID_PX;
      // y is the top grid line of the next row. It advances past the note block when a row has
      // one.
      for (int r = start; r < i; r++) {
        ReceivedInfo rr = rows.get(r);
        // Cell text starts one grid line below y, and the row's bottom border is drawn at top plus
        // rowHeight.
        int top = y + GRID_PX;
        int bottom = top + rowHeight;

        x = 0;
        int cIdx = 0;

        // Distance
        if (!isLight) {
          String txtDistance = df.format(rr._metersPosition);
          int distanceInnerW = colW[cIdx] - 2 * padH;
          drawCellOneLine(cv, txtDistance, x + padH, top + padV, distanceInnerW, cellP);
          cv.drawLine(x, y, x, bottom, gridP);
          x += colW[cIdx++];
        }

        // Temp
        String txtTemp = df.format(rr._luftTemperatur);
        int tempInnerW = colW[cIdx] - 2 * padH;
        drawCellOneLine(cv, txtTemp, x + padH, top + padV, tempInnerW, cellP);
        cv.drawLine(x, y, x, bottom, gridP);
        x += colW[cIdx++];

        // Push force
        if (!isLight) {
          // Shades the force cell when the row's V4GearLow flag is set. The grey rectangle is
          // inset from the grid lines and is drawn before the text so the text stays on top.
          if (cIdx == pushColIdx && rr.V4GearLow) {
            cv.drawRect(x + GRID_PX, y + 2, x + colW[cIdx] - GRID_PX, bottom - GRID_PX, fillGray);
          }
          String txtForce = df.format(rr._pushingForce);
          int forceInnerW = colW[cIdx] - 2 * padH;
          drawCellOneLine(cv, txtForce, x + padH, top + padV, forceInnerW, cellP);
          cv.drawLine(x, y, x, bottom, gridP);
          x += colW[cIdx++];
        }

        // Pressure
        String txtPressure = df.format(rr._ductPressure);
        int pressureInnerW = colW[cIdx] - 2 * padH;
        drawCellOneLine(cv, txtPressure, x + padH, top + padV, pressureInnerW, cellP);
        cv.drawLine(x, y, x, bottom, gridP);
        x += colW[cIdx++];

        // Speed
        if (!isLight) {
          String txtSpeed = df.format(rr._geschwindigkeit);
          int speedInnerW = colW[cIdx] - 2 * padH;
          drawCellOneLine(cv, txtSpeed, x + padH, top + padV, speedInnerW, cellP);
          cv.drawLine(x, y, x, bottom, gridP);
          x += colW[cIdx++];
        }

        // Time duration
        String txtDuration = safe(rr._zeit_dauer);
        // A null duration is drawn as an empty cell, while numeric columns are formatted to one
        // decimal with "0.0".
        int durationInnerW = colW[cIdx] - 2 * padH;
        drawCellOneLine(cv, txtDuration, x + padH, top + padV, durationInnerW, cellP);

        // right border + bottom border
        cv.drawLine(wPx - GRID_PX, y, wPx - GRID_PX, bottom, gridP);
        // This bottom line is the top edge of the note block when the row has one.
        cv.drawLine(0, bottom, wPx, bottom, gridP);

        // Extra row (2 lines)
        String extra = (rr.extraText == null) ? "" : rr.extraText.trim();
        if (!extra.isEmpty()) {
          // The note text spans all columns: its width is the sum of the column widths minus the
          // side padding.
          int extraTop = bottom + GRID_PX;
          int extraBottom = extraTop + extraBlockHeight;

          int totalW = 0;
          for (int z = 0; z < nCols; z++) totalW += colW[z];

          cv.drawLine(0, bottom, 0, extraBottom, gridP);
          // Cut off after EXTRA_TEXT_MAXLINES lines. Longer notes are not continued on another
          // row.
          drawWrapped(cv, extra, padH, extraTop + padVextra, totalW - 2 * padH, EXTRA_TEXT_MAXLINES, extraP);

          int xx = 0;
          for (int c = 0; c < nCols; c++) {
            cv.drawLine(xx, bottom, xx, extraBottom, gridP);
            xx += colW[c];
          }
          cv.drawLine(wPx - GRID_PX, bottom, wPx - GRID_PX, extraBottom, gridP);
          cv.drawLine(0, extraBottom, wPx, extraBottom, gridP);

          // y moves to the bottom of the note block, so the next row starts below it.
          y = extraBottom;
        } else {
          y = bottom;
        }
      }

      // Flush this page bitmap as JPEG to PDF, then recycle
      Image out = bitmapToImageJpeg(pageBmp, JPEG_QUALITY);
      // Keeps the aspect ratio: wPx maps back to 523 pt and times 1.05 gives desiredWidthPt, and
      // the height is scaled by the same factor.
      out.scaleAbsolute(desiredWidthPt, pxToPt(contentHeight) * scaleUp);
      out.setAlignment(Element.ALIGN_CENTER);
      doc.add(out);
      // Frees the page bitmap's memory right away, since one bitmap is made per page.
      pageBmp.recycle();

      // A new page is started only when rows remain, so no empty trailing page is added.
      if (i < rows.size()) doc.newPage();
      start = i;
    }
  }

  //#endregion

  //#region Helper: PdfTools.computeColumnWidthsPx(...)

  private int[] computeColumnWidthsPx(int totalWidthPx, List<Float> ratios) {
    // Rounding drift goes to the last column so the widths add up exactly. Example: 1453 px over 6
    // equal ratios gives five columns of 242 px and a last one of 243.
    float sum = 0f;
    for (Float r : ratios) sum += r;
    int[] out = new int[ratios.size()];
    int acc = 0;
    for (int i = 0; i < ratios.size(); i++) {
      out[i] = Math.round(totalWidthPx * (ratios.get(i) / sum));
      acc += out[i];
    }
    out[out.length - 1] += (totalWidthPx - acc);
    return out;
  }

//#endregion

  //#region Helper: PdfTools.drawWrapped(...)

  private void drawWrapped(Canvas cv, String text, int x, int yTop, int maxWidthPx, int maxLines, TextPaint paint) {
    // Uses StaticLayout to wrap at word boundaries within maxWidthPx. maxLines stops the output
    // after that many lines, and the width is kept at least 1 px.
    if (text == null) text = "";
    StaticLayout sl = StaticLayout.Builder
        .obtain(text, 0, text.length(), paint, Math.max(1, maxWidthPx))
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setIncludePad(false)
        .setLineSpacing(0f, 1.0f)
        .setMaxLines(maxLines)
        .build();
    // save, translate and restore confine the offset to this draw, because StaticLayout always
    // draws at the canvas origin.
    cv.save();
    cv.translate(x, yTop);
    sl.draw(cv);
    cv.restore();
  }

//#endregion

  //#region Helper: PdfTools.ellipsize(...)

  private String ellipsize(String s, Paint p, int maxWidthPx) {
    // Text that already fits is returned unchanged, with no ellipsis.
    if (p.measureText(s) <= maxWidthPx) return s;
    int lo = 0, hi = s.length();
    while (lo < hi) {
      // Binary search for the longest prefix that fits. Rounding mid up ensures lo = mid always
      // makes progress.
      int mid = (lo + hi + 1) >>> 1;
      if (p.measureText(s, 0, mid) <= maxWidthPx) lo = mid;
      else hi = mid - 1;
    }
    String cut = s.substring(0, Math.max(0, lo));
    // Shortens further until the prefix plus "…" fits. If nothing fits, only "…" is returned.
    while (p.measureText(cut + "\u2026") > maxWidthPx && cut.length() > 0) {
      cut = cut.substring(0, cut.length() - 1);
    }
    return cut + "\u2026";
  }

//#endregion

  //#region Helper: PdfTools.jpeg + misc helpers

  private int lineHeight(TextPaint paint) {
    Paint.FontMetricsInt fm = paint.getFontMetricsInt();
    // ascent is negative, so this sum is the full line height from ascent to descent.
    return (fm.descent - fm.ascent);
  }

  private int dp(int d) {
    // dp and sp conversions use the application context's current display metrics.
    return Math.round(d * _context.getResources().getDisplayMetrics().density);
  }

  private float spPx(float sp) {
    return sp * _context.getResources().getDisplayMetrics().scaledDensity;
  }

  private String safe(String s) {
    return s == null ? "" : s;
  }

  private Image bitmapToImageJpeg(Bitmap bmp, int quality) throws IOException, BadElementException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
    byte[] bytes = out.toByteArray();
    // Closing a ByteArrayOutputStream releases nothing; the bytes are already copied out.
    out.close();
    return Image.getInstance(bytes);
  }

  //endregion
  //#region Helpers: Header wrapping & bitmap page metrics

  /**
   * Determines how many header lines (2 or 3) the wrapped title plus its unit needs.
   */
  private int computeHeaderLineCount(String title, String unit, int innerWidthPx, TextPaint headerPaint) {
    // title may wrap into at most 2 lines
    List<String> lines = wrapLines(title, 2, innerWidthPx, headerPaint);
    // This layout must mirror drawHeaderTitleUnit, or the header height and the drawn text will
    // disagree.
    String suffix = " [" + unit + "]";
    float unitW = headerPaint.measureText(suffix);
    if (lines.size() == 1) {
      // unit on the second line if it fits, else on the third
      return headerPaint.measureText(suffix) <= innerWidthPx ? 2 : 3;
    } else {
      // 2-line title: unit inline after the second line if it fits
      float lastLineW = headerPaint.measureText(lines.get(1));
      return (lastLineW + dp(6) + unitW <= innerWidthPx) ? 2 : 3;
    }
  }

  /**
   * Draw wrapped title + unit in a header cell.
   * The first line's top is at titleTopPx; its baseline is titleTopPx - ascent.
   */
  private void drawHeaderTitleUnit(Canvas cv, String title, String unit, int x, int titleTopPx, int innerWidthPx, TextPaint headerPaint, int lineHeightPx) {
    List<String> lines = wrapLines(title, 2, innerWidthPx, headerPaint);

    // Baseline for the line whose top is at titleTopPx
    Paint.FontMetricsInt fm = headerPaint.getFontMetricsInt();
    // Moves from the top of the line to its baseline, since drawText positions text by baseline.
    int baselineY = titleTopPx - fm.ascent;

    if (lines.size() == 1) {
      cv.drawText(lines.get(0), x, baselineY, headerPaint);

      String suffix = " [" + unit + "]";
      if (headerPaint.measureText(suffix) <= innerWidthPx) {
        cv.drawText(suffix, x, baselineY + lineHeightPx, headerPaint);
      } else {
        // Matches the third-line case counted by computeHeaderLineCount.
        cv.drawText(suffix, x, baselineY + lineHeightPx * 2, headerPaint); // next line down
      }
    } else {
      // Limit to two title lines; put unit after the second title line if it fits
      cv.drawText(lines.get(0), x, baselineY, headerPaint);
      cv.drawText(lines.get(1), x, baselineY + lineHeightPx, headerPaint);

      String suffix = " [" + unit + "]";
      float lastW = headerPaint.measureText(lines.get(1));
      if (lastW + dp(6) + headerPaint.measureText(suffix) <= innerWidthPx) {
        // Placed 6 dp after the second title line, the same gap used when counting lines.
        cv.drawText(suffix, x + lastW + dp(6), baselineY + lineHeightPx, headerPaint);
      } else {
        cv.drawText(suffix, x, baselineY + lineHeightPx * 2, headerPaint);
      }
    }
  }

  /**
   * Wrap text into up to maxLines by width, breaking on spaces.
   */
  private List<String> wrapLines(String text, int maxLines, int maxWidthPx, TextPaint paint) {
    // Any text beyond maxLines lines is dropped. Leading and trailing spaces are trimmed first.
    List<String> lines = new ArrayList<>(maxLines);
    String s = text == null ? "" : text.trim();
    int start = 0, count = 0;

    while (count < maxLines && start < s.length()) {
      // breakText returns how many characters fit. Example: in "Air pressure value", if 14 fit
      // then end is 14, the last space is index 12, and the line is "Air pressure".
      int end = start + paint.breakText(s, start, s.length(), true, maxWidthPx, null);
      if (end >= s.length()) {                  // last segment because it fits
        lines.add(s.substring(start));
        break;
      }
      int space = lastSpaceBefore(s, start, end);
      // With no space in the segment, the word is split at the width limit.
      if (space <= start) {                     // break mid-word if no space found
        space = end;
        lines.add(s.substring(start, space));
        start = space;
      } else {                                  // break at last space
        lines.add(s.substring(start, space));
        start = space + 1;
      }
      while (start < s.length() && s.charAt(start) == ' ') start++;
      count++;
    }
    return lines;
  }

  private int lastSpaceBefore(String s, int start, int endIndexExclusive) {
    for (int i = endIndexExclusive - 1; i >= start; i--) {
      // Searches backward from just before the break point. Returns -1 when the segment holds no
      // whitespace.
      if (Character.isWhitespace(s.charAt(i))) return i;
    }
    return -1;
  }

  /**
   * Cell text: keep to ONE line (ellipsize) and position baseline correctly for bitmap drawing.
   */
  private void drawCellOneLine(Canvas cv, String text, int x, int yTop, int maxWidthPx, TextPaint paint) {
    String t = text == null ? "" : text;

    Paint.FontMetricsInt fm = paint.getFontMetricsInt();
    // Top of the text box to baseline, the same conversion used in the header.
    int baseline = yTop - fm.ascent;

    // Cells never wrap. Text that is too wide ends in "…" so it cannot spill into the next column.
    String one = ellipsize(t, paint, maxWidthPx);
    cv.drawText(one, x, baseline, paint);
  }

  //endregion
  //#region Embed hidden file

  private void embedHiddenFileAsAnnotation(PdfWriter writer, String filename, byte[] data, String mimeOrDesc) throws IOException, DocumentException {
    // Embeds the bytes as a file stream inside the PDF under the given name and description.
    PdfFileSpecification fileSpec =
        PdfFileSpecification.fileEmbedded(writer, null, filename, data, mimeOrDesc, null, 0);

    // Uses a zero-size rectangle at the page origin, so there is no clickable area.
    PdfAnnotation annotation = PdfAnnotation.createFileAttachment(writer, new Rectangle(0, 0, 0, 0), null, fileSpec);

    final int PDFANNOT_INVISIBLE = 1;
    final int PDFANNOT_HIDDEN = 2;
    final int PDFANNOT_NOVIEW = 32;
    // PDF annotation flag bits Invisible, Hidden and NoView. Together they keep viewers from
    // showing an attachment icon while the file stays embedded.
    annotation.setFlags(PDFANNOT_INVISIBLE | PDFANNOT_HIDDEN | PDFANNOT_NOVIEW);

    writer.addAnnotation(annotation);
  }

  //endregion
  //#region Helper: PdfTools.replaceCheckboxesForPdf(...)

  @SuppressLint("SetTextI18n")
  public static void replaceCheckboxesForPdf(View root) {
    // Recurses into all groups, so checkboxes nested at any depth are replaced.
    if (root instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) root;
      for (int i = 0; i < vg.getChildCount(); i++) {
        replaceCheckboxesForPdf(vg.getChildAt(i));
      }
    } else if (root instanceof CheckBox) {
      CheckBox cb = (CheckBox) root;
      // A detached checkbox has no parent to swap into and is left as it is.
      ViewGroup parent = (ViewGroup) cb.getParent();
      if (parent == null) {
        return;
      }

      // The TextView is inserted at the same index and with the same layout params, so it takes
      // the checkbox's place. Removing and adding keeps the child count, so the parent's loop
      // still visits every child.
      int index = parent.indexOfChild(cb);

      TextView tv = new TextView(cb.getContext());
      tv.setLayoutParams(cb.getLayoutParams());
      tv.setText(cb.isChecked() ? "\u2611" : "\u2610");
      // getTextSize is in pixels. Dividing by scaledDensity gives sp for setTextSize(float), then
      // ×1.9. Example: 28 px at scaledDensity 2 gives 14 sp, then 26.6 sp.
      tv.setTextSize(cb.getTextSize() / cb.getResources().getDisplayMetrics().scaledDensity * 1.9f);
      tv.setGravity(Gravity.CENTER_VERTICAL);
      tv.setTextColor(Color.BLACK);
      tv.setTypeface(Typeface.DEFAULT_BOLD);
      tv.setIncludeFontPadding(false);
      // Shifts the glyph up by 5 dp to line it up with the neighbouring text.
      tv.setTranslationY(-TypedValueCompat.dpToPx(5f, cb.getResources().getDisplayMetrics()));

      parent.removeView(cb);
      parent.addView(tv, index);
    }
  }

//#endregion

  //#region Helper: PdfTools.forceStateTextBlack(...)

  public static void forceStateTextBlack(View root) {
    // Visits children first, then checks the view itself, so tagged groups are handled as well.
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        forceStateTextBlack(group.getChildAt(i));
      }
    }

    // Only views whose tag equals the string "state" are changed.
    Object tag = root.getTag();
    if ("state".equals(tag)) {
      if (root instanceof TextView) {
        ((TextView) root).setTextColor(Color.BLACK);
      }
      if (root instanceof EditText) {
        ((EditText) root).setTextColor(Color.BLACK);
      }
      if (root instanceof Spinner) {
        // Only the Spinner's currently selected item view is recoloured. It may be null if nothing
        // is shown.
        View selected = ((Spinner) root).getSelectedView();
        if (selected instanceof TextView) {
          ((TextView) selected).setTextColor(Color.BLACK);
        }
      }
    }
  }

//#endregion

  //#region Helper: PdfTools.createPdfContext(...)

  public static Context createPdfContext(Context base) {
    // Copies the configuration, so the base context is left unchanged and only the returned
    // context has 160 dpi and font scale 2.1.
    Configuration cfg = new Configuration(base.getResources().getConfiguration());
    cfg.densityDpi = DisplayMetrics.DENSITY_DEFAULT;
    cfg.fontScale = 2.1f;
    return base.createConfigurationContext(cfg);
  }

//#endregion

  //#region Bitmaps: PdfTools.save/loadSavedView(...)

  public void saveBitmapForCurrentSession(Bitmap bitmap, SessionType sessionType) {
    // Null is ignored, leaving any earlier bitmap for that type in place. A new bitmap replaces
    // the old one.
    if (bitmap == null) return;
    sessionBitmaps.put(sessionType, bitmap);
  }

  public Bitmap loadSavedView(SessionType sessionType) {
    // Returns null for a type never stored or after removeInstance has cleared the map.
    return sessionBitmaps.get(sessionType);
  }

//#endregion

  private float ptToPx(float pt) {
    // 72 pt per inch at TABLE_DPI pixels per inch. Example: 72 pt gives 200 px.
    return pt * (TABLE_DPI / 72f);
  }

  private float pxToPt(float px) {
    return px / (TABLE_DPI / 72f);
  }

  private int pushColIndex(boolean isLight) {
    // -1 never equals a column index, so light mode never shades a cell.
    return isLight ? -1 : 2; // 0=Dist, 1=Temp, 2=Force
  }
}
