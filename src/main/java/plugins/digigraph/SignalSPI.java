/*
 * Models one line of an SPI transfer (chip select, clock or one of the two data lines) as a
 * voltage over time at 0 or 5 V. The constructor turns the parameter lists into a frequency, a
 * mode bitmask and lists of data specs, each either a literal or a question variable name.
 * setWerte resolves the variables against a VarHash and expands the data specs into byte words.
 * getTmax then derives the half-clock period and the byte count, and getSignal reads them, so the
 * calls must come in that order. getVars and generateDatasets report and declare the variable
 * names the instance depends on.
 */
package plugins.digigraph;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;

import java.math.BigInteger;
import java.util.Vector;

public class SignalSPI extends Signal {
    public enum SIGNAL { 
        SS,
        SCK,
        MOSI, 
        MISO
    }

    /**
     * Bit 0 is CPHA, bit 1 is CPOL and bit 2 selects LSB first; modeVar, when set and resolvable
     * in setWerte, overrides this literal.
     */
    protected int mode=0;
    protected String modeVar=null;
    protected SIGNAL signal;
    protected double f=100000.0;
    protected String fVar=null;
    /**
     * Data specs as parsed by the constructor; setWerte expands each one into one or more words in
     * MOSIdataWords.
     */
    protected Vector<DigitalData> MOSIdata;
    /**
     * Rebuilt on every setWerte call and null before it, so getTmax and getSignal need setWerte to
     * run first.
     */
    public Vector<DigitalDataWord> MOSIdataWords;
    protected Vector<DigitalData> MISOdata;
    public Vector<DigitalDataWord> MISOdataWords;

    public SignalSPI() {
        super();
        this.MISOdata = new Vector<>();
        this.MOSIdata = new Vector<>();
    }

    /**
     * Diese Parameter werden berechnet, wenn getTmax() aufgerufen wird
     */
    double TSCKBit = 0.0;
    /**
     * nBytes is the length of the longer word list; the chip-select and clock window then spans
     * nBytes*16 half periods.
     */
    int nBytes = 0;


