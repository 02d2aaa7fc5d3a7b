// Replacement for the unavailable library interface at.letto.globalinterfaces.LettoSubQuestion: written from its callers.
package at.letto.globalinterfaces;

/** Eine Teilfrage; die Bibliothek braucht von ihr keine Methoden. */
public interface LettoSubQuestion {
}
