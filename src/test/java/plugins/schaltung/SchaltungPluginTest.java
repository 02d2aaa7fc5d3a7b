/*
 * Checks circuit plug-ins end to end: each test builds a plug-in from a circuit string, lets it
 * fill a question's datasets, then checks its drawings and its computed values. Frage stands in
 * for the question and serves one VarHash for both getVars and getMVars. It also records each
 * dataset in insertion order. The drawing helpers always call parseDrawParams before reading the
 * size and painting, and a drawing is checked either by counting pixels of one exact colour or by
 * comparing two images. Computed values come from the plug-in's Maxima script evaluated together
 * with a test expression, or from parserPlugin and getTransfer.
 */
package plugins.schaltung;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.CalcMaxima;
import at.letto.math.PARSER;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.ZielEinheit;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import plugins.QuestionPlugin;
import plugins.schaltung.elektrotechnik.CalcableEL;
import plugins.schaltung.elektrotechnik.WSSchaltung;

import static org.junit.jupiter.api.Assertions.*;

class SchaltungPluginTest {

    /** Frage mit den Werten name, wert, einheit, ...; merkt sich die angelegten Datensätze */
    static class Frage implements LettoQuestion {
        final VarHash vars = new VarHash();
        /**
         * Keeps the first value per name (putIfAbsent) in call order, so tests can assert both
         * which datasets were created and in which order.
         */
        final Map<String, String> datasets = new LinkedHashMap<>();
        Frage(Object... w) {
            // Arguments come in triples of name, number and unit. A count not divisible by three
            // ends in ArrayIndexOutOfBoundsException, and a wrong type ends in ClassCastException.
            // With no arguments, as in the Gsr and Elektronik tests, the vars stay empty.
            for (int i = 0; i < w.length; i += 3) vars.put((String) w[i], new CalcDoubleEinheit(((Number) w[i + 1]).doubleValue(), (String) w[i + 2]));
        }
        public VarHash getVars() { return vars; }
        public VarHash getMVars() { return vars; }
        public void addDataset(String name, String werte, String einheit) { datasets.putIfAbsent(name, werte + " " + einheit); }
        /**
         * No plug-ins are offered, so a formula that names one gets null from here.
         */
        public LettoPlugin getPlugin(String name) { return null; }
    }

