// Replacement for the unavailable library class at.letto.math.complex.Transfer: written from its callers.
package at.letto.math.complex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.Arrays;

/**
 * Übertragungsfunktion G(s) als gebrochen rationale Funktion mit Frequenzgang G(jω), Bodediagramm
 * und Ortskurve. Ablauf: calcFrequ() legt die Frequenzachse fest, calcBode() rechnet Betrag und
 * Phase, paintBode/paintOrtskurve zeichnen.
 */
public class Transfer implements java.io.Serializable {

    /** Punkte pro Dekade */
    private static final int PPD = 50;

    private final BruchRat G;
    /** Kreisfrequenzen ω in 1/s, logarithmisch verteilt */
    private double[] omega;
    /** G(jω) */
    private Complex[] werte;
    /** Betrag in dB und Phase in Grad (stetig fortgesetzt) */
    private double[] betrag, phase;

    public Transfer(BruchRat G) { this.G = G.kuerzen(); }

    /**
     * Liest eine gebrochen rationale Funktion in der Variablen var aus einem Maxima-Ergebnis wie
     * (2.0*s)/(4.0*s^2+2.0*s+1.0). Liefert null, wenn der Text keine solche Funktion ist
     * (z.B. leer nach einem Maxima-Timeout oder eine Fehlermeldung).
     */
    public static Transfer parseString(String var, String text) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            Parser p = new Parser(var, text.replaceAll("\\s+", ""));
            BruchRat b = p.summe();
            return p.pos == p.t.length() ? new Transfer(b) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static final java.util.regex.Pattern ZAHL = java.util.regex.Pattern.compile("\\d+\\.?\\d*([eEbB][-+]?\\d+)?|\\.\\d+([eEbB][-+]?\\d+)?");

    /** Rekursiver Abstieg über + - * / ^ ( ), Zahlen und die Variable */
    private static class Parser {
        final String var, t;
        int pos;
        Parser(String var, String t) { this.var = var; this.t = t; }
        boolean is(char c) { if (pos < t.length() && t.charAt(pos) == c) { pos++; return true; } return false; }
        BruchRat summe() {
            boolean neg = is('-');
            if (!neg) is('+');
            BruchRat r = neg ? produkt().mul(new BruchRat(var, -1.0)) : produkt();
            while (true) {
                if (is('+')) r = r.add(produkt());
                else if (is('-')) r = r.sub(produkt());
                else return r;
            }
        }
        BruchRat produkt() {
            BruchRat r = potenz();
            while (true) {
                if (is('*')) r = r.mul(potenz());
                else if (is('/')) r = r.div(potenz());
                else return r;
            }
        }
        BruchRat potenz() {
            BruchRat r = atom();
            if (!is('^')) return r;
            boolean kl = is('('), neg = is('-');
            int k = (int) zahl();
            if (kl && !is(')')) throw new IllegalArgumentException(t);
            return r.pow(neg ? -k : k);
        }
        BruchRat atom() {
            if (is('(')) {
                BruchRat r = summe();
                if (!is(')')) throw new IllegalArgumentException(t);
                return r;
            }
            if (is('-')) return potenz().mul(new BruchRat(var, -1.0));
            if (t.startsWith(var, pos) && (pos + var.length() == t.length() || !Character.isLetterOrDigit(t.charAt(pos + var.length())))) {
                pos += var.length();
                return new BruchRat(new Polynom(var, new double[]{0.0, 1.0}), new Polynom(var, 1.0));
            }
            return new BruchRat(var, zahl());
        }
        double zahl() {
            java.util.regex.Matcher m = ZAHL.matcher(t);
            if (!m.find(pos) || m.start() != pos) throw new IllegalArgumentException(t);
            pos = m.end();
            return Double.parseDouble(m.group().replace('b', 'e').replace('B', 'e'));
        }
    }

