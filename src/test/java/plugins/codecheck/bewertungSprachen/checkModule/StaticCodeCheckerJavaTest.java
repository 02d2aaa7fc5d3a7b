/*
 * Tests the style check of Java source given as a string: scores for documentation and naming, the
 * program name, and the import check. conf allows only java.util imports and gives 10 points for
 * documentation and 4 for naming. GUT is fully documented and named by convention. SCHLECHT is the
 * same class without Javadoc and with wrong letter case.
 */
package plugins.codecheck.bewertungSprachen.checkModule;

import org.junit.jupiter.api.Test;
import plugins.codecheck.bewertungSprachen.Bewertung;
import plugins.codecheck.konfiguration.BewertungConfiguration;
import plugins.codecheck.konfiguration.ModulConfiguration;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class StaticCodeCheckerJavaTest {

    static final String GUT = "package demo.tools;\nimport java.util.List;\n"
            + "/** Adds numbers. */\npublic class Rechner {\n"
            + "    /** Largest value. */\n    public static final int MAX = 10;\n"
            + "    /** Current sum. */\n    private int summe;\n"
            + "    /**\n     * Adds a value.\n     * @param wert value to add\n     * @return the new sum\n     */\n"
            + "    public int addiere(int wert) { int neu = summe + wert; summe = neu; return summe; }\n}\n";

    /**
     * Six naming faults: the package part Tools, class rechner, constant max, field Summe, method
     * Addiere and local Neu.
     */
    static final String SCHLECHT = "package demo.Tools;\nimport java.util.List;\n"
            + "public class rechner {\n    public static final int max = 10;\n    private int Summe;\n"
            + "    public int Addiere(int wert) { int Neu = Summe + wert; return Neu; }\n}\n";

    static BewertungConfiguration conf() {
        BewertungConfiguration c = new BewertungConfiguration();
        // Only java.util is allowed, so java.io is refused in the import test.
        c.setImports(List.of("import java.util.*;"));
        set(c.getDokumentationConfig(), 10, 4, 6, 2);
        set(c.getNameConvConfiguration(), 4, 2, 4, 1);
        return c;
    }

    /**
     * Sets the module's full points, partial points, fault limit and deduction, in this order.
     */
    static void set(ModulConfiguration m, int punkte, int teilpunkte, int maxFehler, double abzug) {
        m.setPunkte(punkte); m.setTeilpunkte(teilpunkte); m.setMaxFehler(maxFehler); m.setAbzug(abzug);
    }

    @Test
    void dokumentierterGutBenannterCodeBekommtAllePunkteSchlechterNicht() {
        Bewertung gut = new StaticCodeCheckerJava(GUT, conf()).checkStyle();
        // The maximum is 10 for documentation plus 4 for naming, 14 in all.
        assertEquals(14.0, gut.getGesamtpunkte());
        assertEquals(14.0, gut.getErgebnis());
        assertEquals(List.of("OK"), gut.getBegruendung());

        // 5 Doku-Fehler (Klasse, 2 Felder, Methode ohne Beschreibung und Parameter): 0 von 10;
        // 6 Namensfehler > maxFehler 4: Abzug 1
        Bewertung schlecht = new StaticCodeCheckerJava(SCHLECHT, conf()).checkStyle();
        assertEquals(14.0, schlecht.getGesamtpunkte());
        assertEquals(-1.0, schlecht.getErgebnis());
        assertEquals(0.0, schlecht.getSubbewertungen().get(0).getErgebnis());
        // The five documentation faults make up the top-level reasons; the six naming faults are
        // in the second sub-result.
        assertEquals(5, schlecht.getBegruendung().size());
        assertEquals(6, schlecht.getSubbewertungen().get(1).getBegruendung().size());
    }

    @Test
    void programmnameIstDerErsteTypOderLeer() {
        assertEquals("Rechner", new StaticCodeCheckerJava(GUT, conf()).getProgramName());
        // Source with no type declaration gives an empty name.
        assertEquals("", new StaticCodeCheckerJava("package demo.tools;\n// noch leer\n", conf()).getProgramName());
    }

    @Test
    void importAusserhalbDerErlaubtenWirdAbgelehnt() {
        assertTrue(new StaticCodeCheckerJava(GUT, conf()).checkImports());
        // java.io.File is not covered by the allowed java.util.* import.
        String mitIo = GUT.replace("import java.util.List;", "import java.util.List;\nimport java.io.File;");
        assertFalse(new StaticCodeCheckerJava(mitIo, conf()).checkImports());
    }
}
