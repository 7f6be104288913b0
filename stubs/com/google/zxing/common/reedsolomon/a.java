// Stand-in for ZXing 1.6's obfuscated Galois field; hands on to the served GenericGF fields.
package com.google.zxing.common.reedsolomon;

public final class a {

    public static final a a = new a(GenericGF.QR_CODE_FIELD_256);
    public static final a b = new a(GenericGF.DATA_MATRIX_FIELD_256);

    final GenericGF field;

    private a(GenericGF field) {
        this.field = field;
    }
}
