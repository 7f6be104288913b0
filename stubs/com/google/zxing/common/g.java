// Stand-in for ZXing 1.6's obfuscated DecoderResult; wraps the served com.google.zxing.common.DecoderResult.
package com.google.zxing.common;

public final class g {

    private final DecoderResult result;

    public g(DecoderResult result) {
        this.result = result;
    }

    // the decoded text
    public String a() {
        return result.getText();
    }
}
