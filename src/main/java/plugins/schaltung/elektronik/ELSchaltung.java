/*
 * Models a circuit as a left-to-right chain of ELElement stages and turns it into Maxima equation
 * scripts, random-value datasets, a TeX problem statement and a drawing. The constructor collects
 * the stages from a parsed element and runs optimize, which numbers the signal connectors that
 * link neighbouring stages and keeps the last stage's output connector in connector. getMaxima,
 * generateDatasets and getAngabe all derive variable names from component names and connector
 * names, so those three must agree. setSchaltungsParameter must run before calcS, because only it
 * fills the per-stage paintU and paintI flags that calcS reads. calcS must run before paintS,
 * which draws with the sizes calcS computed.
 */
package plugins.schaltung.elektronik;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.parser.Element;
import at.letto.math.parser.Separator;

import java.awt.Font;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plugins.SchaltungsPrintMode;
import plugins.schaltung.elektrotechnik.CalcableEL;
import plugins.schaltung.elektrotechnik.Schaltung;
import plugins.schaltung.zweipol.ZPObjektVariable;
import plugins.schaltung.zweipol.Zweipol;

public class ELSchaltung extends Schaltung {

  private double f; // Frequenz
  /**
   * Stages in drawing order: index 0 owns the circuit inputs (in.signal) and the last index owns
   * the circuit outputs (out.signal).
   */
  public Vector<ELElement> elElements;
  /**
   * Holds one flag per stage slot. Slot 0 means arrows at the circuit start, and slot k means
   * arrows after stage letter k ('a' = 1). Each true flag widens the layout by one column in
   * calcS.
   */
  Vector<Boolean> paintU;
  Vector<Boolean> paintI;

  /**
   * After optimize this is the output connector returned by the last stage's calcConnectors; its
   * gnd, Uneg, Upos, power and signal connectors drive datasets, layout and renaming.
   */
  public ELConnector connector;
  // Ausmaße
  public int eSh = 1;
  /**
   * Number of rows taken by supply lines above the stages, set by calcS.
   */
  public int pY = 0;
  public boolean DIN = false; // über den Parameter "din" gesetzt

  /**
   * A Separator yields one stage per non-null argument in order; any other element yields a single
   * stage. Every parseable object must be an ELElement or the cast fails.
   */
  public ELSchaltung(Element e) throws Exception {
    super();
    paintU = new Vector<Boolean>();
    paintI = new Vector<Boolean>();
    elElements = new Vector<ELElement>();
    if (e instanceof Separator) {
      for (Element a : ((Separator) e).getArguments()) {
        if (a != null)
          elElements.add((ELElement) a.getParseableObject());
      }
    } else {
      elElements.add((ELElement) e.getParseableObject());
    }
    // Placeholder only; optimize replaces it with the last stage's output connector.
    connector = new ELConnector();
    optimize();
  }

  /**
   * Steps run in a fixed order: brackets are removed before series/parallel reduction, then names
   * are assigned, then connectors are chained and numbered.
   */
  private void optimize() {
    for (int i = 0; i < elElements.size(); i++) {
      elElements.get(i).delKlammern();
    }

    // Artverwandte Elemente reduzieren
    for (int i = 0; i < elElements.size(); i++) {
      elElements.get(i).reduceSerPar();
    }

    // Namen setzen

    HashSet<String> names = new HashSet<String>(); // Gibt es schon ein Bauteil mit diesem Namen
    HashSet<String> Vnames = new HashSet<String>(); // Gibt es schon ein Objekt mit diesem Namen

    // All object names of every stage are gathered before any setNames call, so naming in an early
    // stage already sees the names used in later stages.
    for (int i = 0; i < elElements.size(); i++) {
      for (int j = 0; j < elElements.get(i).Z.size(); j++) {
        elElements.get(i).Z.get(j).getNames(Vnames);
      }
    }
    for (int i = 0; i < elElements.size(); i++) {
      for (int j = 0; j < elElements.get(i).Z.size(); j++) {
        elElements.get(i).Z.get(j).setNames(names, Vnames);
      }
    }

    // Signal-Verbindungsnummern neu setzen und Connectoren setzen
    ELConnector out = null;
    // Each stage receives the previous stage's output connector (null for the first) and returns
    // its own. Only the links between stages are renamed, consecutively over the whole chain:
    // links carrying 2 and then 1 signals are named "1", "2", "3". The last stage's outputs keep
    // their names.
    int nr = 0;
    for (int i = 0; i < elElements.size(); i++) {
      out = elElements.get(i).calcConnectors(out);
      if (i < elElements.size() - 1) {
        for (Connector c : out.signal) {
          nr++;
          c.name = "" + nr;
        }
      }
    }
    connector = out;

  }

