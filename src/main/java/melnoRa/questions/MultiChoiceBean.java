/*
 * Session-scoped bean that prepares the question currently open in LettoWeb for a multiple-choice
 * editing view and tracks the chosen display mode. getZuordnungen fetches that question and passes
 * it to setQuestion. For Moodle multichoice or true/false questions, setQuestion pads the first
 * subquestion to 20 answers without marking the question as edited. changeView cycles the mode
 * through the Anzeige constants in declaration order.
 */
package melnoRa.questions;

import daten.database.Answer;
import daten.database.Question;
import daten.database.QuestionType;
import daten.database.SubQuestion;

import java.io.Serializable;
import java.util.ArrayList;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;

import melnoRa.LettoWeb;

@Named("multichoice")
@SessionScoped
public class MultiChoiceBean implements Serializable {
	private static final long serialVersionUID = 7594841584616137280L;
	
	@Inject
	LettoWeb makeLetto;
	
    private ArrayList<Answer> zuordnungen;
    private Question q;


    public static enum Anzeige {
    	CheckboxFeedback,Checkbox,ProzentFeedback,Prozent;
    	/**
    	 * Cached once, because values() returns a fresh array on each call.
    	 */
    	private static Anzeige[] vals = values();
    	public Anzeige next()
        {
            // Wraps around: from Prozent (ordinal 3), (3+1) % 4 = 0 gives CheckboxFeedback again.
            return vals[(this.ordinal()+1) % vals.length];
        }
    }

    @PostConstruct
    public void init() {
    }
    
    public MultiChoiceBean.Anzeige[] getDisplays() {
    	return MultiChoiceBean.Anzeige.values();
    }

    public void setQuestion(Question q) {
    	setQ(q);
    	// q must not be null. Questions of other types are only stored, without padding.
    	if (q.getQuestionType()==QuestionType.MoodleMultichoice || q.getQuestionType()==QuestionType.MoodleTrueFalse) {
    		SubQuestion sq = q.getFirstSubquestion();
    		boolean changed = q.isChanged();
    		// die erste Teilfrage mit leeren Antworten auf 20 Antworten auffüllen
		    while (q.getFirstSubquestion().getAnswers().size() < 20) q.getFirstSubquestion().getAnswers().add(new Answer(sq));
		    // The padding answers should not count as an edit, so the changed flag is set back to
		    // its value before.
		    q.setChanged(changed);
    	}
    }


    public void writeToQuestion() {
    }
    
    private MultiChoiceBean.Anzeige view = MultiChoiceBean.Anzeige.CheckboxFeedback;
    
    public void changeView() {
    	this.view=this.view.next();
    }
    
	public MultiChoiceBean.Anzeige getView() {
		return view;
	}

	public void setView(MultiChoiceBean.Anzeige view) {
		this.view = view;
	}

	public ArrayList<Answer> getZuordnungen() {
		// Each call reloads the current question from LettoWeb and pads it, so this getter changes
		// that question as a side effect.
		setQuestion(makeLetto.getQ());
		return zuordnungen;
	}

	public void setZuordnungen(ArrayList<Answer> zuordnungen) {
		this.zuordnungen = zuordnungen;
	}

	public Question getQ() {
		return q;
	}

	public void setQ(Question q) {
		this.q = q;
	}

}
