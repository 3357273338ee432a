/*
 * Stand-in for NanoXML for J2ME's nanoxml.kXMLElement, which no registry serves.
 * NanoXML Lite's nanoxml.XMLElement (be.cyberelf.nanoxml:lite) does the work:
 * setTagName, setContent, addChild and toString() writing the element as XML.
 */
package nanoxml;

public class kXMLElement extends XMLElement {
}