  public double getF() {
    return f;
  }

  @Override
  public void calcBauteilListe(Vector<Zweipol> ZP) {
    // Each stage appends its components to ZP, so the list follows stage order.
    for (ELElement el : elElements)
      el.calcBauteilListe(ZP);
  }

  @Override
  public void generateDatasets(LettoQuestion q) {
    // Only variable components without a fixed value get a random range. R, C and L use their
    // origin name (for example an E12 value between 1k and 5k ohm), while sources use "U" or "I"
    // plus the name.
    for (Zweipol zx : getBauteilListe()) {
      if (zx instanceof ZPObjektVariable) {
        ZPObjektVariable zo = (ZPObjektVariable) zx;
        if (zo.getFixwert() == null) {
          switch (zx.getType()) {
          case R:
            q.addDataset(zx.getOriginName(), "E12:1k-5k", "Ohm");
            break;
          case C:
            q.addDataset(zx.getOriginName(), "E12:0.6u-3u", "F");
            break;
          case L:
            q.addDataset(zx.getOriginName(), "E12:1m-10m", "H");
            break;
          case UQ:
            q.addDataset("U" + zx.getName(), "3-15", "V");
            break;
          case IQ:
            q.addDataset("I" + zx.getName(), "0.005-0.1", "A");
            break;
          }
        }
      }
    }
    // Used circuit inputs get a voltage dataset; LC circuits also get a separate DC part named dcU
    // plus the connector name, which getMaxima reads.
    for (Connector c : elElements.get(0).in.signal) {
      if (c.used) {
        q.addDataset("U" + c.name, "3-10", "V");
        if (isLC()) {
          q.addDataset("dcU" + c.name, "3-10", "V");
        }
      }
    }
    for (Connector c : connector.power) {
      if (c.used) {
        q.addDataset("U" + c.name, "3-10", "V");
      }
    }
    // A supply with Udc of 0 gets the default of -15 V (Upos: 15 V); otherwise the fixed Udc value
    // is used as written.
    if (connector.Uneg.used) {
      if (connector.Uneg.Udc == 0)
        q.addDataset("U" + connector.Uneg.name, "-15", "V");
      else
        q.addDataset("U" + connector.Uneg.name, "" + connector.Uneg.Udc, "V");
    }
    if (connector.Upos.used) {
      if (connector.Upos.Udc == 0)
        q.addDataset("U" + connector.Upos.name, "15", "V");
      else
        q.addDataset("U" + connector.Upos.name, "" + connector.Upos.Udc, "V");
    }
    // The frequency is needed only in LC circuits, where getMaxima substitutes s=%i*2*%pi*f.
    if (isLC())
      q.addDataset("f", "100-2000", "Hz");
  }

