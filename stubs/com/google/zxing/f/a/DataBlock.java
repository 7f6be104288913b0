// Stand-in for ZXing 1.6's QR DataBlock; hands on to the served DataBlock.
package com.google.zxing.f.a;

import com.google.zxing.qrcode.decoder.ParserBridge;

final class DataBlock {

    private final Object block;

    private DataBlock(Object block) {
        this.block = block;
    }

    static DataBlock[] getDataBlocks(byte[] rawCodewords, Version version, ErrorCorrectionLevel ecLevel) {
        Object[] blocks = ParserBridge.getDataBlocks(rawCodewords, version.version, ecLevel.level);
        DataBlock[] result = new DataBlock[blocks.length];
        for (int k = 0; k < blocks.length; k++) {
            result[k] = new DataBlock(blocks[k]);
        }
        return result;
    }

    int getNumDataCodewords() {
        return ParserBridge.getNumDataCodewords(block);
    }

    byte[] getCodewords() {
        return ParserBridge.getCodewords(block);
    }
}
