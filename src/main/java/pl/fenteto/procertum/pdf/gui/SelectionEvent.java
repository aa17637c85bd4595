package pl.fenteto.procertum.pdf.gui;

import java.awt.Rectangle;
import java.util.EventObject;

/**
 * Zdarzenie zaznaczenia obszaru na panelu strony PDF.
 */
public class SelectionEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Zaznaczony obszar (współrzędne panelu).
     */
    private Rectangle selectedArea;

    /**
     * @param source panel, na którym zaznaczono obszar
     */
    public SelectionEvent(ImagePanel source) {
        super(source);
    }

    public void setSelectedArea(Rectangle selectedArea) {
        this.selectedArea = selectedArea;
    }

    public Rectangle getSelectedArea() {
        return selectedArea;
    }
}
