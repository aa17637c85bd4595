/*
 * Tests PdfView against a three-page A4 PDF generated per test. Navigation is driven by clicking
 * buttons found through their bundle tooltips, and selections are made by dispatching synthetic
 * mouse events to the panel named "pdfViewImagePanel". Drawn output is checked by painting that
 * panel onto an offscreen canvas and measuring the box of dark pixels. Nothing is shown on screen,
 * so every check rests on component state and on painting done on demand.
 */
package pl.fenteto.procertum.pdf.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JTextField;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfViewTest {

    /**
     * Supplies the tooltips used to find buttons and the prefixes that start each signature line.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("pl/fenteto/procertum/pdf/gui/Bundle");
    private static final String SIGNER = "cn=Jan Kowalski c=PL";
    /**
     * Expected third and fourth preview lines once a reason and a location are set: the bundle
     * prefix followed by the value.
     */
    private static final List<String> REASON_AND_LOCATION = Arrays.asList(
            BUNDLE.getString("UniPdfDecoder.getSignature.003") + "Zatwierdzenie", BUNDLE.getString("UniPdfDecoder.getSignature.004") + "Szczecin");

    @TempDir
    Path dir;

    /**
     * Rebuilt by openView before every test; damagedPageKeepsViewOnPageShown replaces it with a
     * view of another file.
     */
    private PdfView view;

    /** Trzy strony A4: na pierwszej czerwony kwadrat w lewym górnym rogu, trzecia obrócona o 90°. */
    @BeforeEach
    void openView() throws Exception {
        File pdf = dir.resolve("test.pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                document.addPage(new PDPage(PDRectangle.A4));
            }
            try (PDPageContentStream content = new PDPageContentStream(document, document.getPage(0))) {
                content.setNonStrokingColor(Color.RED);
                // PDF y grows upward from the bottom, so a y of height minus 150 puts the
                // 150-point square in the top left corner of page one.
                content.addRect(0, PDRectangle.A4.getHeight() - 150, 150, 150);
                content.fill();
            }
            document.getPage(2).setRotation(90);
            document.save(pdf);
        }
        // The document is saved and closed first, so the view reads it back from the file.
        view = new PdfView(pdf);
        view.setSignerCommonName(SIGNER);
    }

    @Test
    void buttonsPageThroughDocument() {
        assertPage(1, false, true);
        press("nextPage");
        assertPage(2, true, true);
        press("lastPage");
        assertPage(3, true, false);
        press("previousPage");
        assertPage(2, true, true);
        press("firstPage");
        assertPage(1, false, true);
    }

    @Test
    void dragGivesSelectionInPdfCoordinates() {
        // All four expected values are corner coordinates, not a size: left 100, bottom 711, right
        // 300, top 841.89 - 50 = 791.89 truncated to 791.
        drag(100, 50, 300, 130);
        // 841.89 - (50 + 80) = 711.89
        assertEquals(new Rectangle(100, 711, 300, 791), view.getSelection());
        assertEquals(1, view.getSelectionPageNo());

        press("lastPage");
        // strona obrócona: wysokością wyświetlanej strony jest szerokość media box, 595.28 - 130 = 465.28
        drag(300, 130, 100, 50);
        assertEquals(new Rectangle(100, 465, 300, 545), view.getSelection());
        assertEquals(3, view.getSelectionPageNo());
    }

    @Test
    void firstPageButtonSavesSelectionWithItsPage() {
        // The selection drawn on page two must still report page two after the view moves to page
        // one.
        press("nextPage");
        drag(100, 50, 300, 130);
        press("firstPage");
        assertEquals(2, view.getSelectionPageNo());
    }

    @Test
    void savedSelectionComesBackWhereItWasDrawn() {
        drag(100, 160, 350, 240);
        Rectangle selection = view.getSelection();
        press("nextPage");
        press("previousPage");
        // The restored frame covers 100..350 by 160..240 with both ends inclusive, giving 251 by
        // 81. The red square is not counted, because its red channel has the high bit set.
        assertEquals(new Rectangle(100, 160, 251, 81), darkArea(null));
        assertEquals(selection, view.getSelection());

        // kliknięcie bez przeciągania nie zmienia odtworzonego zaznaczenia
        mouse(MouseEvent.MOUSE_PRESSED, 500, 400);
        mouse(MouseEvent.MOUSE_RELEASED, 500, 400);
        assertEquals(selection, view.getSelection());
    }

    @Test
    void selectionOfPageShownWinsOverSavedOne() {
        drag(100, 50, 300, 130);
        press("nextPage");
        drag(200, 300, 400, 350);
        // 841.89 - 350 = 491.89 and 841.89 - 300 = 541.89, both truncated.
        Rectangle pageTwo = new Rectangle(200, 491, 400, 541);
        assertEquals(pageTwo, view.getSelection());
        assertEquals(2, view.getSelectionPageNo());

        // Page three has no selection of its own, so page two's selection is still the one
        // reported.
        press("nextPage");
        assertEquals(pageTwo, view.getSelection());
        assertEquals(2, view.getSelectionPageNo());
    }

    @Test
    void previewDrawsSignerAndDateAndOnlySetLinesInsideFrame() {
        drag(250, 300, 550, 450);
        // The frame's interior: x 251..549 and y 301..449, leaving out the frame lines at 250,
        // 550, 300 and 450.
        Rectangle inside = new Rectangle(251, 301, 299, 149);
        List<String> lines = panel().getSignature();
        String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        // With neither reason nor location set, only the signer line and the date line exist.
        assertEquals(2, lines.size());
        assertEquals(BUNDLE.getString("UniPdfDecoder.getSignature.001") + SIGNER, lines.get(0));
        assertTrue(lines.get(1).startsWith(BUNDLE.getString("UniPdfDecoder.getSignature.002") + today), lines.get(1));
        // poza ramką nic nie jest rysowane
        assertEquals(new Rectangle(250, 300, 301, 151), darkArea(null));
        Rectangle twoLines = darkArea(inside);

        view.setSignatureReason("Zatwierdzenie");
        view.setSignerLocation("Szczecin");
        assertEquals(REASON_AND_LOCATION, panel().getSignature().subList(2, 4));
        // Two extra lines must push the lowest dark pixel inside the frame more than 10 px further
        // down.
        assertTrue(darkArea(inside).getMaxY() > twoLines.getMaxY() + 10);
    }

    @Test
    void watermarkIsScaledIntoHalfOfFrameUntilRemoved() throws Exception {
        // The watermark is set before any selection exists; the blank RGB image is black.
        view.setWatermark(png(100, 50));
        drag(100, 100, 400, 200);
        // The result is discarded; the call only paints the panel before its watermark image is
        // read.
        darkArea(null);
        // wnętrze ramki 299 x 99, połowa na znak wodny: 149 x 99
        assertEquals(149, panel().getWaterMarkImage().getWidth(null));
        // Aspect ratio is kept: min(149/100, 99/50) = 1.49, and 50 × 1.49 = 74.5 rounds to 75.
        assertEquals(75, panel().getWaterMarkImage().getHeight(null));

        view.removeWatermark();
        darkArea(null);
        assertNull(panel().getWaterMarkImage());
    }

    @Test
    void signatureTextsAndWatermarkReachPanelOfNextPage() throws Exception {
        // All three settings are made while page one is shown; the checks then read the panel
        // after moving to page two.
        view.setSignatureReason("Zatwierdzenie");
        view.setSignerLocation("Szczecin");
        view.setWatermark(png(100, 50));
        press("nextPage");
        drag(100, 100, 400, 200);
        darkArea(null);
        List<String> lines = panel().getSignature();
        assertEquals(BUNDLE.getString("UniPdfDecoder.getSignature.001") + SIGNER, lines.get(0));
        assertEquals(REASON_AND_LOCATION, lines.subList(2, 4));
        assertNotNull(panel().getWaterMarkImage());
    }

    @Test
    void dragGivesImageOfSelectedArea() {
        // czerwony kwadrat zajmuje na obrazie strony 150 x 150 px od lewego górnego rogu
        drag(100, 100, 300, 200);
        BufferedImage selected = view.getSelectedImage();
        // Dragging 100,100 to 300,200 gives a 200 by 100 image, whose pixel (0,0) is page pixel
        // (100,100).
        assertEquals(200, selected.getWidth());
        assertEquals(100, selected.getHeight());
        // Page pixel (100,100) lies inside the 150 px red square.
        assertEquals(Color.RED.getRGB(), selected.getRGB(0, 0));
        // poza kwadratem obraz strony (ARGB) jest przezroczysty
        assertEquals(0, selected.getRGB(199, 0));
        assertEquals(0, selected.getRGB(0, 99));
        assertEquals(0, selected.getRGB(199, 99));
    }

    @Test
    void damagedPageKeepsViewOnPageShown() throws Exception {
        // Only the second page is damaged, so the constructor succeeds on page one.
        view = new PdfView(pdfWithDamagedPage(1));
        // Rendering page two fails, so the page field and button states must remain those of page
        // one.
        press("nextPage");
        assertPage(1, false, true);
    }

    @Test
    void fileThatCannotBeShownIsRefused() throws Exception {
        File notPdf = png(10, 10);
        assertThrows(IOException.class, () -> new PdfView(notPdf));
        // The view must render the first page on opening, so a broken first page rejects the file
        // in the constructor.
        File damagedFirstPage = pdfWithDamagedPage(0);
        assertThrows(IOException.class, () -> new PdfView(damagedFirstPage));
    }

    private void assertPage(int pageNo, boolean backEnabled, boolean forwardEnabled) {
        // The page field is the first text field found, showing "Page: n / 3".
        assertEquals("Page: " + pageNo + " / 3", ((JTextField) find(view, c -> c instanceof JTextField)).getText());
        assertEquals(pageNo, view.getSelectedPageNo());
        // Both back buttons are enabled exactly when the page is after the first, and both forward
        // buttons exactly when it is before the last.
        assertEquals(backEnabled, button("firstPage").isEnabled());
        assertEquals(backEnabled, button("previousPage").isEnabled());
        assertEquals(forwardEnabled, button("nextPage").isEnabled());
        assertEquals(forwardEnabled, button("lastPage").isEnabled());
    }

    private void press(String action) {
        button(action).doClick();
    }

    private JButton button(String action) {
        // Buttons have no names, so each is matched by the tooltip stored under
        // "SignatureAreaSelector.action." plus the action.
        String toolTip = BUNDLE.getString("SignatureAreaSelector.action." + action);
        return (JButton) find(view, c -> c instanceof JButton && toolTip.equals(((JButton) c).getToolTipText()));
    }

    private ImagePanel panel() {
        return (ImagePanel) find(view, c -> "pdfViewImagePanel".equals(c.getName()));
    }

    /**
     * Depth-first search in component order that tests a component before descending into it;
     * returns null when nothing matches.
     */
    private static Component find(Container container, Predicate<Component> wanted) {
        for (Component component : container.getComponents()) {
            Component found = wanted.test(component) ? component
                    : component instanceof Container ? find((Container) component, wanted) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void drag(int x1, int y1, int x2, int y2) {
        mouse(MouseEvent.MOUSE_PRESSED, x1, y1);
        mouse(MouseEvent.MOUSE_DRAGGED, x2, y2);
        mouse(MouseEvent.MOUSE_RELEASED, x2, y2);
    }

    private void mouse(int id, int x, int y) {
        ImagePanel panel = panel();
        // Button 1 with click count 1 and no modifiers, dispatched straight to the panel even
        // though it is never shown.
        panel.dispatchEvent(new MouseEvent(panel, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** Maluje panel i zwraca obszar obejmujący ciemne piksele (w całym panelu, gdy within jest null). */
    private Rectangle darkArea(Rectangle within) {
        ImagePanel panel = panel();
        // The canvas is built from the panel's width and height, so the panel is sized to its
        // preferred size first.
        panel.setSize(panel.getPreferredSize());
        BufferedImage canvas = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = canvas.createGraphics();
        panel.paint(g2d);
        g2d.dispose();
        Rectangle area = within == null ? new Rectangle(canvas.getWidth(), canvas.getHeight()) : within;
        Rectangle dark = null;
        for (int y = area.y; y < area.y + area.height; y++) {
            for (int x = area.x; x < area.x + area.width; x++) {
                // Counts a pixel as dark only when its red, green and blue values are all below
                // 128; white and pure red are never dark.
                if ((canvas.getRGB(x, y) & 0x808080) == 0) {
                    // Grows the bounding box one pixel at a time.
                    dark = dark == null ? new Rectangle(x, y, 1, 1) : dark.union(new Rectangle(x, y, 1, 1));
                }
            }
        }
        // Returns null when no pixel in the area is dark.
        return dark;
    }

    /** Trzy strony A4; treść wskazanej strony ma nieznany filtr, więc jej renderowanie rzuca IOException. */
    private File pdfWithDamagedPage(int pageIndex) throws Exception {
        // A separate file from test.pdf in the same per-test temporary directory.
        File pdf = dir.resolve("damaged.pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                document.addPage(new PDPage(PDRectangle.A4));
            }
            PDStream contents = new PDStream(document);
            try (OutputStream out = contents.createOutputStream()) {
                // Plain, unencoded operators: a single stroked line.
                out.write("0 0 m 10 10 l S".getBytes());
            }
            contents.getCOSObject().setItem(COSName.FILTER, COSName.getPDFName("Nieznany"));
            document.getPage(pageIndex).setContents(contents);
            document.save(pdf);
        }
        return pdf;
    }

    private File png(int width, int height) throws Exception {
        File file = dir.resolve("watermark.png").toFile();
        // A new TYPE_INT_RGB image is all black. Each call writes the same file name and so
        // overwrites the previous image.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }
}
