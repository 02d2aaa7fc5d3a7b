// Replacement for the unavailable library class at.letto.tools.Datum: written from its callers.
package at.letto.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Datumsdarstellung */
public class Datum {

    /** Datum in deutscher Schreibweise, z.B. 01.09.2016 */
    public static String toString(Date d) {
        return new SimpleDateFormat("dd.MM.yyyy").format(d);
    }
}
