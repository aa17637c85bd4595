package pl.fenteto.procertum.pdf.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;

/**
 * Logika wyświetlania strony PDF oraz obsługa zdarzeń na elementach okna.
 */
public class PdfView extends JPanel {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("pl/fenteto/procertum/pdf/gui/Bundle");
	private static final String SAMPLE_SIGNER = "cn=Jan Kowalski l=Szczecin email=jan.kowalski@example.org c=PL Date:testData";
	// WYMAGANIA
	private static final int PREVIEW_WIDTH	= 800;
	private static final int PREVIEW_HEIGHT	= 600;

	/**
	 * całe JPanel, który JEST widokiem: PdfView
	 */
	private JPanel viewPanel;

	/**
	 * renderer strony PDF
	 */
	private PDFRenderer renderer;

	/**
	 * JPanel zawierający obraz bieżącej strony.
	 */
	private JPanel pageContainer;

	/**
	 * Liczba stron dokumentu.
	 */
	private int pageCount;

	/**
	 * Bieżący numer strony.
	 */
	private int currentPage = 0;

	/**
	 * Wcześniej zaznaczony obszar
	 */
	private Rectangle savedSelection;

	/**
	 * Numer strony wcześniej zaznaczonego obszaru
	 */
	private Integer savedPageNo;

	/**
	 * Bieżący numer strony.
	 */
	private JTextField pageLabel;

	/**
	 * Przycisk przewijający do końca dokumentu.
	 */
	private JButton lastButton;

	/**
	 * Przycisk przewijający do kolejnej strony dokumentu.
	 */
	private JButton nextButton;

	/**
	 * Przycisk przewijający do poprzedniej strony dokumentu.
	 */
	private JButton previousButton;

	/**
	 * Przycisk przewijający na początek dokumentu.
	 */
	private JButton firstButton;

	/**
	 * Panel z obrazem bieżącej strony.
	 */
	private ImagePanel imagePanel;

	/**
	 * Wczytany dokument (w celu operacji na stronach PDF).
	 */
	private PDDocument document = null;


	/**
	 * Wybrany przez uzytkownika obszar.
	 */
	private BufferedImage selectedImage;

	/**
	 * Teksty podpisu i znak wodny podane przez wywołującego, przekazywane każdemu nowemu panelowi strony.
	 */
	private String signerCommonName;
	private String signatureReason;
	private String signerLocation;
	private File watermarkFile;