    /**
     * Legt die Frequenzachse fest: von 1/100 der kleinsten bis zum 100-fachen der größten Eckfrequenz
     * (Beträge der Nullstellen und Pole), auf ganze Dekaden gerundet; ohne Eckfrequenz 1..10^4 1/s.
     */
    public void calcFrequ() {
        double min = Double.MAX_VALUE, max = 0;
        for (Polynom p : new Polynom[]{G.getZaehler(), G.getNenner()}) {
            try {
                for (Complex r : p.nullstellen()) {
                    double a = r.getAbs();
                    if (a > 1e-12 && a < 1e30) { min = Math.min(min, a); max = Math.max(max, a); }
                }
            } catch (RuntimeException e) { /* ohne Nullstellen */ }
        }
        int d0 = 0, d1 = 4;
        if (max > 0) {
            d0 = (int) Math.floor(Math.log10(min)) - 2;
            d1 = Math.max((int) Math.ceil(Math.log10(max)) + 2, d0 + 2);
            if (d1 - d0 > 14) d1 = d0 + 14;
        }
        omega = new double[(d1 - d0) * PPD + 1];
        for (int i = 0; i < omega.length; i++) omega[i] = Math.pow(10, d0 + (double) i / PPD);
        werte = null;
    }

    /** Rechnet G(jω), den Betrag in dB und die stetig fortgesetzte Phase in Grad */
    public void calcBode() {
        if (omega == null) calcFrequ();
        int n = omega.length;
        werte = new Complex[n];
        betrag = new double[n];
        phase = new double[n];
        for (int i = 0; i < n; i++) {
            werte[i] = G.cwert(new Complex(0, omega[i]));
            betrag[i] = 20 * Math.log10(werte[i].getAbs());
            phase[i] = werte[i].getArgDeg();
            if (i > 0 && !Double.isNaN(phase[i-1])) phase[i] -= 360 * Math.round((phase[i] - phase[i-1]) / 360);
        }
    }

    /**
     * Zeichnet das Bodediagramm in die Fläche 0..width, 0..height.
     * mode: 0 Betrag, 1 Phase, 2 beides über der Frequenz f; 3 Betrag, 4 Phase, 5 beides über ω.
     */
    public void paintBode(Graphics2D g, int width, int height, int mode) {
        if (werte == null) calcBode();
        boolean om = mode >= 3;
        int m = mode % 3;
        double[] x = new double[omega.length];
        for (int i = 0; i < x.length; i++) x[i] = Math.log10(om ? omega[i] : omega[i] / (2 * Math.PI));
        Font font = g.getFont();
        g.setFont(new Font(font.getFamily(), Font.PLAIN, Math.max(10, Math.min(width, height * 2) / 60)));
        int fh = g.getFontMetrics().getHeight(), l = fh * 5, r = fh * 2, o = fh, u = fh * 3;
        String xe = om ? "\u03c9 in 1/s" : "f in Hz";
        if (m == 2) {
            int h2 = (height - 2 * o - u) / 2;
            diagramm(g, l, o, width - l - r, h2 - u / 2, x, betrag, "|G| in dB", xe, false);
            diagramm(g, l, o + h2 + u / 2 + o, width - l - r, h2 - u / 2, x, phase, "\u03c6 in \u00b0", xe, true);
        } else
            diagramm(g, l, o, width - l - r, height - o - u, x, m == 0 ? betrag : phase,
                    m == 0 ? "|G| in dB" : "\u03c6 in \u00b0", xe, m == 1);
        g.setFont(font);
    }

