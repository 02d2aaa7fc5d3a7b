// Replacement for the unavailable library enum at.letto.math.PARSER: written from its callers.
package at.letto.math;

/** Syntax, in der ein Rechenausdruck geschrieben ist bzw. ausgegeben wird. */
public enum PARSER {
    /** Syntax des Computeralgebrasystems Maxima */
    MAXIMA
}
