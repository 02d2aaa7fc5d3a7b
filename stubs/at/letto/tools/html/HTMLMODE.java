// Replacement for the unavailable library enum at.letto.tools.html.HTMLMODE: written from its callers.
package at.letto.tools.html;

/** Ausgabeart beim Erzeugen von HTML */
public enum HTMLMODE {
    /** Darstellung in der Web-Oberflaeche */
    GUI
}
