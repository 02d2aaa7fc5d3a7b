// Replacement for the unavailable library class at.letto.math.CalcMaxima: written from its callers.
package at.letto.math;

import at.letto.globalinterfaces.LettoQuestion;
import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Rechnet ein Maxima-Skript mit dem Programm maxima (Debian-Paket maxima). Das Skript besteht aus
 * Anweisungen, die mit $ (ohne Ausgabe) oder ; (mit Ausgabe) getrennt sind; die letzte Anweisung
 * darf ohne Abschluss sein und wird ausgegeben. Die Ausgabe ist einzeilig (display2d:false).
 * Vor dem Skript werden die Definitionen aus moodle.mac geladen.
 */
public class CalcMaxima {

    /** Zeit in Sekunden, nach der die Rechnung abgebrochen wird */
    public static final int TIMEOUT = 30;

    /**
     * Vorspann für jedes Skript. standard_form(e,n) bringt eine gebrochen rationale Funktion in s in
     * die Form Zähler/Nenner mit ausmultiplizierten Polynomen, deren Nenner beim niedrigsten
     * Koeffizienten 1 hat, und rundet die Zahlen auf n gültige Stellen: 2*s/(4*s^2+2*s+1).
     */
    private static final String VORSPANN = "display2d:false$ linel:100000$ ratprint:false$\n"
        + "standard_form(e,n):=block([r:ratsimp(e),v,z,d,c,rnd],\n"
        + " v:listofvars(r), v:if member('s,v) or v=[] then 's else first(v),\n"
        + " z:expand(num(r)), d:expand(denom(r)),\n"
        + " c:coeff(d,v,lopow(d,v)), if c#0 then (z:expand(z/c), d:expand(d/c)),\n"
        + " rnd:lambda([x],block([f:float(x),k], if not numberp(f) or f=0.0 then x"
        + " else (k:floor(log(abs(f))/log(10.0))-n+1, round(f/10.0^k)*10.0^k))),\n"
        + " z:sum(rnd(coeff(z,v,i))*v^i,i,lopow(z,v),hipow(z,v)),\n"
        + " d:sum(rnd(coeff(d,v,i))*v^i,i,lopow(d,v),hipow(d,v)),\n"
        + " z/d)$\n";

    /** Programm (Einstellung maximaPath) und Datei mit den Definitionen, die ConfigApplication.initMaxima schreibt */
    private static String program = "maxima";
    private static File definitions;

    public static void setMaxima(String maximaPath, File moodleMac) {
        program = maximaPath;
        definitions = moodleMac;
    }

    /** Definitionen aus der Datei; solange keine geschrieben ist, aus der Ressource moodle.mac (Vorgabe der Einstellung) */
    private static String moodleMac() {
        try (java.io.InputStream in = definitions != null ? new java.io.FileInputStream(definitions)
                : CalcMaxima.class.getClassLoader().getResourceAsStream("moodle.mac")) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\n";
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** Ergebnis einer Rechnung */
    public static class Result {
        private final String out;
        Result(String out) { this.out = out; }
        /** Ausgabe von Maxima ohne Leerzeilen am Anfang und Ende */
        public String getOut() { return out; }
        @Override public String toString() { return out; }
    }

    private Process process;

    /**
     * @param parser   Syntax der Ausgabe; die Aufrufer verwenden MAXIMA (einzeilige Maxima-Syntax)
     * @param tex      Ausgabe als LaTeX; die Aufrufer verwenden false
     * @param question Frage, für die gerechnet wird
     */
    public CalcMaxima(PARSER parser, boolean tex, LettoQuestion question) { }

    /** Rechnet das Skript und liefert die Ausgabe der Anweisungen, die mit ; enden, und der letzten */
    public Result execute(String skript) throws MaximaTimeoutException {
        String s = skript.trim();
        if (!s.endsWith(";") && !s.endsWith("$")) s += ";";
        File in = null, out = null;
        try {
            in = File.createTempFile("maxima", ".mac");
            out = File.createTempFile("maxima", ".out");
            Files.write(in.toPath(), (VORSPANN + moodleMac() + s + "\n").getBytes(StandardCharsets.UTF_8));
            process = new ProcessBuilder(program, "--very-quiet").redirectErrorStream(true)
                    .redirectInput(in).redirectOutput(out).start();
            if (!process.waitFor(TIMEOUT, TimeUnit.SECONDS)) {
                close();
                throw new MaximaTimeoutException(TIMEOUT);
            }
            return new Result(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Maxima kann nicht gestartet werden: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new MaximaTimeoutException(0);
        } finally {
            process = null;
            if (in != null) in.delete();
            if (out != null) out.delete();
        }
    }

    /** beendet eine noch laufende Rechnung */
    public void close() {
        Process p = process;
        if (p != null) {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        }
    }
}
