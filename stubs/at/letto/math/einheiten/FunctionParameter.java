// Replacement for the unavailable library class at.letto.math.einheiten.FunctionParameter: written from its callers.
package at.letto.math.einheiten;

import java.io.Serializable;

/** Variable einer Funktionsantwort mit ihrer Einheit, z.B. t in s. */
public class FunctionParameter implements Serializable {

    private final String name;
    private final String einheit;

    public FunctionParameter(String name, String einheit) {
        this.name = name.trim();
        this.einheit = einheit == null ? "" : einheit.trim();
    }

    public String getName() { return name; }
    public String getEinheit() { return einheit; }

    @Override public String toString() { return name + ":" + einheit; }
}
