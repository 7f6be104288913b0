// Stand-in for ZXing 1.6's obfuscated Reed-Solomon decoder; hands on to the served ReedSolomonDecoder.
package com.google.zxing.common.reedsolomon;

public final class c {

    private final ReedSolomonDecoder decoder;

    public c(a field) {
        decoder = new ReedSolomonDecoder(field.field);
    }

    public void a(int[] received, int twoS) throws ReedSolomonException {
        decoder.decode(received, twoS);
    }
}
