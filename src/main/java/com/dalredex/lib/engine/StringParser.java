package com.dalredex.lib.engine;

import java.io.InputStream;

/**
 * Reads the body as plain text, without the surrounding JSON quotes if it has them.
 */
public class StringParser implements ResponseParser<String> {

    @Override
    public String parse(InputStream in) {
        String text = ParseUtil.readText(in).trim();
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        return text;
    }
}
