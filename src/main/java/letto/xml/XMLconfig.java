package letto.xml;

/**
 * Einstellungen für den XML-Export und -Import von Aktivitäten und Tests; wird von toXML und den
 * XML-Konstruktoren an die Kindelemente weitergereicht.
 */
public class XMLconfig {
}