    /** Ein Diagramm mit logarithmischer x-Achse (x enthält log10-Werte) und Gitter */
    private static void diagramm(Graphics2D g, int x0, int y0, int w, int h, double[] x, double[] y,
                                 String yText, String xText, boolean winkel) {
        double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
        for (double v : y) if (!Double.isNaN(v) && !Double.isInfinite(v)) { ymin = Math.min(ymin, v); ymax = Math.max(ymax, v); }
        if (ymin > ymax) { ymin = -10; ymax = 10; }
        if (ymax - ymin < 1e-6) { ymin -= 10; ymax += 10; }
        double st = winkel && ymax - ymin > 90 ? 45 * Math.ceil((ymax - ymin) / 360) : schritt((ymax - ymin) / 6);
        ymin = Math.floor(ymin / st) * st;
        ymax = Math.ceil(ymax / st) * st;
        double xmin = x[0], xmax = x[x.length - 1];
        double sx = w / (xmax - xmin), sy = h / (ymax - ymin);
        int fh = g.getFontMetrics().getHeight();
        g.setStroke(new BasicStroke(1f));
        for (int d = (int) Math.ceil(xmin - 1e-9); d <= xmax + 1e-9; d++) {
            for (int k = 2; k < 10 && d + Math.log10(k) < xmax; k++) {
                int px = x0 + (int) ((d + Math.log10(k) - xmin) * sx);
                g.setColor(new Color(230, 230, 230));
                g.drawLine(px, y0, px, y0 + h);
            }
            int px = x0 + (int) ((d - xmin) * sx);
            g.setColor(Color.LIGHT_GRAY);
            g.drawLine(px, y0, px, y0 + h);
            g.setColor(Color.BLACK);
            String s = Normreihe.w2s(Math.pow(10, d));
            g.drawString(s, px - g.getFontMetrics().stringWidth(s) / 2, y0 + h + fh);
        }
        for (double v = ymin; v <= ymax + st / 2; v += st) {
            int py = y0 + h - (int) ((v - ymin) * sy);
            g.setColor(Color.LIGHT_GRAY);
            g.drawLine(x0, py, x0 + w, py);
            g.setColor(Color.BLACK);
            String s = Normreihe.w2s(Math.abs(v) < st / 1000 ? 0 : v);
            g.drawString(s, x0 - g.getFontMetrics().stringWidth(s) - fh / 3, py + fh / 3);
        }
        g.setColor(Color.BLACK);
        g.drawRect(x0, y0, w, h);
        g.drawString(xText, x0 + w - g.getFontMetrics().stringWidth(xText), y0 + h + 2 * fh);
        g.drawString(yText, x0 + fh / 3, y0 + fh);
        Path2D.Double p = new Path2D.Double();
        boolean neu = true;
        for (int i = 0; i < x.length; i++) {
            if (Double.isNaN(y[i]) || Double.isInfinite(y[i])) { neu = true; continue; }
            double px = x0 + (x[i] - xmin) * sx, py = y0 + h - (y[i] - ymin) * sy;
            if (neu) p.moveTo(px, py); else p.lineTo(px, py);
            neu = false;
        }
        g.setColor(Color.BLUE);
        g.setStroke(new BasicStroke(Math.max(2f, fh / 8f)));
        g.draw(p);
    }

    /** Schrittweite 1, 2 oder 5 mal einer Zehnerpotenz, mindestens d */
    private static double schritt(double d) {
        double e = Math.pow(10, Math.floor(Math.log10(d)));
        return d <= e ? e : d <= 2 * e ? 2 * e : d <= 5 * e ? 5 * e : 10 * e;
    }