	public static void main(String[] args) {

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					JFrame frame = new JFrame();
					frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					PdfView view = new PdfView(new File(args[0]));

					view.setSignerCommonName(SAMPLE_SIGNER);
					frame.add(view);
					frame.pack();
					frame.repaint();
					frame.setVisible(true);
					frame.show();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The argument is a mode, not a page: 0 means first page, 1 means last page, anything else
	 * means a middle page.
	 */
	private void updateNavigationButtons(int mode) {
		switch (mode) {
			case 0:
				this.firstButton.setEnabled(false);		// PRZYCISKI ZABLOKOWANE - pierwsza strona
				this.previousButton.setEnabled(false);
				this.nextButton.setEnabled(true);
				this.lastButton.setEnabled(true);
				break;

			case 1:
				this.firstButton.setEnabled(true);		// PRZYCISKI ZABLOKOWANE - ostatnia strona
				this.previousButton.setEnabled(true);
				this.nextButton.setEnabled(false);
				this.lastButton.setEnabled(false);
				break;


			default:
				this.firstButton.setEnabled(true);		// PRZYCISKI NIEZABLOKOWANE
				this.previousButton.setEnabled(true);
				this.nextButton.setEnabled(true);
				this.lastButton.setEnabled(true);
				break;
		}
	}

	/**
	 * Ładowanie obiektów pdfView .
	 * @param file Wybrany pdf.
	 */
	public PdfView(File file) throws IOException, OutOfMemoryError {
		loadDocument(file);
	}

	/**
	 * Renderowanie danej strony pdf.
	 *
	 * @param pageNum nowa strona
	 * @param pageNumBefore poprzednio wybrana strona
	 */
	private void showPage(final int pageNum, int pageNumBefore) {

		BufferedImage image = null;
		
		try {
			// Subsampling trades detail for speed in the preview image.
			renderer.setSubsamplingAllowed(true);		// Zmniejszenie obrazu w celu szybszego wyświetlania.
			image = renderer.renderImage(pageNum, 1.0f, ImageType.ARGB, RenderDestination.EXPORT);		// kolor wyświetlania: ARGB
		} catch (IOException e) {
			// Strony nie da się wyrenderować: widok zostaje na bieżącej stronie.
			e.printStackTrace();
			return;
		}

		// Before the panel is replaced, its selection is saved with the number of the page it was
		// made on, so the constructor can restore it when that page is shown again.
		if (this.imagePanel != null && this.imagePanel.getSelection() != null) {
			this.savedSelection = this.imagePanel.getSelection();
			// pageNumBefore must be the page whose panel is being replaced.
			this.savedPageNo    = pageNumBefore;
		}


		/* Otrzymano nową stronę. Ma to być wyświetlane w pageConteiner.*/
		pageContainer.removeAll();
		// A fresh panel is built on every page change. Signer name, reason, location and watermark
		// kept by the setters below are handed to each new panel.
		this.imagePanel = new ImagePanel(image, image.getWidth(), image.getHeight(), document.getPage(pageNum), pageNum, this.savedSelection, this.savedPageNo);
		imagePanel.setSignerCommonName(this.signerCommonName);
		imagePanel.setSignatureReason(this.signatureReason);
		imagePanel.setSignerLocation(this.signerLocation);
		this.setWatermark(this.watermarkFile);
		// Zaznaczony obszar: wycinek wyświetlanego obrazu strony (przycięty do obrazu).
		final BufferedImage pageImage = image;
		imagePanel.addPropertyChangeListener("selectedArea", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				Rectangle area = ((SelectionEvent) evt.getNewValue()).getSelectedArea().intersection(new Rectangle(pageImage.getWidth(), pageImage.getHeight()));
				PdfView.this.selectedImage = area.isEmpty() ? null : pageImage.getSubimage(area.x, area.y, area.width, area.height);
				PdfView.this.processSelectImageEvent();
			}
		});
		imagePanel.setName("pdfViewImagePanel");				// nazwa komponentu (identyfikator na testach)
		imagePanel.setBorder(new EmptyBorder(0, 0, 0, 0));		// podstawowe obramoiwanie kontrolki
		imagePanel.setLayout(new CardLayout(0, 0));				// z CardLayout można wybrać, który element (komponent) z listy będzie wyświetlany
		imagePanel.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));	// rozmiary obrazu

		// The scroll pane lets pages larger than the 700x500 container be scrolled.
		JScrollPane scrollPane = new JScrollPane(imagePanel);
		pageContainer.add(scrollPane, BorderLayout.CENTER);

		this.currentPage = pageNum;


		String text = String.format("Page: %d / %d", pageNum+1, this.pageCount);
		this.pageLabel.setText(text);



		// Page 0 takes precedence over the last-page case, so a one-page document enables next and
		// last. The next handler's bound check and last's target of page 0 keep the view on page
		// 0.
		if (pageNum == 0) {
			this.updateNavigationButtons(0);
		} else if (pageNum == (this.pageCount - 1)) {
			this.updateNavigationButtons(1);
		} else {

			this.updateNavigationButtons(-1);
		}

		pageContainer.revalidate();
		this.viewPanel.repaint();

		System.out.println(this.imagePanel.getPreferredSize().width + " : " + this.imagePanel.getPreferredSize().height);
	}

	/* LOGIKA WCZYTYWANIA PDF Z PLIKU */
	/* file: plik do wczytania */
	private void loadDocument(File file) throws IOException, OutOfMemoryError {

		try {
			// On load failure the exception reaches the caller, so no half-built view is returned.
			this.document = PDDocument.load(file);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		float width = document.getPage(0).getMediaBox().getWidth();
		float height = document.getPage(0).getMediaBox().getHeight();
		System.out.println(width + ", " + height);
		this.pageCount = this.document.getNumberOfPages();	// pobiera liczbę stron

		this.renderer = new PDFRenderer(this.document);
		this.viewPanel = new JPanel();
		this.viewPanel.setPreferredSize(new Dimension(PdfView.PREVIEW_WIDTH, PdfView.PREVIEW_HEIGHT));      // DODAJE WYMAGANIA

		// Prawa strona nawigacji.
		JPanel navigationPanel = new JPanel();
		navigationPanel.setLayout(new BorderLayout(0, 0));
		navigationPanel.add(Box.createVerticalStrut(10), BorderLayout.NORTH);

		Box navigationBox = Box.createHorizontalBox();
		navigationPanel.add(navigationBox);

		navigationBox.add(Box.createHorizontalStrut(10));


		this.pageLabel = new JTextField();
		navigationBox.add(this.pageLabel);


		pageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		pageLabel.setEditable(false);
		pageLabel.setPreferredSize(new Dimension(50, pageLabel.getPreferredSize().height));    // Szerokosc kontroli
		pageLabel.setColumns(10);

		navigationBox.add(Box.createHorizontalStrut(10));
		firstButton = new JButton();

		firstButton.setIcon(new ImageIcon(this.getClass().getResource("/org/jpedal/examples/viewer/res/fback.gif")));
		firstButton.setToolTipText(BUNDLE.getString("SignatureAreaSelector.action.firstPage"));

		// obsługa zdarzeń (nazwa; napis(Key+ID); polecenie(nazwa z numerem komendy))
		firstButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { PdfView.this.showPage(0, PdfView.this.currentPage); }		// pierwsza strona: 0+1
		});
		navigationBox.add(firstButton);

		navigationBox.add(Box.createHorizontalStrut(10));

		this.previousButton = new JButton();
		this.previousButton.setIcon(new ImageIcon(this.getClass().getResource("/org/jpedal/examples/viewer/res/back.gif")));
		this.previousButton.setToolTipText(BUNDLE.getString("SignatureAreaSelector.action.previousPage"));

		// obsługa zdarzeń (nazwa; napis(Key+ID); polecenie(nazwa z numerem komendy))
		previousButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Bound checks keep showPage within 0..pageCount-1.
				if (currentPage <= 0) return;
				PdfView.this.showPage(currentPage - 1, PdfView.this.currentPage);
			}
		});
		navigationBox.add(previousButton);

		navigationBox.add(Box.createHorizontalStrut(10));
		this.nextButton = new JButton();

		this.nextButton.setIcon(new ImageIcon(this.getClass().getResource("/org/jpedal/examples/viewer/res/forward.gif")));
		this.nextButton.setToolTipText(BUNDLE.getString("SignatureAreaSelector.action.nextPage"));

		// obsługa zdarzeń (nazwa; napis(Key+ID); polecenie(nazwa z numerem komendy))
		nextButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (currentPage >= PdfView.this.pageCount - 1) return;
				PdfView.this.showPage(PdfView.this.currentPage + 1, PdfView.this.currentPage);
			}
		});
		navigationBox.add(nextButton);

		navigationBox.add(Box.createHorizontalStrut(10));
		this.lastButton = new JButton();

		this.lastButton.setIcon(new ImageIcon(this.getClass().getResource("/org/jpedal/examples/viewer/res/fforward.gif")));
		this.lastButton.setToolTipText(BUNDLE.getString("SignatureAreaSelector.action.lastPage"));

		// obsługa zdarzeń (nazwa; napis(Key+ID); polecenie(nazwa z numerem komendy))
		lastButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { PdfView.this.showPage(PdfView.this.pageCount - 1, PdfView.this.currentPage); }
		});
		navigationBox.add(lastButton);
		navigationBox.add(Box.createHorizontalStrut(10));
		navigationPanel.add(Box.createVerticalStrut(10), BorderLayout.SOUTH);

		// Lewa strona: kontener z obrazem strony.
		Box pageBox = Box.createVerticalBox();
		this.viewPanel.add(pageBox, BorderLayout.WEST);
		pageBox.add(Box.createVerticalStrut(10));

		Box pageRow = Box.createHorizontalBox();
		pageBox.add(pageRow);
		pageRow.add(Box.createHorizontalStrut(10));

		// Pole pageConteiner: obraz strony PDF (najbardziej zewnetrzny)
		pageContainer = new JPanel();
		pageContainer.setBackground(Color.LIGHT_GRAY);
		pageRow.add(pageContainer);
		pageContainer.setPreferredSize(new Dimension(700, 500));															// rozmiar konteneru do rysowania
		pageContainer.setBorder(new EmptyBorder(0, 0, 0, 0));																// obramowanie
		pageContainer.setLayout(new BorderLayout(0, 0));

		pageRow.add(Box.createHorizontalStrut(10));

		// On running out of memory while rendering the first page, the document is closed and the
		// error rethrown. If closing fails, the IOException is printed and the error still rethrown.
		try {
			this.showPage(0, 0);					// Wyświetlenie strony: 1 strona + numer tej strony.
		} catch (OutOfMemoryError e) {
			try {
				this.closePdf();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			throw e;
		}
		// Pierwszej strony nie dało się wyrenderować: dokument jest zamykany, a wywołujący dostaje wyjątek.
		if (this.imagePanel == null) {
			this.closePdf();
			throw new IOException("Nie można wyświetlić pierwszej strony dokumentu");
		}

		// ZBIOROWK PANEL
		this.viewPanel.add(pageContainer, BorderLayout.NORTH);
		this.viewPanel.add(navigationPanel, BorderLayout.SOUTH);
		this.add(viewPanel);
	}

	protected void processSelectImageEvent() {
		BufferedImage image = getSelectedImage();
		if (image != null) {
			ImageUtil.convertToBufferedImage(image);
		}
		this.viewPanel.repaint();
	}

	/**
	 * Zwraca zaznaczony obszar.
	 * @return Obrazek zaznaczonego obszaru
	 */
	public BufferedImage getSelectedImage() {
		return this.selectedImage;
	}


	/**
	 * Getter do pobierania nr bieżącej od 0.
	 * @return numer bieżącej strony
	 */
	public int getSelectedPage() {
		return this.currentPage;
	}

	/**
	 * Getter bieżącego zaznaczenia.
	 * @return zaz.
	 */
	Rectangle getSelectionArea() {
			return this.imagePanel.getSelection();
	}

	/**
	 * Getter do pobierania nr bieżącej od 1.
	 * @return numer bieżącej strony
	 */
	public int getSelectedPageNo() {
		// getSelectedPage counts from 0; this adds 1.
		return this.currentPage + 1;
	}

	/**
	 * Zamknięcie doumentu
	 */
	public void closePdf() throws IOException {
		this.document.close();
	}

	/**
	 * Setter podajęcej przez użytkownika przyczyny podpisywania.
	 * @param signatureReason Powód podpisywania
	 */
	public void setSignatureReason(String signatureReason) {
		this.signatureReason = signatureReason;
		this.imagePanel.setSignatureReason(signatureReason);
	}

	/**
	 * Setter nazwy podpisującego użytkownika.
	 * @param signerCommonName - nazwa podpisującego użytkownika
	 */
	public void setSignerCommonName(String signerCommonName) {
		this.signerCommonName = signerCommonName;
		this.imagePanel.setSignerCommonName(signerCommonName);
	}



	/**
	 * Ustawienie fizycznej lokalizacji podpisującego użytkownika.
	 * @param signerLocation Fizyczna lokalizacja podpisującego użytkownika
	 */
	public void setSignerLocation(String signerLocation) {
		this.signerLocation = signerLocation;
		this.imagePanel.setSignerLocation(signerLocation);
	}

	void setWatermark(File watermarkFile) {
		this.watermarkFile = watermarkFile;
		try {
			this.imagePanel.setWatermarkFile(watermarkFile);
		} catch (IOException e) {
            System.out.println("EXCEPTION: " + e.getMessage());
		}
	}

	/**
	 * The null path does no I/O; the catch only satisfies the declared exception.
	 */
	void removeWatermark() {
		this.watermarkFile = null;
		try {
			this.imagePanel.setWatermarkFile(null);
			this.viewPanel.repaint();
		} catch (IOException e) {}
	}

	/**
	 * Getter bieżącego zaznaczenia.
	 * @return zaz.
	 */
	public Rectangle getSelection() {
		// The selection of the panel shown wins; the saved one answers while that panel has none.
		Rectangle selection = this.imagePanel.getSelection();
		return selection != null ? selection : this.savedSelection;
	}

	/**
	 * Getter do pobierania nr bieżącej od 1.
	 * @return numer bieżącej strony
	 */
	public int getSelectionPageNo() {
		// Gives a 1-based page number that pairs with getSelection; the saved page is used while
		// the panel shown has no selection.
		return this.imagePanel.getSelection() != null || this.savedPageNo == null ? this.getSelectedPageNo() : (this.savedPageNo + 1);
	}
}
