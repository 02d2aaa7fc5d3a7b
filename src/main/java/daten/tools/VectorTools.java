package daten.tools;

import java.util.Random;

/**
 * Zahlenfolgen für das Mischen von Antworten und zufällige Auswahl.
 */
public class VectorTools {

    private static final Random rnd = new Random();

    /** 0, 1, ..., n-1 */
    public static int[] getSortedZahlen(int n) {
        // A negative n gives an empty array instead of a NegativeArraySizeException.
        int[] z = new int[Math.max(n, 0)];
        for (int i = 0; i < z.length; i++) z[i] = i;
        return z;
    }

    /** Die Zahlen 0 bis n-1 in zufälliger Reihenfolge */
    public static int[] getZufallszahlen(int n) {
        int[] z = getSortedZahlen(n);
        for (int i = z.length - 1; i > 0; i--) {
            // j ranges over 0..i inclusive, so an element may stay in place and every order is
            // equally likely (Fisher-Yates). nextInt(i) would never leave an element where it is.
            int j = rnd.nextInt(i + 1);
            int t = z[i]; z[i] = z[j]; z[j] = t;
        }
        return z;
    }

    /** Zufällige ganze Zahl von min (inklusive) bis max (exklusive) */
    public static int random(int min, int max) {
        // max must be greater than min. nextInt throws IllegalArgumentException when max - min is
        // zero or negative.
        return min + rnd.nextInt(max - min);
    }
}
