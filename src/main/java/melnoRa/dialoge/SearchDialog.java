/*
 * Searches questions for a dialog bound to one view. doSearch builds a JPQL query from the title,
 * text and competence fields, where each field is split into terms combined by its own UND/ODER
 * setting and the field groups are joined by the outer logik. The query is limited to the selected
 * question types and every term is bound as a like parameter. With outer UND, the user and
 * category fields then filter the result by category path. loadQuestion hands a found question to
 * the injected TreeBean to select it in the tree.
 */
package melnoRa.dialoge;

import daten.database.Category;
import daten.database.Question;
import daten.database.QuestionType;
import daten.database.Selectable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import melnoRa.neu.TreeBean;

@Named(value = "search")
@ViewScoped
public class SearchDialog implements Serializable {
	
    public static enum Logik implements Selectable {
        UND,
        ODER;
        
        @Override public String getText() {return toString();}

        @Override public int getId() {return ordinal();}
    }

    public List<Logik> getLogikValues() {
		return Arrays.asList(Logik.values());
	}
   
	/**
	 * Outer connector between the field groups; it also decides whether the category/user filter
	 * runs after the query.
	 */
	private Logik logik=Logik.UND;
	
	private static final long serialVersionUID = -1L;

    @PersistenceContext
    private EntityManager em;
	
	@Resource private UserTransaction utx;

	@Inject TreeBean tree; 
 
	private String title   = "";
	private Logik  titelLogik   = Logik.UND;
	private String kompetenz="";
	private Logik  kompetenzLogik   = Logik.UND;
	private String text    = "";
	private Logik  textLogik   = Logik.UND;
	/**
	 * user and category are never part of the JPQL; their terms are only matched against category
	 * paths after the query.
	 */
	private String user    = "";
	private String category= "";
	
	private List<Question> result = null;
	
	public List<QuestionType> getFrageTypen() {
		return frageTypen;
	}

	public void setFrageTypen(List<QuestionType> frageTypen) {
		this.frageTypen = frageTypen;
	}

	private List<QuestionType> selTypen=new ArrayList<QuestionType>();
	/**
	 * The six types offered for selection; init preselects all of them.
	 */
	private List<QuestionType> frageTypen = Arrays.asList(
			QuestionType.MoodleClozeCalc,
			QuestionType.MoodleMatching,
			QuestionType.MoodleMultichoice,
			QuestionType.MoodleEssay,
			QuestionType.MoodleCalculated,
			QuestionType.MoodleCloze
			);
	
	
	
	@PostConstruct
	public void init() {
		// selTypen then refers to the same list as frageTypen until the form replaces it through
		// setSelTypen.
		selTypen=frageTypen;
	}
	
	/**
	 * Both are rebuilt by each doSearch; addSql appends to sql and reads verkn as the connector
	 * between groups.
	 */
	private String sql= "";
	private String verkn="";
	// Werte der Suchbegriffe, gebunden als Parameter :p0, :p1, ...
	private List<String> sqlParams = new ArrayList<String>();
	
