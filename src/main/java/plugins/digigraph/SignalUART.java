/*
 * Models an asynchronous serial line at UART or RS232 levels as a voltage over time. The
 * constructor sets default levels from the mode and reads up to eight positional frame parameters
 * plus a list of data specs, each either a literal or a question variable name. setWerte resolves
 * the variables against a VarHash and expands the data into frame words. getTmax derives the bit
 * and frame durations that getSignal uses, so setWerte, getTmax and getSignal must be called in
 * that order. Each frame is a low start bit, the data bits starting with bit 0, an optional parity
 * bit and stop bits at high level, preceded by startIdle idle bits.
 */
package plugins.digigraph;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.VarHash;
import at.letto.math.Werte;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;

import java.math.BigInteger;
import java.util.Vector;

public class SignalUART extends Signal {
    public enum UARTMODE { UART, RS232 };

    protected int baudrate=9600;
    protected String baudrateVar=null;
    protected int datenbits=8;
    protected String datenbitsVar=null;
    /**
     * 0 means no parity, 1 odd and 2 even, as set by the constructor and setWerte.
     */
    protected int parity=0;
    protected String parityVar=null;
    /**
     * A double so that fractional stop bits such as 1.5 are possible.
     */
    protected double stopbits=1;
    protected String stopbitsVar=null;
    protected double lowPegel=0;
    protected String lowPegelVar=null;
    protected double highPegel=5;
    protected String highPegelVar=null;
    protected double idlePegel=5;
    protected String idlePegelVar=null;
    protected double startIdle=0;           // Anzahl der Idle-Bits vor dem Start-Bit
    protected String startIdleVar=null;
    
    protected double TBit=0;                // Zeit für ein Bit
    protected double TFrame=0;              // Zeit für einen gesamten Frame
    
    /**
     * Data specs from the constructor; setWerte expands them into dataWords, which stays null
     * until then.
     */
    protected Vector<DigitalData> data = new Vector<>();
    public Vector<DigitalDataWord> dataWords;

    public SignalUART() {
        super();
    }

    public SignalUART(UARTMODE mode, String name, Vector<Vector<String>> pars) {
        super();
        CalcParams cp=new CalcParams(ZielEinheit.OPTMODE.NUMERIC,CalcParams.CALCMODE.MAXIMA).setSymbolicMode(false);
        if (pars==null) pars=new Vector<>();
        switch (mode) {
            // RS232 uses inverted levels, so the high level (logical 1) is negative; in both modes
            // idle equals the high level.
            case RS232: lowPegel=+12.0;  highPegel=-12.0; idlePegel=highPegel; break;
            case UART:  lowPegel=+0.0;  highPegel=+5.0;  idlePegel=highPegel; break;
        }
        this.name=name;
        // A missing, empty or single empty parameter list switches baud rate, data bits, parity
        // and stop bits to the variables baud, databit, parity and stop. The levels and idle bits
        // keep their literal defaults.
        if (pars.size()<1 || pars.get(0)==null || pars.get(0).size()==0 || (pars.get(0).size()==1 && pars.get(0).get(0).length()==0) ) {
            baudrateVar="baud";
            datenbitsVar="databit";
            parityVar="parity";
            stopbitsVar="stop";
        } else for (int i=0;i<pars.get(0).size();i++) {
            String p=pars.get(0).get(i);
            switch(i) {
                case 0: if (p.matches("^\\d+$")) baudrate=Integer.parseInt(p);
                        else if (p.length()>0 && p.matches("^\\w.*$")) baudrateVar=p;
                        else throw new RuntimeException("baudrate kann nicht gesetzt werden");
                        break;
                case 1: if (p.matches("^\\d+$")) datenbits=Integer.parseInt(p);
                         else if (p.length()>0 && p.matches("^\\w.*$")) datenbitsVar=p;
                         else throw new RuntimeException("Datenbits können nicht gesetzt werden");
                         break;
                // A numeric parity maps as (n+1)%2+1: 0 gives 2 (even), 1 gives 1 (odd), 2 gives
                // 2. A number never selects no parity; only the letter n does.
                case 2: if (p.matches("^\\d+$")) parity=(Integer.parseInt(p)+1)%2+1;
                        else if (p.equalsIgnoreCase("e")) parity=2;
                        else if (p.equalsIgnoreCase("o")) parity=1;
                        else if (p.equalsIgnoreCase("n")) parity=0;
                        else if (p.length()>0 && p.matches("^\\w.*$")) parityVar=p;
                        else throw new RuntimeException("Parität kann nicht gesetzt werden");
                        break;
                // Accepts integers or decimals such as 1.5; the same pattern applies to the levels
                // and the idle bits.
                case 3: if (p.matches("^\\d+\\.?\\d*$")) stopbits=Double.parseDouble(p);
                        else if (p.length()>0 && p.matches("^\\w.*$")) stopbitsVar=p;
                        else throw new RuntimeException("Stopbit kann nicht gesetzt werden");
                        break;
                case 4: if (p.matches("^\\d+\\.?\\d*$")) lowPegel=Double.parseDouble(p);
                        else if (p.length()>0 && p.matches("^\\w.*$")) lowPegelVar=p;
                        else throw new RuntimeException("Lowpegel kann nicht gesetzt werden");
                        break;
                case 5: if (p.matches("^\\d+\\.?\\d*$")) highPegel=Double.parseDouble(p);
                        else if (p.length()>0 && p.matches("^\\w.*$")) highPegelVar=p;
                        else throw new RuntimeException("Highpegel kann nicht gesetzt werden");
                        break;
                case 6: if (p.matches("^\\d+\\.?\\d*$")) idlePegel=Double.parseDouble(p);
                        else if (p.length()>0 && p.matches("^\\w.*$")) idlePegelVar=p;
                        else throw new RuntimeException("Idlepegel kann nicht gesetzt werden");
                        break;
                case 7: if (p.matches("^\\d+\\.?\\d*$")) startIdle=Double.parseDouble(p);
                        else if (p.length()>0 && p.matches("^\\w.*$")) startIdleVar=p;
                        else throw new RuntimeException("führende Idle-Bits können nicht gesetzt werden");
                        break;
            }
        }
        // Nun überprüfen, ob ein leerer data-Vektor übergeben wurde
        if (pars.size()<2) {
            // Without a data list the data comes from a variable named data.
            this.data.add(new DigitalData("data",DigitalData.DATAMODE.VARIABLE));
        } else {
            // Nun überprüfen, ob es sich um Zahlen, Binärdaten, Hex, Strings oder Variable handelt
            for (String d:pars.get(1)) {
                // Order matters: quoted text becomes a string, pure digits a decimal number, 0b
                // and 0x literals are evaluated numerically, and other word-like text is a
                // variable name.
                if (d.matches("^\\'.+\\'"))
                    this.data.add(new DigitalData(d.substring(1,d.length()-1), DigitalData.DATAMODE.STRING));
                else if (d.matches("^\\d+$"))
                    this.data.add(new DigitalData(Long.parseLong(d)));
                else if (d.matches("^0b[01]+$"))
                    this.data.add(new DigitalData(CalcErgebnis.parse(d,cp).toLong()));
                else if (d.matches("^0x[0-9a-fA-F]+$"))
                    this.data.add(new DigitalData(CalcErgebnis.parse(d,cp).toLong()));
                else if (d.matches("^\\w.*"))
                    this.data.add(new DigitalData(d, DigitalData.DATAMODE.VARIABLE));
                else 
                    throw new RuntimeException("Daten können nicht gesetzt werden");    
            }
        }
    }

