package plugins.schaltung.zweipol;

import at.letto.math.parser.parse.ParseableClass;

/**
 * The variable a part was written with, e.g. R12 in "R12+C1". parserElement holds the parser's
 * Variable; its text becomes the origin name of the part (the name of its value in the question).
 */
public class ZPVariable extends ParseableClass {
}
