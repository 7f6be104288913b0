// Stand-in for ZXing 1.6's Data Matrix DataBlock; hands on to the served DataBlock.
package com.google.zxing.b.a;

import com.google.zxing.datamatrix.decoder.ParserBridge;

final class DataBlock {

    private final Object block;

    private DataBlock(Object block) {
        this.block = block;
    }

    static DataBlock[] getDataBlocks(byte[] rawCodewords, Version version) {
        Object[] blocks = ParserBridge.getDataBlocks(rawCodewords, version.version);
        DataBlock[] result = new DataBlock[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            result[i] = new DataBlock(blocks[i]);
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
