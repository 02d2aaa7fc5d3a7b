// Replacement for the unavailable library class at.letto.tools.RegExp: written from its callers.
package at.letto.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Hilfen fuer regulaere Ausdruecke */
public class RegExp {

    /** Alle Treffer des Ausdrucks im Text, in der Reihenfolge ihres Auftretens */
    public static List<MatchResult> findMatches(String regex, String text) {
        List<MatchResult> ret = new ArrayList<>();
        if (text == null) return ret;
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) ret.add(m.toMatchResult());
        return ret;
    }
}
