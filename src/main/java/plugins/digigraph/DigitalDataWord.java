package plugins.digigraph;

import java.math.BigInteger;

/**
 * One data word of a signal, read bit by bit.
 */
public class DigitalDataWord {
    protected BigInteger wert;

    public DigitalDataWord(BigInteger wert) {
        this.wert = wert;
    }

    /** @return Bit nr (0 = LSB) des Datenworts */
    public boolean getBit(int nr) {
        // testBit reads a negative value in two's complement, so -1 gives true for every nr.
        return wert.testBit(nr);
    }
}
