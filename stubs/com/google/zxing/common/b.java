// Stand-in for ZXing 1.6's obfuscated BitMatrix; hands on to the served com.google.zxing.common.BitMatrix.
package com.google.zxing.common;

public final class b {

    private final BitMatrix bits;

    public b(int dimension) {
        bits = new BitMatrix(dimension);
    }

    public void b(int x, int y) {
        bits.set(x, y);
    }

    public BitMatrix a() {
        return bits;
    }
}