    @Override
    public double getTmax() {
        this.TBit    = 1.0/(double)baudrate;
        // Worked example: 9600 Bd, 8 data bits, no parity and 1 stop bit give TFrame = 10/9600 ≈
        // 1.04 ms. Three words plus startIdle=2 give 3*10+2 = 32 bit times.
        this.TFrame  = TBit*(1+datenbits+(parity==0?0:1)+stopbits);
        return TFrame*dataWords.size()+startIdle*TBit;
    }

    @Override
    public void setWerte(VarHash vars) {
        // Each variable only overrides its literal when the VarHash holds a result for it;
        // otherwise the earlier value stays.
        if (this.baudrateVar!=null) 
            if (vars.getErgebnis(baudrateVar)!=null)
                baudrate=(int)vars.getErgebnis(baudrateVar).toLong();
        if (this.datenbitsVar!=null) 
            if (vars.getErgebnis(datenbitsVar)!=null)
                datenbits=(int)vars.getErgebnis(datenbitsVar).toLong();
        if (this.parityVar!=null) 
            if (vars.getErgebnis(parityVar)!=null) {
                // The value is read as text: e and o select even and odd, and any other value
                // means no parity, which matches the S:E,O,N dataset.
                String p=vars.getErgebnis(parityVar).toStringUnquoted();
                if (p.equalsIgnoreCase("e")) parity=2;
                else if (p.equalsIgnoreCase("o")) parity=1;
                else parity=0;
            }
        if (this.stopbitsVar!=null) 
            if (vars.getErgebnis(stopbitsVar)!=null)
                stopbits=vars.getErgebnis(stopbitsVar).toDouble();
        if (this.lowPegelVar!=null) 
            if (vars.getErgebnis(lowPegelVar)!=null)
                lowPegel=vars.getErgebnis(lowPegelVar).toDouble();
        if (this.highPegelVar!=null) 
            if (vars.getErgebnis(highPegelVar)!=null)
                highPegel=vars.getErgebnis(highPegelVar).toDouble();
        if (this.idlePegelVar!=null) 
            if (vars.getErgebnis(idlePegelVar)!=null)
                idlePegel=vars.getErgebnis(idlePegelVar).toDouble();
        if (this.startIdleVar!=null) 
            if (vars.getErgebnis(startIdleVar)!=null)
                startIdle=vars.getErgebnis(startIdleVar).toDouble();
            
        // Rebuilt on each call, so words from an earlier evaluation don't accumulate.
        this.dataWords = new Vector<>();
        for (DigitalData d:data) {
            d.setWerte(vars);
            for (BigInteger dx:d.data)
                this.dataWords.add(new DigitalDataWord(dx));
        }
    }

