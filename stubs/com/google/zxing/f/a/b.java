// Stand-in for ZXing 1.6's obfuscated QR data block; hands on to the served DataBlock.
package com.google.zxing.f.a;

import com.google.zxing.qrcode.decoder.ParserBridge;

final class b {

    private final Object block;

    private b(Object block) {
        this.block = block;
    }

    static b[] a(byte[] rawCodewords, i version, f ecLevel) {
        Object[] blocks = ParserBridge.getDataBlocks(rawCodewords, version.version, ecLevel.level);
        b[] result = new b[blocks.length];
        for (int k = 0; k < blocks.length; k++) {
            result[k] = new b(blocks[k]);
        }
        return result;
    }

    int a() {
        return ParserBridge.getNumDataCodewords(block);
    }

    byte[] b() {
        return ParserBridge.getCodewords(block);
    }
}
