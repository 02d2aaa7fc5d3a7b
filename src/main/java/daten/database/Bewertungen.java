package daten.database;

import java.io.Serializable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Speichert die durch die Beurteilungen gespeicherte mögliche Punkte für eine bestimmte Bewertung
 *
 *
 */
@Entity
@Table(name = "bewertungen")
@NamedQueries({
        // Loads every rating of every assessment type, with no filter by parent.
        @NamedQuery(name = "Bewertungen.findAll", query = "SELECT b FROM Bewertungen b")
})
public class Bewertungen implements Serializable,Selectable, XMLsaveable {
    public static final String XMLTAG="Bewertungen";

    //auto generierte ID
    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private int id;

    @ManyToOne
    @JoinColumn(name = "idBeurteilungsart")
    @CascadeOnDelete
    private Beurteilungsart beurteilungsart;        //Beurteilungsart zu der die Bewertung gehört

    @Column(nullable = false, length = 100)
    private String symbol;    //Symbol für die Bewertung zB. 1, 2, 3, 4, 5

    //Text für die Anzeige dieser Bewertung
    private String text;

    // Starts at 0, so a rating built by the no-argument or XML constructor has a 0 threshold until
    // it is set.
    private double prozent=0;   //wieviel % der Punkte muss erreicht werden um diese Bewertung zu bekommen

    // A value of -1 is used to suppress the number input, as the constructor doc states.
    private double minProzent;   //ab wieviel % der Punkte bekommt man diese Note

    //******************************************************************************************************************
    //   Konstruktoren
    //******************************************************************************************************************

    @Override
    public String toString() {
        return symbol+" - "+this.prozent;
    }

    // Equality is by id alone, so two unsaved ratings, both with id 0, compare equal.
    @Override
    public boolean equals(Object obj) {
        //Prüfen ob obj ungültig
        if (obj==null) return false;
        if (getClass()!=obj.getClass()) return false;

        Bewertungen b=(Bewertungen) obj;
        return b.getId()==id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public Bewertungen(){
    }

    // Registers itself in the parent's rating list, so the parent must not be null.
    public Bewertungen(Beurteilungsart parent){
        this.beurteilungsart = parent;
        parent.getBewertungen().add(this);
    }

    /**
     * Konstruktor zum anlegen einer neuen Bewertung innerhalb eines einer Beurteilungsart
     *
     * @param symbol  das Symbol welches als Bewertung ausgegeben wird ... zB. 1,  2, 3, 4
     * @param text    der Clear-Text der die Bewertung ausgeschrieben wird ... zB. minderer Erfolg, 60%, 60 Punkte
     * @param prozent wieviel % der würde man für die Bewertung benötigen
     * @param minProzent wieviel Prozent benötigt man damit man die als Note bekommt (kann mit -1 abgespeichert werden um die Zahleneingabe zu unterdrücken
     * @param parent die Beurteilungsart in welche diese Bewertung gespeichert werden soll
     */
    public Bewertungen(String symbol,String text, double prozent, double minProzent,  Beurteilungsart parent) {
        this.symbol=symbol;
        this.text=text;
        this.prozent=prozent;
        this.minProzent=minProzent;
        this.beurteilungsart = parent;
        parent.getBewertungen().add(this);
    }

    // The copy is registered with the given parent and keeps id 0. It therefore becomes a new row
    // instead of sharing this rating's id.
    public Bewertungen clone(Beurteilungsart parent) {
        Bewertungen dest = new Bewertungen(parent);
        copy(dest, this);
        return dest;
    }

    // Copies only the value fields. The id and the owning assessment type of dest stay as they
    // were.
    public static void copy(Bewertungen dest, Bewertungen src) {
        dest.minProzent = src.minProzent;
        dest.prozent = src.prozent;
        dest.symbol = src.symbol;
        dest.text = src.text;
    }
    //******************************************************************************************************************
    //   Getter / Setter
    //******************************************************************************************************************
    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getProzent() {
        return prozent;
    }

    public void setProzent(double prozent) {
        this.prozent = prozent;
    }

    public Beurteilungsart getBeurteilungsart() {
        return beurteilungsart;
    }

    public void setBeurteilungsart(Beurteilungsart beurteilungsart) {
        this.beurteilungsart = beurteilungsart;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    // Returns a boxed value, while the field is a primitive double.
    public Double getMinProzent() {
        return minProzent;
    }

    // Unboxing a null argument throws a NullPointerException.
    public void setMinProzent(Double minProzent) {
        this.minProzent = minProzent;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    // Unlike the other constructors, this one does not add itself to the parent's rating list.
    // Unknown elements are ignored, and missing elements keep the field defaults.
    public Bewertungen(Node n,  XMLconfig conf, Beurteilungsart parent) {
        NodeList c = n.getChildNodes();
        this.beurteilungsart = parent;
        for (int i=0; i<c.getLength(); i++) {
            Node node=c.item(i);
            if (node.getNodeType()==Node.ELEMENT_NODE) {
                if (node.getNodeName().equals("id")) id=XMLnode.getIntNode(node);
                if (node.getNodeName().equals("minProzent")) minProzent=XMLnode.getDoubleNode(node);
                if (node.getNodeName().equals("prozent")) prozent=XMLnode.getDoubleNode(node);
                if (node.getNodeName().equals("symbol")) symbol=XMLnode.getCDataNode(node);
                if (node.getNodeName().equals("text")) text=XMLnode.getCDataNode(node);
            }
        }
    }
    // The element names written here must match those read by the XML constructor.
    @Override
    public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
        xml.add(XMLnode.tab(tabs) + "<" + XMLTAG+ ">\n");
        xml.add(XMLnode.XMLInt(tabs+1,"id",id));
        xml.add(XMLnode.XMLDouble(tabs+1,"minProzent",minProzent));
        xml.add(XMLnode.XMLDouble(tabs+1,"prozent",prozent));
        xml.add(XMLnode.XMLCData(tabs+1,"symbol",symbol));
        xml.add(XMLnode.XMLCData(tabs+1,"text",text));
        xml.add(XMLnode.tab(tabs) + "</"+XMLTAG+">\n");
    }
}