    /** zeichnet das Bild zu den Parametern und zählt die Pixel der Farbe c */
    static int pixel(QuestionPlugin p, String params, LettoQuestion q, Color c) {
        // Parsing comes first so that getWidth, getHeight and paint see these parameters and the
        // values of q.
        p.parseDrawParams(params, q);
        BufferedImage img = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        p.paint(g);
        g.dispose();
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++) if (img.getRGB(x, y) == c.getRGB()) n++;
        return n;
    }

    /** zeichnet das Bild zu den Parametern */
    static BufferedImage bild(QuestionPlugin p, String params, LettoQuestion q) {
        p.parseDrawParams(params, q);
        BufferedImage img = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        p.paint(g);
        g.dispose();
        return img;
    }

    /** gleiche Bilder: gleiche Größe und gleiche Pixel */
    static boolean gleich(BufferedImage a, BufferedImage b) {
        // Sizes are compared first so the pixel loop never reads outside b.
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return false;
        for (int x = 0; x < a.getWidth(); x++)
            for (int y = 0; y < a.getHeight(); y++) if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
        return true;
    }

    /** rechnet das Maxima-Skript des Plug-ins und danach den Ausdruck */
    static String maxima(QuestionPlugin p, LettoQuestion q, String ausdruck) throws Exception {
        // The script and the expression are joined by $, the Maxima terminator that suppresses a
        // statement's output. The expression can therefore use names the script defines, such as
        // absZges, Rges or G.
        return new CalcMaxima(PARSER.MAXIMA, false, q).execute(p.getMaxima("", q) + "$" + ausdruck).getOut();
    }

    @Test
    void zpR1C1R2L1() throws Exception {
        Zp p = new Zp("zp", "R1+C1*(R2+L1)");
        Frage q = new Frage("R1", 100, "Ohm", "C1", 1e-6, "F", "R2", 200, "Ohm", "L1", 0.5, "H", "US1", 10, "V", "f", 50, "Hz");
        p.generateDatasets(q);
        // The expected list holds R1, C1, R2 and L1 in the order of the string, then US1 and f.
        assertEquals(List.of("R1", "C1", "R2", "L1", "US1", "f"), p.getVars());
        assertEquals(p.getVars(), List.copyOf(q.datasets.keySet()));
        assertTrue(pixel(p, "ZD", q, Color.BLUE) > 100);       // Zeigerdiagramm bei f=50 Hz
        Complex z = p.getZp().getZ();
        // At ω = 2π·50, C1 gives -j3183.1 Ohm and R2+L1 gives 200+j157.08 Ohm. Their parallel
        // value is 220.34+j150.67 Ohm, and adding R1 = 100 Ohm gives 320.340+j150.671.
        assertEquals(320.340, z.getReal(), 1e-3);
        assertEquals(150.671, z.getImag(), 1e-3);
        assertTrue(pixel(p, "S W", q, Color.BLACK) > 100);
        assertTrue(pixel(p, "Bode UR1,F", q, Color.BLUE) > 1000);
        // |320.34+j150.67| = sqrt(102618+22702) ≈ 354.005, here computed by Maxima from the
        // symbolic absZges.
        assertEquals(354.005, Double.parseDouble(maxima(p, q, "float(ev(absZges,R1=100,C1=1e-6,R2=200,L1=0.5,f=50))")), 1e-3);
        // A string with two operators in a row is expected to give no network (null) rather than
        // throw in the constructor.
        assertNull(new Zp("zp", "R1+*C1").getZp());
    }

    @Test
    void zpGleicheBauteileFrequenzUndGesuchteGroessen() {
        // R2 entsteht aus dem zweiten R1 und hat keine eigene Variable
        Zp p = new Zp("zp", "R1+R1");
        Frage q = new Frage("R1", 100, "Ohm", "US1", 10, "V", "f", 50, "Hz");
        // Two equal 100 Ohm resistors in series split the voltage in half, so the transfer to UR2
        // is 0.5 even though only R1 has a value.
        assertEquals("0.5", p.getTransfer("", q, "UR2", q.vars).toString());
        // die Frequenz aus den Parametern des Zeigerdiagramms gilt vor der Variablen f
        Zp rc = new Zp("zp", "R1+C1");
        rc.parseDrawParams("ZD f1000", new Frage("R1", 100, "Ohm", "C1", 1e-6, "F", "US1", 10, "V", "f", 50, "Hz"));
        // -1/(2π·1000·1e-6) = -159.155 Ohm; with f = 50 Hz it would be -3183.1 Ohm.
        assertEquals(-159.155, rc.getZp().getZ().getImag(), 1e-3);
        // ein gesuchter Bauteilwert kommt zu den Unbekannten, eine schon enthaltene Größe nicht noch einmal
        List<String> lv = rc.getZp().getLoesungsVektor(CalcableEL.GSMODE.LAPLACE, "", "UR1", "C1");
        assertTrue(lv.contains("C1"));
        assertEquals(1, lv.stream().filter("UR1"::equals).count());
    }

    @Test
    void gsrKettenschaltungMitQuelle() throws Exception {
        Gsr p = new Gsr("gs", "U1,R1,R2,,R3;UR2");
        Frage q = new Frage();
        p.generateDatasets(q);
        assertEquals(List.of("UQ1", "R1", "R2", "R3"), List.copyOf(q.datasets.keySet()));
        assertTrue(pixel(p, "S", q, Color.BLUE) > 10);          // Spannungspfeil an R2
        // R1 in Serie zu R2 parallel R3: 100+200*300/500
        String[] r = maxima(p, q, "float(ev([Rges,IR1],UQ1=10,R1=100,R2=200,R3=300))").replaceAll("[\\[\\]]", "").split(",");
        assertEquals(220, Double.parseDouble(r[0]), 1e-9);
        // IR1 is the whole source current: 10 V / 220 Ohm ≈ 0.04545 A.
        assertEquals(10 / 220.0, Double.parseDouble(r[1]), 1e-12);
        assertTrue(new Gsr("gs", "Uw1,R1,L1").getCircuit() instanceof WSSchaltung);
        assertTrue(pixel(new Gsr("gs", "U1,R1+"), "S", q, Color.RED) > 10);   // Fehlermeldung
    }

    @Test
    void gsrParameterUndBauteileOhneVariable() {
        assertNotNull(new Gsr("gs", "U1,R1,R2;R5:Rx").getCircuit());    // R5 gibt es nicht
        assertNotNull(new Gsr("gs", "R1,R2,R3;Ue=x").getCircuit());     // keine Quelle am Eingang
        // Ie without a source at the input is also expected to still build a circuit.
        assertNotNull(new Gsr("gs", "R1,R2,R3;Ie").getCircuit());
        Frage q = new Frage("R1", 100, "Ohm");
        // Both R1 parts share one value, so the statement lists R1 only once.
        assertEquals("A:[R1=100.0]", new Gsr("gs", "U1,R1+R1").getMaximaAngabe(q.vars));
    }

    @Test
    void elektronikTiefpassUndVerstaerker() throws Exception {
        Elektronik p = new Elektronik("el", "VP(R1,C1),OPN(R2,R3);U,Ua");
        Frage q = new Frage();
        p.generateDatasets(q);
        // Expected order: the parts as written, then the input voltage, its dc variant and the
        // frequency.
        assertEquals(List.of("R1", "C1", "R2", "R3", "Ue", "dcUe", "f"), List.copyOf(q.datasets.keySet()));
        assertTrue(pixel(p, "S w50", q, Color.BLUE) > 10);
        // G = (1+R3/R2)/(1+s*R1*C1): bei w=1/(R1*C1) ist |G| = 10/sqrt(2)
        assertEquals(7.0711, Double.parseDouble(maxima(p, q, "float(cabs(ev(G,R1=1000,C1=1e-6,R2=1000,R3=9000,s=1000*%i)))")), 1e-4);
        // VP(R1) is expected to draw a red message instead of a circuit.
        assertTrue(pixel(new Elektronik("el", "VP(R1)"), "S", q, Color.RED) > 10);
    }

    @Test
    void elektronikGleicheBauteile() {
        Elektronik p = new Elektronik("el", "VP(R1,R1)");
        Frage q = new Frage("R1", 1000, "Ohm");
        // Two equal R1 parts divide the voltage 1:1, so Ua relative to the input is 0.5, with no
        // question passed.
        assertEquals("0.5", p.getTransfer("", null, "Ua", q.vars).toString());
    }

    @Test
    void dsrStrangMitLCParallel() throws Exception {
        Dsr p = new Dsr("ds", ",R1,L1*C1");
        Frage q = new Frage("R1", 10, "Ohm", "L1", 0.1, "H", "C1", 1e-5, "F", "Ue", 230, "V", "f", 50, "Hz");
        p.generateDatasets(q);
        assertEquals(List.of("Ue", "dcUe", "R1", "L1", "C1", "f"), List.copyOf(q.datasets.keySet()));
        // Calls the plug-in as a formula function with the argument "UR1", the way the calculator
        // would.
        CalcErgebnis ur1 = p.parserPlugin(q.vars, new CalcParams(ZielEinheit.OPTMODE.FULL, CalcParams.CALCMODE.NORMAL, null, q), new CalcString("UR1"));
        // L1 (j31.416 Ohm) parallel to C1 (-j318.31 Ohm) gives j34.856 Ohm, and with R1 the total
        // is |10+j34.856| = 36.262 Ohm. The current is 230/36.262 = 6.3427 A, so UR1 = 10·6.3427 =
        // 63.427 V.
        assertEquals(63.427, ur1.toComplex().getAbs(), 1e-3);
        // The same current, 6.3427 A, from the Maxima script with s = jω.
        assertEquals(6.3427, Double.parseDouble(maxima(p, q, "float(cabs(ev(IR1,s=%i*2*%pi*50,Ue=230,R1=10,L1=0.1,C1=1e-5)))")), 1e-4);
        assertTrue(pixel(p, "ZD U230,f50", q, Color.RED) > 100);
        // An unclosed parenthesis is expected to draw a red message instead of throwing.
        assertTrue(pixel(new Dsr("ds", "U1,R1,("), "S", q, Color.RED) > 10);
    }

    @Test
    void dsrGleicheBauteileUndWerteDerPfeile() {
        Dsr p = new Dsr("ds", ",R1,R1");
        Frage q = new Frage("R1", 10, "Ohm", "Ue", 230, "V", "f", 50, "Hz");
        assertEquals("0.5", p.getTransfer("", null, "UR2", q.vars).toString());
        // Spannungsteiler mit offenem Ausgang: die Werte von Ua und Ie folgen R2 bzw. R1
        Frage r10 = new Frage("R1", 10, "Ohm", "R2", 10, "Ohm");
        Frage r30 = new Frage("R1", 10, "Ohm", "R2", 30, "Ohm");
        Dsr ua = new Dsr("ds", ",R1,R2,,,,;Ua!");
        // r10 and r30 differ only in R2, so different images show that the drawing depends on the
        // given values.
        assertFalse(gleich(bild(ua, "S", r10), bild(ua, "S", r30)));
        Dsr ie = new Dsr("ds", ",R1,R2,,,,;Ie!");
        assertFalse(gleich(bild(ie, "S", r10), bild(ie, "S", r30)));
    }
}
