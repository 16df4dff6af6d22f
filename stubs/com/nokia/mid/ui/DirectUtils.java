/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics fills
 * polygons through an ARGB image, so the alpha byte of the colour is blended over what is drawn.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only getDirectGraphics is provided here. Nokia's DirectUtils also has createImage methods, and
 * its DirectGraphics also draws images, pixels and triangles, where the object returned below can
 * only fill polygons.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int minX = Integer.MAX_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int maxY = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    minX = Math.min(minX, xPoints[xOffset + i]);
                    maxX = Math.max(maxX, xPoints[xOffset + i]);
                    minY = Math.min(minY, yPoints[yOffset + i]);
                    maxY = Math.max(maxY, yPoints[yOffset + i]);
                }
                int w = maxX - minX;
                int h = maxY - minY;
                if (w <= 0 || h <= 0) {
                    return;
                }
                int[] rgb = new int[w * h];
                // Even-odd test of each pixel centre, in doubled coordinates to stay in integers.
                for (int row = 0; row < h; row++) {
                    int cy = 2 * (minY + row) + 1;
                    for (int col = 0; col < w; col++) {
                        int cx = 2 * (minX + col) + 1;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            int xi = 2 * xPoints[xOffset + i];
                            int yi = 2 * yPoints[yOffset + i];
                            int xj = 2 * xPoints[xOffset + j];
                            int yj = 2 * yPoints[yOffset + j];
                            if ((yi > cy) != (yj > cy) && cx < xi + (long) (xj - xi) * (cy - yi) / (yj - yi)) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            rgb[row * w + col] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
