package plugins.digigraph;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;

import java.math.BigInteger;
import java.util.Vector;

/**
 * One entry of a data list of a signal: a number, a text (one word per character) or a variable
 * whose value is taken from the datasets.
 */
public class DigitalData {
    /**
     * ZAHL holds one number, STRING one word per character, and VARIABLE gets its word from the
     * datasets in setWerte.
     */
    public enum DATAMODE { ZAHL, STRING, VARIABLE }

    protected DATAMODE mode;
    /** Text bzw. Name der Variable */
    protected String text;
    /** Datenworte dieses Eintrags */
    public Vector<BigInteger> data = new Vector<>();

    /**
     * For ZAHL or VARIABLE, data stays empty here. STRING stores each char's UTF-16 value, e.g.
     * "AB" gives 65 and 66.
     */
    public DigitalData(String text, DATAMODE mode) {
        this.text = text;
        this.mode = mode;
        if (mode == DATAMODE.STRING)
            for (char c : text.toCharArray()) data.add(BigInteger.valueOf(c));
    }

    public DigitalData(long wert) {
        this.mode = DATAMODE.ZAHL;
        data.add(BigInteger.valueOf(wert));
    }

    /** Übernimmt bei einer Variable deren Wert als Datenwort */
    public void setWerte(VarHash vars) {
        if (mode != DATAMODE.VARIABLE) return;
        // The vector is replaced, not cleared, so an unknown variable leaves data empty rather
        // than keeping an old word.
        data = new Vector<>();
        CalcErgebnis e = vars.getErgebnis(text);
        if (e != null) data.add(BigInteger.valueOf(e.toLong()));
    }

    public Vector<String> getVars() {
        Vector<String> ret = new Vector<>();
        if (mode == DATAMODE.VARIABLE) ret.add(text);
        return ret;
    }

    /** Eine Variable bekommt ein Byte als Datensatz */
    public void generateDatasets(LettoQuestion q) {
        // The dataset range 0 to 255 keeps each variable within one byte.
        if (mode == DATAMODE.VARIABLE) q.addDataset(text, "I:0-255", "");
    }
}
