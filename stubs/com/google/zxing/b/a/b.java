// Stand-in for ZXing 1.6's obfuscated Data Matrix data block; hands on to the served DataBlock.
package com.google.zxing.b.a;

import com.google.zxing.datamatrix.decoder.ParserBridge;

final class b {

    private final Object block;

    private b(Object block) {
        this.block = block;
    }

    static b[] a(byte[] rawCodewords, e version) {
        Object[] blocks = ParserBridge.getDataBlocks(rawCodewords, version.version);
        b[] result = new b[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            result[i] = new b(blocks[i]);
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
