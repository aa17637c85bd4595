package pl.fenteto.procertum.pdf.gui;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Operacje na obrazach: konwersja do BufferedImage i skalowanie.
 */
public final class ImageUtil {

    /**
     * Przekształca obiekt Image w BufferedImage.
     * @param image obraz źródłowy
     * @return nowy obraz z narysowanym obrazem źródłowym
     */
    public static BufferedImage convertToBufferedImage(Image image) {
        return draw(image, image.getWidth(null), image.getHeight(null));
    }

    /**
     * Skaluje obraz do podanego rozmiaru.
     * @param image obraz źródłowy
     * @param size docelowy rozmiar
     * @param keepAspectRatio true - zachowuje proporcje i mieści obraz w rozmiarze (jeden wymiar może być mniejszy)
     * @return przeskalowany obraz
     */
    public static BufferedImage scaleImage(BufferedImage image, Dimension size, boolean keepAspectRatio) {
        double scaleX = size.getWidth() / image.getWidth();
        double scaleY = size.getHeight() / image.getHeight();
        if (keepAspectRatio) {
            scaleX = Math.min(scaleX, scaleY);
            scaleY = scaleX;
        }
        // co najmniej 1 px, bo BufferedImage nie przyjmuje zerowego rozmiaru
        return draw(image, Math.max(1, (int) Math.round(image.getWidth() * scaleX)), Math.max(1, (int) Math.round(image.getHeight() * scaleY)));
    }

    private static BufferedImage draw(Image image, int width, int height) {
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = result.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.drawImage(image, 0, 0, width, height, null);
        g2d.dispose();
        return result;
    }
}
