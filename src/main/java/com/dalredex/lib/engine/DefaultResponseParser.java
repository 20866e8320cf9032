package com.dalredex.lib.engine;

import java.io.InputStream;

/**
 * For calls without a result: reads the body and ignores it.
 */
public class DefaultResponseParser implements ResponseParser<Void> {

    @Override
    public Void parse(InputStream in) {
        ParseUtil.readText(in);
        return null;
    }
}
