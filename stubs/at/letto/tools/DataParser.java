// Replacement for the unavailable library class at.letto.tools.DataParser: written from its callers.
package at.letto.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Parsen von Texten aus Importdateien */
public class DataParser {

    /** Datum im Format yyyy-MM-dd, null wenn nicht lesbar */
    public static Date parseDate(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            f.setLenient(false);
            return f.parse(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** Ganze Zahl, 0 wenn leer oder nicht lesbar */
    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