    /**
     * Zeichnet die Ortskurve G(jω) in der komplexen Ebene (gleicher Maßstab für Re und Im) in die
     * Fläche 0..width, 0..height, mit Pfeilen in Richtung steigender Frequenz. Sehr große Werte
     * (mehr als das Zehnfache des Medians) bestimmen den Ausschnitt nicht und werden abgeschnitten.
     */
    public void paintOrtskurve(Graphics2D g, int width, int height) {
        if (werte == null) calcBode();
        double[] a = new double[werte.length];
        for (int i = 0; i < a.length; i++) a[i] = werte[i].getAbs();
        double[] s = a.clone();
        Arrays.sort(s);
        double grenze = 10 * s[s.length / 2];
        double rmin = 0, rmax = 0, imin = 0, imax = 0;
        for (int i = 0; i < a.length; i++)
            if (a[i] <= grenze) {
                rmin = Math.min(rmin, werte[i].getReal()); rmax = Math.max(rmax, werte[i].getReal());
                imin = Math.min(imin, werte[i].getImag()); imax = Math.max(imax, werte[i].getImag());
            }
        if (rmax - rmin == 0 && imax - imin == 0) { rmax = imax = 1; rmin = imin = -1; }
        Font font = g.getFont();
        g.setFont(new Font(font.getFamily(), Font.PLAIN, Math.max(10, Math.min(width, height * 2) / 60)));
        int fh = g.getFontMetrics().getHeight(), rand = 3 * fh;
        double m = Math.min((width - 2 * rand) / (rmax - rmin), (height - 2 * rand) / (imax - imin));
        double ox = rand + ((width - 2 * rand) - (rmax - rmin) * m) / 2 - rmin * m;
        double oy = height - rand - ((height - 2 * rand) - (imax - imin) * m) / 2 + imin * m;
        // Achsen mit Teilung
        double st = schritt(Math.max(rmax - rmin, imax - imin) / 8);
        g.setStroke(new BasicStroke(1f));
        for (double v = Math.ceil(rmin / st) * st; v <= rmax + st / 1000; v += st) {
            int px = (int) (ox + v * m);
            g.setColor(Color.LIGHT_GRAY);
            g.drawLine(px, (int) (oy - imax * m), px, (int) (oy - imin * m));
            g.setColor(Color.BLACK);
            if (Math.abs(v) > st / 1000) g.drawString(Normreihe.w2s(v), px + 2, (int) oy + fh);
        }
        for (double v = Math.ceil(imin / st) * st; v <= imax + st / 1000; v += st) {
            int py = (int) (oy - v * m);
            g.setColor(Color.LIGHT_GRAY);
            g.drawLine((int) (ox + rmin * m), py, (int) (ox + rmax * m), py);
            g.setColor(Color.BLACK);
            if (Math.abs(v) > st / 1000) g.drawString(Normreihe.w2s(v), (int) ox + 3, py - 2);
        }
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(2f));
        g.drawLine((int) (ox + rmin * m) - fh, (int) oy, (int) (ox + rmax * m) + fh, (int) oy);
        g.drawLine((int) ox, (int) (oy - imin * m) + fh, (int) ox, (int) (oy - imax * m) - fh);
        g.drawString("Re", (int) (ox + rmax * m) + fh / 2, (int) oy - fh / 2);
        g.drawString("Im", (int) ox + fh / 2, (int) (oy - imax * m) - fh / 2);
        // Kurve
        java.awt.Shape clip = g.getClip();
        g.clipRect(0, 0, width, height);
        Path2D.Double p = new Path2D.Double();
        boolean neu = true;
        for (Complex c : werte) {
            if (c.isNaN() || c.isInfinite()) { neu = true; continue; }
            double px = ox + c.getReal() * m, py = oy - c.getImag() * m;
            if (Math.abs(px) > 1e6 || Math.abs(py) > 1e6) { neu = true; continue; }
            if (neu) p.moveTo(px, py); else p.lineTo(px, py);
            neu = false;
        }
        g.setColor(Color.BLUE);
        g.setStroke(new BasicStroke(Math.max(2f, fh / 8f)));
        g.draw(p);
        // Richtungspfeile je Dekade
        for (int i = PPD / 2; i + 1 < werte.length; i += PPD) {
            double x1 = ox + werte[i].getReal() * m, y1 = oy - werte[i].getImag() * m;
            double w = Math.atan2(-(werte[i + 1].getImag() - werte[i].getImag()), werte[i + 1].getReal() - werte[i].getReal());
            if (a[i] > grenze || Double.isNaN(w)) continue;
            for (double dw : new double[]{Math.PI * 0.85, -Math.PI * 0.85})
                g.drawLine((int) x1, (int) y1, (int) (x1 + fh * Math.cos(w + dw)), (int) (y1 + fh * Math.sin(w + dw)));
        }
        g.setClip(clip);
        g.setFont(font);
    }

    /** Maxima-Schreibweise der Übertragungsfunktion */
    @Override public String toString() { return G.toString(); }
}
