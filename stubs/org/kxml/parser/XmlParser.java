/*
 * Stand-in for kXML 1's org.kxml.parser.XmlParser, which no registry serves.
 * kxml2's KXmlParser (net.sf.kxml:kxml2) does the parsing; read() reports its
 * events with kXML 1's type codes.
 */
package org.kxml.parser;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {

    public static final int END_DOCUMENT = 8;
    public static final int END_TAG = 16;
    public static final int START_TAG = 64;
    public static final int TEXT = 128;
    public static final int WHITESPACE = 256;

    private final KXmlParser parser = new KXmlParser();

    public XmlParser(Reader reader) throws IOException {
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
    }

    public ParseEvent read() throws IOException {
        try {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    return new ParseEvent(START_TAG, parser.getName(), null);
                case XmlPullParser.END_TAG:
                    return new ParseEvent(END_TAG, parser.getName(), null);
                case XmlPullParser.TEXT:
                    return new ParseEvent(parser.isWhitespace() ? WHITESPACE : TEXT, null, parser.getText());
                default:
                    return new ParseEvent(END_DOCUMENT, null, null);
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
    }
}