    /**
     * SPI-Signal 
     * @param signal Signalleitung (SS, SCK, MOSI, MISO)
     * @param name   Name des Signals
     * @param pars   [0] Frequenz und Mode (1 = CPHA=1, 2 = CPOL=1, 4 = LSBF=1), [1] MOSI-Daten, [2] MISO-Daten
     */
    public SignalSPI(SIGNAL signal, String name, Vector<Vector<String>> pars) {
        this();
        final CalcParams cp=new CalcParams(ZielEinheit.OPTMODE.NUMERIC,CalcParams.CALCMODE.MAXIMA).setSymbolicMode(false);
        this.signal = signal;
        if (pars==null) pars=new Vector<>();
        this.name=name;
        // With no parameter lists at all, both frequency and mode come from the variables f and
        // mode.
        if (pars.size()<1) {
            fVar="f"; modeVar="mode";
        } else {
            if (pars.get(0).size()>0) {
                String p = pars.get(0).get(0);
                // A value starting with a digit is a literal frequency, e.g. "100000"; other
                // word-like text is a variable name, and an empty string falls back to f.
                if (p.matches("^\\d.*$"))
                    f=CalcNumerical.parse(p).toDouble();
                else if (p.length()>0 && p.matches("^\\w.*$"))
                    fVar=p;
                else if (p.length()==0)
                    fVar="f";
                else {
                    throw new RuntimeException("Frequenz kann nicht gesetzt werden");
                }
            } else fVar="f";
            if (pars.get(0).size()>1) {
                String p = pars.get(0).get(1);
                // Unlike the frequency, a literal mode must be digits only; "3a" starts with a
                // word character and so becomes a variable name.
                if (p.matches("^\\d+$"))
                    mode=Integer.parseInt(p);
                else if (p.length()>0 && p.matches("^\\w.*$"))
                    modeVar=p;
                else if (p.length()==0)
                    modeVar="mode";
                else {
                    throw new RuntimeException("Mode kann nicht gesetzt werden");
                }
            } else modeVar="mode";
        }
        // Nun überprüfen, ob ein leerer data-Vektor übergeben wurde
        if (pars.size()<2) {
            // Without a MOSI list the data comes from a variable named mosi.
            this.MOSIdata.add(new DigitalData("mosi",DigitalData.DATAMODE.VARIABLE));
        } else {
            // Nun überprüfen, ob es sich um Zahlen, Binärdaten, Hex, Strings oder Variable handelt
            for (String d:pars.get(1)) {
                // Order matters: quoted text becomes a string, pure digits a decimal number, 0b
                // and 0x prefixes are evaluated numerically, and anything else starting with a
                // word character is a variable name; "0x1F" fails the decimal test only because of
                // the x.
                if (d.matches("^\\'.+\\'"))
                    this.MOSIdata.add(new DigitalData(d.substring(1,d.length()-1), DigitalData.DATAMODE.STRING));
                else if (d.matches("^\\d+$"))
                    this.MOSIdata.add(new DigitalData(Long.parseLong(d)));
                else if (d.matches("^0b[01]+$"))
                    this.MOSIdata.add(new DigitalData(CalcErgebnis.parse(d,cp).toLong()));
                else if (d.matches("^0x[0-9a-fA-F]+$"))
                    this.MOSIdata.add(new DigitalData(CalcErgebnis.parse(d,cp).toLong()));
                else if (d.matches("^\\w.*"))
                    this.MOSIdata.add(new DigitalData(d, DigitalData.DATAMODE.VARIABLE));
                else 
                    throw new RuntimeException("Daten können nicht gesetzt werden");    
            }
        }
        // Nun überprüfen, ob ein leerer data-Vektor übergeben wurde
        if (pars.size()<3) {
            // Same parsing as for MOSI; without a MISO list the variable miso is used.
            this.MISOdata.add(new DigitalData("miso",DigitalData.DATAMODE.VARIABLE));
        } else {
            // Nun überprüfen, ob es sich um Zahlen, Binärdaten, Hex, Strings oder Variable handelt
            for (String d:pars.get(2)) {
                if (d.matches("^\\'.+\\'"))
                    this.MISOdata.add(new DigitalData(d.substring(1,d.length()-1), DigitalData.DATAMODE.STRING));
                else if (d.matches("^\\d+$"))
                    this.MISOdata.add(new DigitalData(Long.parseLong(d)));
                else if (d.matches("^0b[01]+$"))
                    this.MISOdata.add(new DigitalData(CalcErgebnis.parse(d,cp).toLong()));
                else if (d.matches("^0x[0-9a-fA-F]+$"))
                    this.MISOdata.add(new DigitalData(CalcErgebnis.parse(d,cp).toLong()));
                else if (d.matches("^\\w.*"))
                    this.MISOdata.add(new DigitalData(d, DigitalData.DATAMODE.VARIABLE));
                else 
                    throw new RuntimeException("Daten können nicht gesetzt werden");    
            }
        }
    }
    
    @Override
    public double getTmax() {
        // Worked example: f=100 kHz gives TSCKBit=5 µs; with 2 bytes the result is (2*8+2)/f = 180
        // µs, i.e. 16 clock periods for the data plus two more.
        TSCKBit = 1.0/f/2.0;
        nBytes  = MISOdataWords.size()>MOSIdataWords.size()?MISOdataWords.size():MOSIdataWords.size();
        return (nBytes*8+2)/f;
    }

    @Override
    public void setWerte(VarHash vars) {
        // A variable only overrides the literal when the VarHash holds a result for it; otherwise
        // the previous value stays.
        if (fVar!=null && vars.getErgebnis(fVar)!=null)
            f=vars.getErgebnis(fVar).toDouble();
        if (modeVar!=null && vars.getErgebnis(modeVar)!=null)
            mode=(int) vars.getErgebnis(modeVar).toLong();
            
        // Each resolved value of a data spec becomes one word, in list order.
        this.MOSIdataWords = new Vector<>();
        for (DigitalData d:MOSIdata) {
            d.setWerte(vars);
            for (BigInteger dx:d.data)
                this.MOSIdataWords.add(new DigitalDataWord(dx));
        }
        this.MISOdataWords = new Vector<>();
        for (DigitalData d:MISOdata) {
            d.setWerte(vars);
            for (BigInteger dx:d.data)
                this.MISOdataWords.add(new DigitalDataWord(dx));
        }
    }

    @Override
    public Vector<String> getVars() {
        Vector<String> ret = new Vector<>();
        if (fVar!=null) ret.add(fVar);
        if (modeVar!=null) ret.add(modeVar);
        for (DigitalData d:MOSIdata) for (String v:d.getVars()) ret.add(v);
        for (DigitalData d:MISOdata) for (String v:d.getVars()) ret.add(v);
        return ret;
    }