  @Override
  public String getMaxima() {
    // Builds one equation list (GS...) and one unknown list (LV...) per analysis: plain for
    // Laplace, AP for DC, and NP, INF and S for the three switch analyses, which exist only when
    // switches are present. The variables of these analyses carry the prefixes "", dc, np, inf and
    // s.
    boolean isLC = isLC();
    int numberSwitches = numberSwitches();
    Vector<String> GS = new Vector<String>();
    Vector<String> LV = new Vector<String>();
    Vector<String> GSAP = new Vector<String>();
    Vector<String> LVAP = new Vector<String>();
    Vector<String> GSNP = new Vector<String>();
    Vector<String> LVNP = new Vector<String>();
    Vector<String> GSINF = new Vector<String>();
    Vector<String> LVINF = new Vector<String>();
    Vector<String> GSS = new Vector<String>();
    Vector<String> LVS = new Vector<String>();
    SchaltungsPrintMode mode = new SchaltungsPrintMode(true, true, true, true);

    for (int i = 0; i < elElements.size(); i++) {
      mode = mode.setIndex(i);
      SchaltungsPrintMode.POSITION position;
      if (i == 0)
        position = SchaltungsPrintMode.POSITION.LINKS;
      else if (i == elElements.size() - 1)
        position = SchaltungsPrintMode.POSITION.RECHTS;
      else
        position = SchaltungsPrintMode.POSITION.MITTE;
      mode.setPosition(position);
      ELElement el = elElements.get(i);
      GS.addAll(el.getMaximaGSVect(mode, CalcableEL.GSMODE.LAPLACE));
      GSAP.addAll(el.getMaximaGSVect(mode, CalcableEL.GSMODE.DC));
      if (numberSwitches > 0) {
        GSNP.addAll(el.getMaximaGSVect(mode, CalcableEL.GSMODE.SWITCH_NULL_PLUS));
        GSINF.addAll(el.getMaximaGSVect(mode, CalcableEL.GSMODE.SWITCH_INF));
        GSS.addAll(el.getMaximaGSVect(mode, CalcableEL.GSMODE.SWITCH_LAPLACE));
      }
      LV.addAll(el.getLoesungsVektor(mode, CalcableEL.GSMODE.LAPLACE));
      LVAP.addAll(el.getLoesungsVektor(mode, CalcableEL.GSMODE.DC));
      if (numberSwitches > 0) {
        LVNP.addAll(el.getLoesungsVektor(mode, CalcableEL.GSMODE.SWITCH_NULL_PLUS));
        LVINF.addAll(el.getLoesungsVektor(mode, CalcableEL.GSMODE.SWITCH_INF));
        LVS.addAll(el.getLoesungsVektor(mode, CalcableEL.GSMODE.SWITCH_LAPLACE));
      }

      // Every stage's output signal is an unknown voltage and current in each analysis. Connector
      // "1" gives U1, I1, dcU1 and dcI1, and also npU1, infU1, sU1 and their currents when
      // switches exist.
      for (Connector c : el.out.signal) {
        LV.add("U" + c.name);
        LVAP.add("dcU" + c.name);
        if (numberSwitches > 0) {
          LVNP.add("npU" + c.name);
          LVINF.add("infU" + c.name);
          LVS.add("sU" + c.name);
        }
        LV.add("I" + c.name);
        LVAP.add("dcI" + c.name);
        if (numberSwitches > 0) {
          LVNP.add("npI" + c.name);
          LVINF.add("infI" + c.name);
          LVS.add("sI" + c.name);
        }
      }
    }
    // Input currents are unknowns, while input voltages are not, because they come from datasets.
    for (Connector c : elElements.get(0).in.signal) {
      LV.add("I" + c.name);
      LVAP.add("dcI" + c.name);
      if (numberSwitches > 0) {
        LVNP.add("npI" + c.name);
        LVINF.add("infI" + c.name);
        LVS.add("sI" + c.name);
      }
    }
    // The circuit outputs are unloaded, so each output current is fixed to zero, for example
    // "I3=0" and "dcI3=0".
    for (Connector c : elElements.get(elElements.size() - 1).out.signal) {
      GS.add("I" + c.name + "=0");
      GSAP.add("dcI" + c.name + "=0");
      if (numberSwitches > 0) {
        GSNP.add("npI" + c.name + "=0");
        GSINF.add("infI" + c.name + "=0");
        GSS.add("sI" + c.name + "=0");
      }
    }

    // Declares s complex, then clears each unknown list with kill before its system is defined, so
    // earlier values of those names do not enter solve. maximaLoesung appends assignments that
    // read the named solution (L, LAP, ...).
    String ret = "declare(s,complex)$";

    ret += "kill(" + killLV(LV) + ")";
    ret += "$GS:" + maximaGS(GS);
    ret += "$LV:" + maximaLV(LV);
    ret += "$L:solve(GS,LV)";
    ret += maximaLoesung(LV, "L");
    // Without L or C the DC input equals the plain input voltage, so the DC system gets its given
    // values from the first system's inputs.
    if (!isLC)
      for (Connector c : elElements.get(0).in.signal) {
        // kein Wechselstrom => Gleichstrom ohne s
        ret += "$dcU" + c.name + ":U" + c.name;
      }
    ret += "$kill(" + killLV(LVAP) + ")";
    ret += "$GSAP:" + maximaGS(GSAP);
    ret += "$LVAP:" + maximaLV(LVAP);
    ret += "$LAP:solve(GSAP,LVAP)";
    ret += maximaLoesung(LVAP, "LAP");

    // All three switch analyses use the DC input voltage as their given input value.
    if (numberSwitches > 0) {
      for (Connector c : elElements.get(0).in.signal) {
        ret += "$npU" + c.name + ":dcU" + c.name;
        ret += "$infU" + c.name + ":dcU" + c.name;
        ret += "$sU" + c.name + ":dcU" + c.name;
      }

      ret += "$kill(" + killLV(LVNP) + ")";
      ret += "$GSNP:" + maximaGS(GSNP);
      ret += "$LVNP:" + maximaLV(LVNP);
      ret += "$LNP:solve(GSNP,LVNP)";
      ret += maximaLoesung(LVNP, "LNP");
      ret += "$kill(" + killLV(LVINF) + ")";
      ret += "$GSINF:" + maximaGS(GSINF);
      ret += "$LVINF:" + maximaLV(LVINF);
      ret += "$LINF:solve(GSINF,LVINF)";
      ret += maximaLoesung(LVINF, "LINF");
      ret += "$kill(" + killLV(LVS) + ")";
      ret += "$GSS:" + maximaGS(GSS);
      ret += "$LVS:" + maximaLV(LVS);
      ret += "$LS:solve(GSS,LVS)";
      ret += maximaLoesung(LVS, "LS");
    }
    // The transfer ratio G is defined only for exactly one input and one output, for example
    // G:U3/U followed by the input connector name.
    if (elElements.get(0).in.signal.size() == 1 && elElements.get(elElements.size() - 1).out.signal.size() == 1) {
      ret += "$" + "G:U" + elElements.get(elElements.size() - 1).out.signal.get(0).name + "/U"
          + elElements.get(0).in.signal.get(0).name;
    }

    String s = "s=%i*2*%pi*f";
    // In LC circuits each unknown is evaluated at s=j·2πf and split up. For U1 this gives cU1 as
    // well as absU1, argU1, reU1 and imU1.
    if (isLC) {
      for (String l : LV) {
        ret += "$c" + l + ":ratsimp(ev(" + l + "," + s + "))";
        ret += "$abs" + l + ":cAbs(c" + l + ")$arg" + l + ":cArg(c" + l + ")";
        ret += "$re" + l + ":cRe(c" + l + ")$im" + l + ":CIm(c" + l + ")";
      }
    }
    // Prints the size of each system to standard output, so the equation count can be compared
    // with the unknown count.
    System.out.println("Gleichungssystem mit " + GS.size() + " Gleichungen und " + LV.size() + " unbekannten");
    System.out.println("Gleichungssystem DC mit " + GSAP.size() + " Gleichungen und " + LVAP.size() + " unbekannten");
    if (numberSwitches > 0) {
      System.out.println("Gleichungssystem NP mit " + GSNP.size() + " Gleichungen und " + LVNP.size() + " unbekannten");
      System.out
          .println("Gleichungssystem INF mit " + GSINF.size() + " Gleichungen und " + LVINF.size() + " unbekannten");
      System.out.println("Gleichungssystem Schalt mit " + GSS.size() + " Gleichungen und " + LVS.size() + " unbekannten");
    }

    return ret;

  }