    @Override
    public Vector<String> getVars() {
        Vector<String> ret = new Vector<>();
        if (this.baudrateVar!=null) ret.add(baudrateVar);
        if (this.datenbitsVar!=null) ret.add(datenbitsVar);
        if (this.parityVar!=null) ret.add(parityVar);
        if (this.stopbitsVar!=null) ret.add(stopbitsVar);
        if (this.lowPegelVar!=null) ret.add(lowPegelVar);
        if (this.highPegelVar!=null) ret.add(highPegelVar);
        if (this.idlePegelVar!=null) ret.add(idlePegelVar);
        if (this.startIdleVar!=null) ret.add(startIdleVar);
        for (DigitalData d:data) 
            for (String v:d.getVars())
                ret.add(v);
        return ret;
    }


    @Override
    public double getSignal(double t) {

        // Until the leading idle bits end, the line sits at idlePegel; t is then shifted so that 0
        // is the first start bit.
        if (t<startIdle*TBit) return idlePegel;
        t-=startIdle*TBit;
        int nr=(int)(t/TFrame);
        // After the last frame the line returns to idle.
        if (nr>=dataWords.size()) return idlePegel;
        DigitalDataWord d=dataWords.get(nr);
        // bitnr is the slot within the frame: 0 is the start bit, and 1..datenbits carry word bits
        // 0..datenbits-1.
        int bitnr=(int)((t-nr*TFrame)/TBit);
        if (bitnr==0) return lowPegel;
        if (bitnr<=datenbits) {
            boolean b=d.getBit(bitnr-1);
            return b?highPegel:lowPegel;
        }
        // The parity slot is datenbits+1. With no parity the test becomes bitnr==datenbits, which
        // the branch above already handles, so control falls through to the stop level.
        if (bitnr==datenbits+(parity==0?0:1)) {
            // par starts true for odd parity and flips for each 1 bit. Even parity with three 1
            // bits ends true, so the parity bit is high and the frame holds four ones.
            boolean par=parity==1?true:false;
            for (int i=0;i<datenbits;i++) {
                boolean b=d.getBit(i);
                if (b) par=!par;
            }
            if (par) return highPegel;
            return lowPegel;
        }
        // The remaining slots up to the frame end are stop bits at highPegel, which may differ
        // from idlePegel.
        return highPegel;
    }

    @Override
    public double[] getMinMax(double tmin, double tmax) {
        double[] ret = new double[2];
        // Sorted because the RS232 defaults put the high level below the low one; idlePegel is not
        // part of the range.
        if (highPegel>lowPegel) {
            ret[0]=lowPegel;
            ret[1]=highPegel;
        } else {
            ret[0]=highPegel;
            ret[1]=lowPegel;
        }
        return ret;
    }


    @Override
    public void generateDatasets(LettoQuestion q) {
        // A dataset is added only for parameters given as variables; literal parameters need none.
        if (this.baudrateVar!=null)
            q.addDataset(baudrateVar,"I:1200,2400,4800,6000,7200,8400,9600,12000,13200,14400,15600,16800,18000,19200","Bd");
        if (this.datenbitsVar!=null)
            q.addDataset(datenbitsVar,"7,8,9","");
        if (this.highPegelVar!=null)
            q.addDataset(highPegelVar,"5,9,12,15","V");
        if (this.idlePegelVar!=null)
            q.addDataset(idlePegelVar,"0","V");
        if (this.lowPegelVar!=null)
            q.addDataset(lowPegelVar,"0","V");
        if (this.parityVar!=null)
            q.addDataset(parityVar,"S:E,O,N","");
        if (this.startIdleVar!=null)
            q.addDataset(startIdleVar,"I:1-10","");
        if (this.stopbitsVar!=null)
            q.addDataset(stopbitsVar,"1,1.5,2","");

        for (DigitalData d:data) 
            d.generateDatasets(q);
    }

    @Override
    public String getAngabe(String params) {
        String ret = "";
        // Builds the frame notation: literal 9600 Bd, 8 bits and parity 2 start "9600Bd, 8E",
        // followed by the stop-bit text. Variables appear as {name} placeholders.
        if (baudrateVar!=null)
            ret+="{"+baudrateVar+"}";
        else ret+=baudrate+"Bd";
        ret+=", ";
        if (datenbitsVar!=null)
            ret+="{"+datenbitsVar+"}";
        else ret+=datenbits;
        if (parityVar!=null)
            ret+="{"+parityVar+"}";
        else ret+=(parity==0)?"N":((parity%2)==0)?"E":"O";
        if (stopbitsVar!=null)
            ret+="{"+stopbitsVar+"}";
        else ret+=Werte.doubleToString(stopbits);
        return ret;
    }
}
