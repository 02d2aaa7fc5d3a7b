// Replacement for the unavailable library class at.letto.math.calculate.CalcNumber: written from its callers.
package at.letto.math.calculate;

/** Zahlenwert ohne Einheit: {@link CalcLong}, {@link CalcRational}, {@link CalcDouble}, {@link CalcComplex}. */
public abstract class CalcNumber extends CalcNumerical {
}