  @Override
  public String toString() {
    // Produces "ELSchaltung(" followed by the stage strings separated by commas and a closing
    // bracket.
    String ret = "";
    for (ELElement el : elElements) {
      String s = el.toString();
      if (ret.length() == 0)
        ret = "ELSchaltung(" + s;
      else
        ret += "," + s;
    }
    ret += ")";
    return ret;
  }

  @Override
  public void calcS(SchaltungsPrintMode printmode) {
    // Versorgungsleitungen oben platzieren:
    Sb = 3; // Spannungsversorgung, 0, Uneg, Upos
    pY = 0;
    if (connector.Upos.view) {
      connector.Upos.position = pY + 0.5;
      pY++;
    }
    for (Connector c : connector.power) {
      c.position = pY + 0.5;
      pY++;
    }
    eSh = 0;
    for (int i = 0; i < elElements.size(); i++) {
      ELElement el = elElements.get(i);
      // Gives each stage a back reference to this circuit before its own layout runs.
      el.circuit = this;
      printmode = printmode.setIndex(i);
      printmode = printmode.setPosition(i == 0 ? SchaltungsPrintMode.POSITION.LINKS
          : (i == elElements.size() - 1) ? SchaltungsPrintMode.POSITION.RECHTS : SchaltungsPrintMode.POSITION.MITTE);
      el.calcS(printmode);
      eSh = Integer.max(eSh, el.getSh());
      Sb += el.getSb();
      // Needs paintI and paintU to hold at least one entry per stage, which only
      // setSchaltungsParameter provides.
      if (paintI.get(i))
        Sb++;
      if (paintU.get(i))
        Sb++;
    }
    // Total height is the supply rows plus the tallest stage, plus one row each below for visible
    // gnd and Uneg lines.
    Sh = pY + eSh;
    if (connector.gnd.view) {
      Sh++;
      connector.gnd.position = Sh + 0.5;
    }
    if (connector.Uneg.view) {
      Sh++;
      connector.Uneg.position = Sh + 0.5;
    }
    // The second pass places connectors only after eSh is known for all stages, using pY as the
    // vertical offset.
    printmode = printmode.setSh(eSh);
    for (int i = 0; i < elElements.size(); i++) {
      ELElement el = elElements.get(i);
      printmode = printmode.setIndex(i);
      printmode = printmode.setPosition(i == 0 ? SchaltungsPrintMode.POSITION.LINKS
          : (i == elElements.size() - 1) ? SchaltungsPrintMode.POSITION.RECHTS : SchaltungsPrintMode.POSITION.MITTE);
      el.calcConnectorsS(printmode, pY);
    }
  }