   /**
    * Returns the connector padded with spaces so it can be appended directly between two
    * conditions.
    */
   private String getLogikSql(Logik logik) {
    	String verkn="";
        switch (logik) {
    		case ODER:
    			verkn = " or ";
    			break;
    		case UND:
    			verkn = " and ";
    			break;
    	}		
        return verkn;
    }
    
    
	public void doSearch() {
				
		// The reset matters because addSql numbers parameters by the list size, so leftovers from
		// a previous search would shift every :pN.
		sql="";
		verkn="";
		sqlParams = new ArrayList<String>();
		verkn = getLogikSql(logik);
		
		// user and category do not count here, since they only filter an existing result.
		if (kompetenz.isEmpty() && text.isEmpty() && title.isEmpty()) {
			Msg.err("Alle Suchfelder sind leer", "Geben Sie bitte ihre Suchbegriffe in die Suchfelder ein und starten Sie dann die Suchee erneut");
			return;
		}
			
		// The inner join on moodleTexte drops questions without any text entry; the left joins
		// over subquestions, categories and competence links repeat a question per row, which
		// distinct collapses. The open bracket is closed after the three addSql calls.
		sql="select distinct q from Question q left join q.subQuestions sq join q.moodleTexte t left join q.categories c left join sq.kompetenzenLink kl left join kl.kompetenz k where q.questionType in :qTyp and (";
		
		// Example: title "ohm", empty text, kompetenz "spannung strom" with kompetenzLogik ODER
		// and logik UND give ((q.name like :p0 ) and (k.kompetenz like :p1  or k.kompetenz like
		// :p2 ) ) with %ohm%, %spannung% and %strom%.
		addSql("q.name"    ,title   ,titelLogik);
		addSql("t.text"    ,text    ,textLogik);
		addSql("k.kompetenz",kompetenz,kompetenzLogik);
		sql+=")";
		
		
		// selTypen is copied into a new Vector, which is bound to :qTyp for the in condition.
		Vector<QuestionType> typen = new Vector<QuestionType>();
		for (QuestionType t:selTypen) {
			typen.add(t);
		}		
		
		TypedQuery<Question> query = em.createQuery(sql,Question.class).setParameter("qTyp",typen);
		for (int p=0;p<sqlParams.size();p++) {
			query.setParameter("p"+p, sqlParams.get(p));
		}
		result=query.getResultList();
		
		// With ODER both fields are ignored. Their terms are pooled and split at commas and
		// spaces; a question stays only if its category path contains at least one term, so here
		// questions without a category are always removed.
		if ( (!category.isEmpty() || !user.isEmpty()) && logik==Logik.UND ) {	
			String t[]=(category+","+user).replaceAll(",", " ").split(" ");
            Iterator<Question> i = result.iterator();
            Question q;
            while (i.hasNext()) {
            	q=i.next();
            	boolean found=false;
      	        Category c= q.getCategory();
            	if (c!=null) {
            		for (String x:t) {
            			x=x.trim();
            			if (!x.isEmpty()) {
            				String path = c.getCategoryPath();
            				if (path!=null) {
            					if (path.contains(x)) {
            						found=true;
            						break;
            					}
            				}
            			}
            		}
            	}
            	if (!found) i.remove();
            }
		}
		// result remains a list even when empty, next to the warning.
		if (result.size()==0) {
			Msg.warn("Es konnten mit den definierten Suchkriterien keine Fragen gefunden werden.","\u00c4ndern Sie bitte die Suchkriterien!");
		}
	}
	
	/**
	 * Adds one parenthesised group for a field, from the second on after the outer connector. Commas and spaces
	 * split the input into terms; each non-empty term becomes "feld like :pN" with the value
	 * %term%. Example: "ohm, watt" with ODER becomes (q.name like :p0 or q.name like :p1) with
	 * %ohm% and %watt%.
	 */
	private void addSql(String feld,String param, Logik verknuepfungIntern) {
		// An empty field adds nothing, neither a group nor a connector.
		if (param.isEmpty()) return;
		// The first group follows the bracket that doSearch opens after the type condition.
		sql+=""+(sql.endsWith("(")?"":verkn);
		boolean firstText = true;
		sql+="(";
		
		String t[]=param.replaceAll(",", " ").split(" ");		
		for (String x:t) {
			x=x.trim();
			if (!x.isEmpty()) {
				sql+=""+(firstText?"":getLogikSql(verknuepfungIntern));
				sql+=feld+ " like :p"+sqlParams.size()+" ";
				sqlParams.add("%"+x+"%");
				firstText = false;
			}
		}
		sql+=") ";
	}
		
    /**
     * A question without a category cannot be located in the tree, so it is rejected with an
     * error; otherwise TreeBean selects its category node and the question.
     */
    public void loadQuestion(Question q) {
    	if (q.getCategory()==null) {
			Msg.err("Abbruch", "Diese Frage wurde in keiner User-Kategorie gefunden");
    		return;
    	}
		tree.selectNodeQuestion(q.getCategory(),q);
    }
    
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title;}

	public String getKompetenz() { return kompetenz; }
	public void setKompetenz(String kompetenz) { this.kompetenz = kompetenz; }

	public String getText() { return text; }
	public void setText(String text) { this.text = text; }

	public List<Question> getResult() { return result;}
	public void setResult(List<Question> result) { this.result = result;}

	public String getUser() { return user;}
	public void setUser(String user) { this.user = user; }

	public String getCategory() { return category; }
	public void setCategory(String category) { this.category = category; }

	public Logik getLogik() {return logik;}
	public void setLogik(Logik logik) {this.logik = logik;}

	public Logik getTextLogik() {return textLogik;}
	public void setTextLogik(Logik textLogik) {this.textLogik = textLogik;}

	public Logik getKompetenzLogik() {return kompetenzLogik;}
	public void setKompetenzLogik(Logik kompetenzLogik) { this.kompetenzLogik = kompetenzLogik;	}

	public Logik getTitelLogik() {return titelLogik;}
	public void setTitelLogik(Logik titelLogik) {	this.titelLogik = titelLogik;	}

	public List<QuestionType> getSelTypen() {return selTypen;}
	public void setSelTypen(List<QuestionType> selTypen) {this.selTypen = selTypen;	}

  
}
