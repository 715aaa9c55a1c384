package com.lormelin.client;

import java.nio.charset.Charset;

final class AndroidCharsets {
    static final Charset UTF_8 = Charset.forName("UTF-8");

    private AndroidCharsets() {
    }
}