  @Override
  public void paintS(Graphics2D g, int x, int y, int M, SchaltungsPrintMode printmode, int w) {
    Font font = g.getFont();
    x = 0;
    y = 0;
    printmode = printmode.setSh(eSh);
    g.setFont(new Font(font.getFamily(), font.getStyle(), (M * 5) / 10));
    // Powerversorgung
    connector.Upos.paintLine(g, Sb - 2, M);
    connector.gnd.paintLine(g, Sb - 2, M);
    connector.Uneg.paintLine(g, Sb - 2, M);
    for (Connector c : connector.power)
      c.paintLine(g, Sb - 2, M);

    x = 2 * M;
    for (int i = 0; i < elElements.size(); i++) {
      printmode = printmode.setIndex(i);
      g.setFont(new Font(font.getFamily(), font.getStyle(), (M * 5) / 10));

      ELElement el = elElements.get(i);
      SchaltungsPrintMode.POSITION position = SchaltungsPrintMode.POSITION.MITTE;
      if (i == 0)
        position = SchaltungsPrintMode.POSITION.LINKS;
      if (i == elElements.size() - 1)
        position = SchaltungsPrintMode.POSITION.RECHTS;
      el.setSh(Sh);
      // The last stage is drawn with the middle position instead of the right one when an arrow
      // flag is set for its slot.
      if (position == SchaltungsPrintMode.POSITION.RECHTS && (paintI.get(i) || paintU.get(i)))
        position = SchaltungsPrintMode.POSITION.MITTE;
      printmode = printmode.setPosition(position);
      // Input terminals are drawn at the left edge of the first stage and output terminals at the
      // right edge of the last stage.
      if (i == 0) {
        for (Connector c : el.in.signal)
          c.paintSignalInput(g, x, M);
      }
      if (i == elElements.size() - 1) {
        for (Connector c : el.out.signal)
          c.paintSignalOutput(g, x + el.Sb * M, M);
      }
      el.paintS(g, x, y, M, printmode.setPosition(position), w);
      x += el.Sb * M;
    }
    g.setFont(font);
  }

  @Override
  public Zweipol getZweipol(String name) {
    for (int i = 0; i < elElements.size(); i++) {
      ELElement el = elElements.get(i);
      Zweipol zy = el.getZweipol(name);
      if (zy != null) {
        return zy;
      }
    }
    return null;
  }