    @Override
    public double getSignal(double t) {
        // bitnr counts half clock periods since t=0, so two consecutive bitnr values form one SCK
        // period and one data bit.
        int bitnr = (int)(t/TSCKBit);
        int bitmax= nBytes*16;
        boolean CPHA   = (mode & 1) != 0;  // 1 = Datenaktualisierung mit der fallenden Flanke sonst mit der ansteigenden
        boolean CPOL   = (mode & 2) != 0;  // 2 = Taktinversion
        boolean LSBF   = (mode & 4) != 0;  // 4 = LSB zuerst sonst MSB zuerst
        int databitnr = -1;
        // With CPHA the data index lags one half period: bitnr 1 and 2 map to bit 0, 3 and 4 to
        // bit 1. Without CPHA, bitnr 0 and 1 map to bit 0. Java division truncates toward zero, so
        // bitnr 0 with CPHA also gives bit 0.
        if (CPHA)       // mit der fallenden Flanke wird der Datenwert aktualisiert, Übergänge vermeiden
             databitnr = (bitnr-1)/2;
        else databitnr =  bitnr/2;   // den gleichen Wert vor und nach rising mit 0.5bit darstellen
        try {
        switch(signal) {
            case SS:    // Start des Datenübertragung
                // Chip select is low for the whole window of nBytes*16 half periods and high
                // before t=0 and after it.
                if (t<0 || (bitnr>bitmax)) return 5.0;
                return 0.0;
            case SCK:   // 1. rising=0, 2. fallend=0, CPOL-Änderung durch Inversion der gesamten Spur 
                if (t<0 || (bitnr>bitmax)) bitnr=0;
                // Even half periods are low and odd ones high. CPOL inverts the whole trace,
                // including the idle level outside the window, because bitnr was reset to 0 there.
                return ((bitnr%2)==0) ? (CPOL?5:0) : CPOL?0:5;
            case MOSI:
            case MISO: 
                if (t<0 || (bitnr>bitmax)) return 0.0;
                boolean b;
                switch (signal) {
                    case MOSI:
                        // databitnr/8 picks the word and databitnr%8 the bit inside it; MSB first
                        // reads bit 7 first. A word index past the end of a list throws, e.g. when
                        // MISO has fewer words than MOSI, and the catch below returns 0.
                        if (LSBF)
                             b=this.MOSIdataWords.get(databitnr/8).getBit(databitnr%8);
                        else b=this.MOSIdataWords.get(databitnr/8).getBit(7-databitnr%8);
                        return b?5.0:0.0;
                    case MISO:
                        if (LSBF)
                             b=this.MISOdataWords.get(databitnr/8).getBit(databitnr%8);
                        else b=this.MISOdataWords.get(databitnr/8).getBit(7-databitnr%8);
                        return b?5.0:0.0;
                }
                return 0.0;
        }
        } catch (Exception ex) {return 0.0;}
        return 0.0;
    }

    @Override
    public double[] getMinMax(double tmin, double tmax) {
        // Fixed range matching the 0 and 5 V levels that getSignal produces.
        double[] ret = {0,5};
        return ret;
    }

    @Override
    public void generateDatasets(LettoQuestion q) {
        // The mode dataset offers only 0 to 3, so generated values leave the LSB-first bit clear.
        if (modeVar!=null)
            q.addDataset(modeVar,"I:0,1,2,3","");
        if (fVar!=null)
            q.addDataset(fVar,"F2:10k-500k","Hz");
        for (DigitalData d:MOSIdata) 
            d.generateDatasets(q);
        for (DigitalData d:MISOdata) 
            d.generateDatasets(q);
    }

    @Override
    public String getAngabe(String params) {
        String ret = "";
        // Only the clock line produces text. Mode 3 gives CPOL=1, CPHA=1, and with a mode variable
        // the same bit extraction is written as an expression in the text.
        if (signal==SIGNAL.SCK) {
            if (modeVar!=null)
                ret+="CPOL={=("+modeVar+"%4)>>1}, CPHA={="+modeVar+"%2}";
            else    
                ret+="CPOL="+((mode % 4)>>1)+", CPHA="+(mode%2)+"";
            if (fVar!=null) ret+=", $f={"+fVar+"}$";
            else ret+=", $f={"+f+",Hz}$";
        } 
        return ret;
    }

    
}
