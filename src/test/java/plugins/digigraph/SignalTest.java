package plugins.digigraph;

import at.letto.math.VarHash;
import org.junit.jupiter.api.Test;

import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

class SignalTest {

    /** Pegel an den Zeitpunkten (i+0.5)*dt als Folge von 0/1 (5 V = 1) */
    static String pegel(Signal s, double t0, double dt, int n) {
        StringBuilder sb = new StringBuilder();
        // Sampling in the middle of each interval keeps every sample off the edges, and 2.5 V
        // splits 0 V from 5 V.
        for (int i = 0; i < n; i++) sb.append(s.getSignal(t0 + (i + 0.5) * dt) > 2.5 ? '1' : '0');
        return sb.toString();
    }

    static Signal spi(SignalSPI.SIGNAL line) {
        Vector<Vector<String>> pars = Signal.parsePars("[100k,3][0x55,'A'][0]");
        SignalSPI s = new SignalSPI(line, line.name(), pars);
        s.setWerte(new VarHash());
        s.getTmax();
        return s;
    }

    @Test
    void spiMode3SendetMsbZuerstMitFallenderFlanke() {
        // Each line is its own signal built from the same parameters, so all of them share one
        // time axis.
        Signal sck = spi(SignalSPI.SIGNAL.SCK), mosi = spi(SignalSPI.SIGNAL.MOSI), ss = spi(SignalSPI.SIGNAL.SS);
        double th = 5e-6; // halbe Taktperiode bei 100 kHz
        // 180 µs is 36 half periods of 5 µs.
        assertEquals(180e-6, sck.getTmax(), 1e-12);
        assertEquals("1010", pegel(sck, 0, th, 4));        // CPOL=1: Ruhepegel high
        // CPHA=1: Bit k liegt in den Halbperioden 2k+1 und 2k+2; 0x55 und 'A'=0x41, MSB zuerst
        assertEquals("0101010101000001", pegel(mosi, th, 2 * th, 16));
        assertEquals(0.0, spi(SignalSPI.SIGNAL.MISO).getSignal(3 * th));
        // The 16 bits take 32 half periods (160 µs), so SS is high again at 34 half periods.
        assertEquals(5.0, ss.getSignal(-th));             // SS aktiv low nur während der Übertragung
        assertEquals(0.0, ss.getSignal(th));
        assertEquals(5.0, ss.getSignal(34 * th));
        assertEquals("CPOL=1, CPHA=1, $f={100000.0,Hz}$", sck.getAngabe(""));
    }

    @Test
    void uart8N1SendetStartbitDatenLsbZuerstUndStopbit() {
        SignalUART s = new SignalUART(SignalUART.UARTMODE.UART, "TxD", Signal.parsePars("[9600,8,n,1]['Hi']"));
        s.setWerte(new VarHash());
        double tBit = 1.0 / 9600;
        // Two characters of 10 bits each (start, 8 data, stop). The 21st sample lies after the end
        // and must show the idle level 1.
        assertEquals(20 * tBit, s.getTmax(), 1e-12);
        // 'H'=0x48 und 'i'=0x69: Start 0, 8 Datenbits LSB zuerst, Stop 1, danach Ruhepegel 1
        assertEquals("0000100101" + "0100101101" + "1", pegel(s, 0, tBit, 21));
        assertEquals("9600Bd, 8N1", s.getAngabe(""));
    }
}