  @Override
  public void setSchaltungsParameter(String[] params) {
    Vector<Connector> cc = new Vector<Connector>();
    cc.add(connector.gnd);
    cc.add(connector.Uneg);
    cc.add(connector.Upos);
    for (Connector c : connector.power)
      cc.add(c);
    for (Connector c : connector.signal)
      cc.add(c);
    paintU = new Vector<Boolean>();
    paintI = new Vector<Boolean>();
    // The "|| i == 0" condition keeps slot 0 present even when there are no stages, so
    // start-of-circuit arrows can always be set.
    for (int i = 0; i < elElements.size() || i == 0; i++) {
      paintU.add(false);
      paintI.add(false);
    }
    for (int i = 1; i < params.length; i++) {
      String param = params[i];
      String[] werte = param.split(",");
      for (String wert : werte) {
        // "R1:Ra" ends in a digit and renames only R1. "R:X" replaces the prefix in every matching
        // name, so R1 and R2 become X1 and X2.
        if (wert.matches("^.+:.+$")) {
          // alt:neu - Name mit Ziffer am Ende benennt ein einzelnes Bauteil um,
          // sonst wird das Präfix bei allen passenden Bauteilen ersetzt
          String[] pair = wert.split(":");
          if (pair.length == 2 && pair[0].length() > 0 && pair[1].length() > 0) {
            if (pair[0].matches("^.*\\d+$")) {
              Zweipol zx = getZweipol(pair[0]);
              if (zx != null)
                zx.setName(pair[1]);
            } else {
              for (Zweipol zp : getBauteilListe()) {
                if (zp.getName().startsWith(pair[0])) {
                  zp.setName(pair[1] + zp.getName().substring(pair[0].length()));
                }
              }
            }
          }
        } else if (wert.startsWith("U") || wert.startsWith("I")) {
          // Rename form with groups alt, neu and par. Connectors with the old name are marked
          // first; only when none matches do the component and its counterpart in ZpRed receive
          // the arrow settings and the new name.
          Pattern p = Zweipol.ZPrenamePattern;
          Matcher m;
          if ((m = p.matcher(wert)).find()) {
            String namealt = m.group("alt");
            String nameneu = m.group("neu");
            String pars = m.group("par");
            if (pars == null)
              pars = "";
            // Flag characters: "?" hides the name, "_" underlines, "!" prints the value, "/" sets
            // ZDflip and "-" hides the arrow.
            Zweipol.PaintPfeil show = new Zweipol.PaintPfeil(true);
            if (pars.contains("?"))
              show.printname = false;
            if (pars.contains("_"))
              show.underline = true;
            if (pars.contains("!"))
              show.printwert = true;
            if (pars.contains("/"))
              show.ZDflip = true;
            if (pars.contains("-"))
              show.printPfeil = false;
            boolean found = false;
            for (Connector c : cc) {
              if (namealt.equals(c.name)) {
                if (wert.startsWith("U")) {
                  c.paintU = true;
                  c.alternativNameU = nameneu;
                  found = true;
                }
                if (wert.startsWith("I")) {
                  c.paintI = true;
                  c.alternativNameI = nameneu;
                  found = true;
                }
              }
            }
            if (!found) {
              Zweipol zx = getZweipol(namealt);
              Zweipol zxRed = null;
              if (ZpRed != null) {
                zxRed = ZpRed.getZweipol(namealt);
              }
              if (zx != null) {
                if (wert.startsWith("U")) {
                  zx.PaintUPfeil = show;
                  zx.alternativNameU = nameneu;
                }
                if (wert.startsWith("I")) {
                  zx.PaintIPfeil = show;
                  zx.alternativNameI = nameneu;
                }
              }
              if (zxRed != null) {
                if (wert.startsWith("U")) {
                  zxRed.PaintUPfeil = show;
                  zxRed.alternativNameU = nameneu;
                }
                if (wert.startsWith("I")) {
                  zxRed.PaintIPfeil = show;
                  zxRed.alternativNameI = nameneu;
                }
              }
            }
          } else {
            // Plain-name form: a named component gets the arrow, an empty name marks the circuit
            // start, and a single letter marks the slot after that stage.
            p = Zweipol.ZPnamePatternDS;
            if ((m = p.matcher(wert)).find()) {
              String nam = m.group("name");
              String pars = m.group("par");
              Zweipol.PaintPfeil show = new Zweipol.PaintPfeil(true);
              if (pars.contains("?"))
                show.printname = false;
              if (pars.contains("_"))
                show.underline = true;
              if (pars.contains("!"))
                show.printwert = true;
              if (pars.contains("/"))
                show.ZDflip = true;
              if (pars.contains("-"))
                show.printPfeil = false;
              Zweipol zx = getZweipol(nam);
              if (zx != null) {
                if (wert.startsWith("U")) {
                  zx.PaintUPfeil = show;
                }
                if (wert.startsWith("I")) {
                  zx.PaintIPfeil = show;
                }
              } else {
                if (nam.length() == 0) {
                  // Pfeile am Anfang der Schaltung
                  if (wert.startsWith("U")) {
                    paintU.set(0, true);
                  }
                  if (wert.startsWith("I")) {
                    paintI.set(0, true);
                  }
                } else if (nam.length() == 1) {
                  // Pfeile nach dem Element a, b, c, ...
                  char c = nam.charAt(0);
                  // 'a' maps to slot 1 and 'b' to slot 2. Slots at or beyond paintU.size() are
                  // ignored, so with 3 stages only 'a' and 'b' are accepted.
                  int ci = c - 'a' + 1;
                  if (ci > 0 && ci < paintU.size()) {
                    if (wert.startsWith("U"))
                      paintU.set(ci, true);
                    if (wert.startsWith("I"))
                      paintI.set(ci, true);
                  }
                }
              }
            }
          }
        } else {
          if (wert.equals("u")) {
            UIunderline = true;
          } else if (wert.equalsIgnoreCase("din")) {
            DIN = true;
          }
        }
      }
    }
  }

