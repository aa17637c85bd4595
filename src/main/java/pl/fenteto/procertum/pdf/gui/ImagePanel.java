package pl.fenteto.procertum.pdf.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel przeznaczony do wyświetlania pojedynczej strony pliku PDF oraz zaznaczania obszaru.
 */
public class ImagePanel extends JPanel implements MouseListener, MouseMotionListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImagePanel.class);
    private static ResourceBundle BUNDLE = ResourceBundle.getBundle("pl/fenteto/procertum/pdf/gui/Bundle");

    private static final long serialVersionUID = -8483797305070521030L;
    /**
     * Z prints the zone as a numeric offset such as +0100.
     */
    private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss Z";


    /**
     * reprezentacja obiektu imagePanel
     */
    private Image image;

    /** 
     * Szerokość obrazu strony PDF 
     */
    private int imageWidth;

    /** 
     * Wysokość obrazu strony PDF 
     */
    private int imageHeight;

    /** 
     * koordynaty naroznika obszaru (x, y).  
     */
    private Rectangle selection;

	/**
	 * Bieżąca strona PDF
	 */
	private PDPage page;


    /**
     * nadazbior niezbedny jedynie do zaznaczenia obszaru na stronie (przez mouseEvent)
     */
    private Point startPoint = null;

    /**
     * nadazbior niezbedny jedynie do zaznaczenia obszaru na stronie (przez mouseEvent)
     */
    private Point endPoint = null;

    /**
     * false - prawy dolny róg na czarno, true - ukrycie 
     */
    private boolean pressed;

    /** 
     * Podpisujący użytkownik 
     */
    private String signerCommonName;

    /** 
     * Powód podpisania 
     */
    private String signatureReason;

    /** 
     * Lokalizacja podpisania 
     */
    private String signerLocation;

    /**
     * Znak wodny w formie obrazkowej 
     */
    private BufferedImage watermarkSource;

    private Image watermark;

    /**
     * Tworzenie panelu do obsługi zaznaczenia obszaru PDF
     * @param image obraz strony pdf
     * @param width Szerokość obrazu strony pdf
     * @param height Wysokość obrazu strony pdf
     * @param page Strona pdf
     * @param currentPage Bieżący nr strony pdf
     * @param storedSelection Zaznaczony wcześniej obszar
     * @param selectionPage Numer strony zaznaczonego wcześniej obszaru
     */
    public ImagePanel(Image image, int width, int height, PDPage page, int currentPage, Rectangle storedSelection, Integer selectionPage) {

		// The restored selection is applied only on the page it was made on. The null check must
		// come first, because the comparison unboxes selectionPage.
		if (storedSelection != null && selectionPage != null && selectionPage == currentPage) {
			// The stored selection is in PDF coordinates, as getSelection gives it (x, lower y, right x,
			// upper y). It is turned back into the two panel corners so that computeSelection
			// rebuilds the rectangle on the first paint.
			float pageHeight = displayedPageHeight(page);
			this.startPoint = new Point(storedSelection.x, (int) (pageHeight - storedSelection.height));
			this.endPoint = new Point(storedSelection.width, (int) (pageHeight - storedSelection.y));
		}

		this.image = image;
        this.imageWidth = width;
        this.imageHeight = height;
        this.page = page;
        JDialog.setDefaultLookAndFeelDecorated(true);
        this.setBorder(new EmptyBorder(0, 0, 0, 0));
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
        // Changes the global default for every panel created afterwards, not just this one.
        UIManager.put("Panel.background", Color.WHITE);
        this.setBackground(Color.WHITE);
    }

    /**
     * Sterowanie wyświetlaniem obrazu oraz funkcjonalnościami panelu
     * @param g - Obiekt do wyświetlania elementów
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.drawImage(this.image, 0, 0, imageWidth, imageHeight, null);   // rysuje grafikę strony pdf

        // A copy of the Graphics, so font and colour changes do not leak to the caller; it is
        // disposed below.
        Graphics2D g2d = (Graphics2D)g.create();

        // jeżeli zostało zaznaczone coś w obszarze
        if (selection != null || (startPoint != null && endPoint != null)) {
            Rectangle selectionFrame = drawSelection(g2d);
            // While the mouse is held only the frame is drawn. The watermark and text are filled
            // in after release.
            if (!pressed) {
                // Inset by 1 px on every side so the content stays inside the frame line, e.g.
                // frame (10,10,100,40) gives (11,11,98,38).
                drawWatermarkAndText(g2d, new Rectangle(selectionFrame.x + 1, selectionFrame.y + 1, selectionFrame.width - 2, selectionFrame.height - 2));
            }
        }

        g2d.dispose();
        repaint();
    }


    /**
     * Rysowanie linii zaznaczającej obszar.
     * @param g - obiekt
     */
    private Rectangle drawSelection(Graphics g) {
        g.setColor(Color.black);
        selection = computeSelection();
        g.drawRect(selection.x, selection.y, selection.width, selection.height);
        return selection;
    }

    /**
     * Splits the inner frame between watermark and text: a taller-than-wide frame puts the
     * watermark in the top half and text below, otherwise the watermark goes left and text right.
     * A square frame counts as horizontal.
     */
    private void drawWatermarkAndText(Graphics2D g2d, Rectangle selectionFrame) {
        Rectangle watermarkFrame;
        Rectangle textFrame;
        boolean watermarkAdded = watermarkSource != null;
        boolean verticalFrame  = selectionFrame.height > selectionFrame.width;
        if (watermarkAdded) {
            if (verticalFrame) {
                // With an odd size the text part gets the extra pixel, e.g. height 51 gives a 25
                // px watermark half and a 26 px text half.
                int half = selectionFrame.height / 2;
                watermarkFrame = new Rectangle(selectionFrame.x, selectionFrame.y, selectionFrame.width, half);
                textFrame = new Rectangle(selectionFrame.x, selectionFrame.y + half, selectionFrame.width, selectionFrame.height - half);
            } else {
                int half = selectionFrame.width / 2;
                watermarkFrame = new Rectangle(selectionFrame.x, selectionFrame.y, half, selectionFrame.height);
                textFrame = new Rectangle(selectionFrame.x + half, selectionFrame.y, selectionFrame.width - half, selectionFrame.height);
            }

            // skalowanie
            this.watermark = ImageUtil.scaleImage(watermarkSource, new Dimension(watermarkFrame.width, watermarkFrame.height), true);

            // wyrówanie do pionu
            if (verticalFrame) {
                // znak wodny dosunięty do prawej krawędzi swojego obszaru
                g2d.drawImage(this.watermark, watermarkFrame.x + watermarkFrame.width - this.watermark.getWidth(null) - 1, watermarkFrame.y + (watermarkFrame.height - this.watermark.getHeight(null)) / 2, this.watermark.getWidth(null), this.watermark.getHeight(null), null);
            }
            // wyrównanie do poziomu
            else {
                // jeśli będziemy wyrównywali w pozycjach centralnych to tekst będzie ściśnięty dlatego dopasowuję w lewo
                g2d.drawImage(this.watermark, watermarkFrame.x, watermarkFrame.y + (watermarkFrame.height - this.watermark.getHeight(null)) / 2, this.watermark.getWidth(null), this.watermark.getHeight(null), null);
            }

        } else {
            // Without a watermark the text uses the whole inner frame.
            textFrame = new Rectangle(selectionFrame.x, selectionFrame.y, selectionFrame.width, selectionFrame.height);
        }
        drawText(g2d,  textFrame);
    }

    /**
     * The signer and date lines are always present, even with a blank name. The reason and
     * location lines appear only when non-blank.
     */
    protected List<String> getSignature() {
        List<String> signatureLines = new ArrayList<>();

        String signerPart = BUNDLE.getString("UniPdfDecoder.getSignature.001");
        if (StringUtils.isNotBlank(signerCommonName))
        {
        	signerPart += this.signerCommonName;
        }
        signatureLines.add(signerPart);

    	// The time is read on every call, so each repaint shows the current time.
    	signatureLines.add(BUNDLE.getString("UniPdfDecoder.getSignature.002") + getCurrentDateTimeString());

        if (StringUtils.isNotBlank(signatureReason))
        {
        	String reason = BUNDLE.getString("UniPdfDecoder.getSignature.003");
            if (StringUtils.isNotBlank(signatureReason))
            {
            	reason += signatureReason;
            }
    		signatureLines.add(reason);
        }

        if (StringUtils.isNotBlank(signerLocation))
        {
        	String location = BUNDLE.getString("UniPdfDecoder.getSignature.004");
            if (StringUtils.isNotBlank(signerLocation))
            {
            	location += signerLocation;
            }
    		signatureLines.add(location);
        }

        return signatureLines;
    }

    /**
     * Proces rysowania tekstu w zaznaczonym obszarze.
     * @param g2d - obiekt
     */
    protected void drawText(Graphics2D g2d, Rectangle selectionFrame) {
        List<String> signatureLines = getSignature();
        FontRenderContext fontRenderContext = g2d.getFontRenderContext();
        Font selectedFont = new Font("Times new roman", Font.PLAIN, 1);
        g2d.setFont(selectedFont);
        Font testedFont = new Font("Times new roman", Font.PLAIN, 1);

        // Picks the largest size from 1 upward at which all lines fit. The check at 13 breaks
        // before testing, so the largest size chosen is 12. If even size 1 does not fit, size 1 is
        // used anyway.
        while (true) {
            if (testedFont.getSize() >= 13) {
                // maksymalny rozmiar czcionki to 13
                break;
            }
            // text fits set Font
            if (isTextToBig(signatureLines, testedFont, fontRenderContext, selectionFrame)) {
                break;
            } else {
                selectedFont = testedFont;
            }
            // increase Font
            testedFont = enlargeFont(testedFont);
        }
        
        float drawPosY = selectionFrame.y + 1;
        // x and y represent the top left corner of the drawing area.
        float drawPosX = selectionFrame.x + 1;

        // For each line of text in the paragraph, construct a text layout
        float wrappingWidth = selectionFrame.getSize().width;
        for (String line : signatureLines) {
            AttributedString attributedString = toAttributedString(line, selectedFont);
            AttributedCharacterIterator characterIterator = attributedString.getIterator();
            int paragraphStart = characterIterator.getBeginIndex();
            int paragraphEnd = characterIterator.getEndIndex();
            LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(characterIterator, fontRenderContext);

            lineMeasurer.setPosition(paragraphStart);

            // Get lines from lineMeasurer until the entire
            // paragraph has been displayed.
            while (lineMeasurer.getPosition() < paragraphEnd) {

                // Retrieve next layout. A cleverer program would
                // also cache these layouts until the component is
                // re-sized.
                if (selectionFrame == null || selectionFrame.getSize().width - 2 <= 0) {
                    // Nulling the local frame makes the check above stop every remaining line too,
                    // so nothing more is drawn in a frame with no usable width.
                    selectionFrame = null;
                    break;
                }

                TextLayout layout = lineMeasurer.nextLayout(selectionFrame.getSize().width - 2);

                // Compute pen x position.
                // If the paragraph is right-to-left we
                // will align the TextLayouts to the right
                // edge of the panel.
                // Note: drawPosX is always where the LEFT of the text
                // is placed.
                drawPosX += layout.isLeftToRight() ? 0 : (wrappingWidth - layout.getAdvance());

                // Move y-coordinate by the ascent of the layout.
                drawPosY += layout.getAscent();

                // Draw the TextLayout at (drawPosX, drawPosY).
                layout.draw(g2d, drawPosX, drawPosY);

                // Move y-coordinate in preparation for next layout.
                drawPosY += (layout.getDescent() + layout.getLeading());
                // Stops wrapping this line once another layout would end below the frame's bottom
                // edge.
                if ((drawPosY + layout.getAscent() + layout.getLeading()) > (selectionFrame.y + selectionFrame.height)) {
                    break;
                }
            } // finished drawing this line of signatureLines
        } // Move on to the next paragraph of signatureLines.
    }

    /**
     * Runs the same wrapping as drawText at width minus 2 and adds ascent, descent and leading per
     * wrapped line. Returns true as soon as the running bottom passes the frame's bottom edge.
     */
    protected boolean isTextToBig(List<String> signatureLines, Font testedFont, FontRenderContext fontRenderContext, Rectangle selectionFrame) {
        float drawPosY = selectionFrame.y + 1;

        float breakWidth = 0;
        for (String line : signatureLines) {
            AttributedString attributedString = toAttributedString(line, testedFont);
            AttributedCharacterIterator characterIterator = attributedString.getIterator();
            int paragraphStart = characterIterator.getBeginIndex();
            int paragraphEnd = characterIterator.getEndIndex();
            LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(characterIterator, fontRenderContext);

            // Set break width to width of Component.
            breakWidth = selectionFrame.getSize().width - 2;

            lineMeasurer.setPosition(paragraphStart);

            // Get lines from lineMeasurer until the entire
            // paragraph has been displayed.
            while (lineMeasurer.getPosition() < paragraphEnd) {
                // A frame 2 px wide or less is reported as fitting, so sizing runs up to the cap
                // while drawText draws nothing.
                if (breakWidth <= 0) {
                    return false;
                }
                TextLayout layout = lineMeasurer.nextLayout(breakWidth);
                drawPosY += layout.getAscent() + layout.getDescent() + layout.getLeading();
                if (drawPosY > selectionFrame.y + selectionFrame.height) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The font covers the whole string, so LineBreakMeasurer measures with exactly this font.
     */
    private AttributedString toAttributedString(String line, Font font) {
        Map<TextAttribute, Object> map = new HashMap<TextAttribute, Object>();
        map.put(TextAttribute.FONT, font);
        return new AttributedString(line, map);
    }

    private Font enlargeFont(Font font) {
        return new Font(font.getName(), Font.PLAIN, font.getSize() + 1);
    }

    /**
     * Zaznaczenie sektora
     */
    private Rectangle computeSelection() {
        // Turns two corners into a rectangle with non-negative size whatever the drag direction,
        // e.g. start (200,150) and end (50,30) give (50,30,150,120). With a point missing, the
        // last selection is returned unchanged.
        if (startPoint == null || endPoint == null) {
            return selection;
        } else {
            if (startPoint.x < endPoint.x) {
                if (startPoint.y < endPoint.y) {
                    selection = new Rectangle(startPoint.x, startPoint.y, endPoint.x - startPoint.x, endPoint.y - startPoint.y);
                } else {
                    selection = new Rectangle(startPoint.x, endPoint.y, endPoint.x - startPoint.x, startPoint.y - endPoint.y);
                }
            } else {
                if (startPoint.y < endPoint.y) {
                    selection = new Rectangle(endPoint.x, startPoint.y, startPoint.x - endPoint.x, endPoint.y - startPoint.y);
                } else {
                    selection = new Rectangle(endPoint.x, endPoint.y, startPoint.x - endPoint.x, startPoint.y - endPoint.y);
                }
            }
        }
        return selection;
    }

    /**
     * Zdarzenie przy kliknięciu myszy
     * @param e - obiekt
     */
    @Override
    public void mouseClicked(MouseEvent e) { }

    /**
     * zdarzenie przy wciśnięciu myszki
     * @param me - obiekt
     */
    @Override
    public void mousePressed(MouseEvent me) {
        startPoint = me.getPoint();         // pobiera współrzędne punktu, od którego się zaczyna
        endPoint = null;                    // narożnik odtworzonego zaznaczenia nie należy do nowego
        pressed = true;
    }

    /**
     * Zdarzenie przy puszczaniu clicka myszy.
     * Czyści zaznaczania, jeżeli zostały zaznaczone.
     * @param me - obiekt
     */
    @Override
    public void mouseReleased(MouseEvent me) {
        // A release with no end point recorded keeps the previous selection.
        if (startPoint != null && endPoint != null) {
            areaSelected(startPoint, endPoint);
        }
        // Clearing the points makes later paints draw only the stored selection.
        startPoint = null;
        endPoint = null;
        pressed = false;
    }

    @Override
    public void mouseEntered(MouseEvent e) { }

    @Override
    public void mouseExited(MouseEvent e) { }

    @Override
    public void mouseDragged(MouseEvent me) {
        // Each drag event moves the far corner; paint recomputes the selection from it.
        endPoint = me.getPoint();       // pobiera współrzędne punktu, na którym się skończyła akcja
    }

    @Override
    public void mouseMoved(MouseEvent e) { }


    /**
     * Zapamiętuje obszar wyznaczony przez dwa punkty zaznaczenia.
     */
    protected void areaSelected(Point topLeft, Point bottomRight) {

        SelectionEvent se = new SelectionEvent(this);
        Rectangle internalSelection = null;
        if (topLeft.x < bottomRight.x) {
            if (topLeft.y < bottomRight.y) {
                internalSelection = new Rectangle(topLeft.x, topLeft.y, bottomRight.x - topLeft.x, bottomRight.y - topLeft.y);
            } else {
                internalSelection = new Rectangle(topLeft.x, bottomRight.y, bottomRight.x - topLeft.x, topLeft.y - bottomRight.y);
            }
        } else {
            if (topLeft.y < bottomRight.y) {
                internalSelection = new Rectangle(bottomRight.x, topLeft.y, topLeft.x - bottomRight.x, bottomRight.y - topLeft.y);
            } else {
                internalSelection = new Rectangle(bottomRight.x, bottomRight.y, topLeft.x - bottomRight.x, topLeft.y - bottomRight.y);
            }
        }

        se.setSelectedArea(documentAreaSelected(internalSelection));
        setSelection(internalSelection);
        firePropertyChange("selectedArea", null, se);     // przekazanie zdarzenia do widoku
    }

    private void setSelection(Rectangle selection) {
        this.selection = selection;
    }

    /**
     * aktualizacja koordynatów naroznika obszaru o obramowanie panelu
     * @param area obszar
     */
    protected Rectangle documentAreaSelected(Rectangle area) {
        // The panel's border is an EmptyBorder(0,0,0,0), so with these insets the area is returned
        // unchanged.
        Insets borders = this.getInsets();

        return new Rectangle(area.x - borders.top, area.y - borders.bottom, area.width, area.height);
    }

    public void setSignerCommonName(String signerCommonName) {
        this.signerCommonName = signerCommonName;
    }

    public void setSignatureReason(String signatureReason) {
        this.signatureReason = signatureReason;
    }


    /**
     * Zwraca zaznaczony obszar we współrzędnych strony PDF.
     */
    public Rectangle getSelection() {
        // Null until a selection has been completed on this panel.
        if (selection == null)
        {
        	return null;
        }
        
        int minX = selection.x;
        int minY = selection.y;
        int width = selection.width;
        int height = selection.height;
        int maxY = (int) (displayedPageHeight(page) - (minY + height));
        int maxX = minX + width;
        // The Rectangle's width and height fields carry the far corner's coordinates, not sizes.
        // For example, selection (100,50,200,80) on a page with media box height 842 gives maxY =
        // 842 - 130 = 712, and the result is (100,712,300,792).
        return new Rectangle(minX, maxY, maxX, maxY + height);
    }

    /**
     * Wysokość wyświetlanej strony, od której liczona jest współrzędna Y strony PDF.
     */
    private static float displayedPageHeight(PDPage page) {
	    // For pages rotated 90 or 270 the displayed height is the media box width, so the Y flip
	    // uses the width.
	    switch (page.getRotation()) {
	    case 90:
	    case 270:
	    	return page.getMediaBox().getWidth();
	    default:
	    	return page.getMediaBox().getHeight();
	    }
    }

	protected String getCurrentDateTimeString() {
		// A new formatter on every call, since SimpleDateFormat instances must not be shared
		// between threads.
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		return dateFormat.format(new Date());
	}

	/**
	 * Dodatkowa lokalizacja, w jakiej był podpisywany dokument
	 * @param signerLocation
	 */
	public void setSignerLocation(String signerLocation) {
		this.signerLocation = signerLocation;
	}

    /**
     * A path that is not a regular file is ignored and the previous watermark is kept. If ImageIO
     * cannot decode the file it returns null, the scaled copy is dropped and the previous source
     * is kept. A null argument clears both.
     */
    void setWatermarkFile(File watermarkFile) throws IOException {
        if (watermarkFile != null) {
            if (watermarkFile.isFile()) {
                BufferedImage imageToProcess = ImageIO.read(watermarkFile);
                // The scaled copy is rebuilt from the source on the next paint.
                watermark = null;
                if (imageToProcess != null) {
                    // przekształcenie obiektu Image w BufferedImage
                    watermarkSource = ImageUtil.convertToBufferedImage(imageToProcess);
                }
            }
        } else {
            watermarkSource = null;
            watermark = null;
            this.validate();
        }
    }

    /**
     * Holds the copy scaled at the last paint; it is null until a paint with a watermark has run.
     */
    public Image getWaterMarkImage(){
        return this.watermark;
    }
}
