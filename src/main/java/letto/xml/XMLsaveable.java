package letto.xml;

import java.util.Vector;

/**
 * Objekte, die sich als XML-Zeilen ausgeben können.
 */
public interface XMLsaveable {

    /** Hängt die Zeilen des Elements (eingerückt um tabs Tabulatoren, mit Zeilenende) an xml an */
    void toXML(Vector<String> xml, int tabs, XMLconfig conf);
}