  @Override
  public String getAngabe(String params) {
    String ret = "";
    String komma = "";
    for (Zweipol zx : getBauteilListe()) {
      if (zx instanceof ZPObjektVariable) {
        ZPObjektVariable zo = (ZPObjektVariable) zx;
        if (zo.getFixwert() == null) {
          switch (zx.getType()) {
          case R:
            if (!zo.isGesucht())
              ret += komma + "$" + zo.getTexBezeichner() + "={" + zx.getOriginName() + "}$";
            komma = KOMMA;
            break;
          case C:
            if (!zo.isGesucht())
              ret += komma + "$" + zo.getTexBezeichner() + "={" + zx.getOriginName() + "}$";
            komma = KOMMA;
            break;
          case L:
            if (!zo.isGesucht())
              ret += komma + "$" + zo.getTexBezeichner() + "={" + zx.getOriginName() + "}$";
            komma = KOMMA;
            break;
          case UQ:
            if (!zo.isGesucht())
              ret += komma + "$U_{" + zo.getName() + "}={U" + zx.getName() + "}$";
            komma = KOMMA;
            break;
          case IQ:
            if (!zo.isGesucht())
              ret += komma + "$I_{" + zo.getName() + "}={I" + zx.getName() + "}$";
            komma = KOMMA;
            break;
          }
        }
      }
    }
    // Connector entries always start with ", ", even when no component entry came before.
    for (Connector c : elElements.get(0).in.signal) {
      if (c.used) {
        ret += ", $U_{" + c.name + "}={U" + c.name + "}$";
        if (isLC()) {
          ret += ", $U_{" + c.name + ",DC}={dcU" + c.name + "}$";
        }
      }
    }
    for (Connector c : connector.power) {
      if (c.used) {
        ret += ", $U_{" + c.name + "}={U" + c.name + "}$";
      }
    }
    if (connector.Upos.used) {
      ret += ", $U_{" + connector.Upos.name + "}={U" + connector.Upos.name + "}$";
    }
    if (connector.Uneg.used) {
      ret += ", $U_{" + connector.Uneg.name + "}={U" + connector.Uneg.name + "}$";
    }
    if (isLC()) {
      ret += ", $f={f}$";
    }
    return ret;
  }

  @Override
  public boolean isLinear() {
    for (ELElement el : elElements) {
      if (!el.isLinear())
        return false;
    }
    return true;
  }
  
  @Override
  public int numberSwitches() {
    int ret=0;
    for (ELElement el : elElements) {
      ret += el.numberSwitches();
    }
    return ret;
  }

  @Override
  public boolean isLC() {
    for (ELElement el : elElements) {
      if (el.isLC())
        return true;
    }
    return false;
  }
}
