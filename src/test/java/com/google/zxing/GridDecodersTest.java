/*
 * Encodes TEXT with ZXing's Data Matrix and QR writers, copies each BitMatrix into a boolean grid
 * indexed [row][column], and checks that the app's decoders give back TEXT. It then checks that
 * they throw ChecksumException once damage has inverted a square of that same grid in place.
 */
package com.google.zxing;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The app's Data Matrix (b.a.Decoder) and QR (f.a.Decoder) decoders on grids made by ZXing's writers. */
public class GridDecodersTest {

    private static final String TEXT = "https://www.exam-app.example/act?code=abcd1234&date=1700000000000";

    /**
     * BitMatrix.get takes (x, y), column first, while the grid is indexed [y][x], row first.
     */
    private static boolean[][] grid(BitMatrix m) {
        boolean[][] g = new boolean[m.getHeight()][m.getWidth()];
        for (int y = 0; y < g.length; y++) {
            for (int x = 0; x < g.length; x++) {
                g[y][x] = m.get(x, y);
            }
        }
        return g;
    }

    /** Inverts the modules of the square [from, to) x [from, to). */
    private static boolean[][] damage(boolean[][] g, int from, int to) {
        for (int y = from; y < to; y++) {
            for (int x = from; x < to; x++) {
                g[y][x] = !g[y][x];
            }
        }
        return g;
    }

    @Test
    public void dataMatrixGridDecodesAndDamagedOneFailsItsChecksum() throws Exception {
        // Width and height 0 let the writer choose its smallest output, one element per module,
        // and FORCE_SQUARE keeps the symbol square.
        boolean[][] g = grid(new DataMatrixWriter().encode(TEXT, BarcodeFormat.DATA_MATRIX, 0, 0,
                Collections.singletonMap(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE)));
        assertEquals(TEXT, new com.google.zxing.b.a.Decoder().decode(g).getText());
        // Only ChecksumException is caught: a FormatException or any other exception from the
        // damaged decode escapes and fails the test, and fail runs if decode returns.
        try {
            // Keeping index 0 and length-1 leaves the symbol's outer border as it was, while every
            // module inside it flips.
            new com.google.zxing.b.a.Decoder().decode(damage(g, 1, g.length - 1));
            fail("decoded a damaged grid");
        } catch (ChecksumException expected) {
        }
    }

    @Test
    public void qrGridDecodesAndDamagedOneFailsItsChecksum() throws Exception {
        // MARGIN 0 drops the quiet zone, so grid cell (0,0) is the symbol's top-left module.
        boolean[][] g = grid(new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, 0, 0,
                Collections.singletonMap(EncodeHintType.MARGIN, 0)));
        assertEquals(TEXT, new com.google.zxing.f.a.Decoder().decode(g).getText());
        try {
            // Starting at 9 spares rows and columns 0 to 8, which hold the top-left finder pattern
            // and the format information, so the decoder still reads the format and fails later,
            // on the codewords.
            new com.google.zxing.f.a.Decoder().decode(damage(g, 9, g.length));
            fail("decoded a damaged grid");
        } catch (ChecksumException expected) {
        }
    }
}
