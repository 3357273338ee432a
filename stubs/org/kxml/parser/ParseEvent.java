/*
 * Stand-in for kXML 1's org.kxml.parser.ParseEvent, which no registry serves:
 * one event read by XmlParser, with kXML 1's type codes.
 */
package org.kxml.parser;

public class ParseEvent {

    private final int type;
    private final String name;
    private final String text;

    public ParseEvent(int type, String name, String text) {
        this.type = type;
        this.name = name;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
