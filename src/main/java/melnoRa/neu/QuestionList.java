/*
 * Session-scoped bean, exposed to pages as qList, that forwards up/down moves of the selected
 * question to either the category tree or the test tree according to the toolbar's current
 * selection. It also persists the selected category after a table row reorder and builds the
 * context-menu entries for question types.
 */
package melnoRa.neu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import org.primefaces.event.ReorderEvent;

@Named("qList")
@SessionScoped
public class QuestionList implements Serializable {
    private static final long serialVersionUID = 1L;

    @Inject
    private TreeBean tree;

    @Inject
    private TestTree testTree;

    @Inject
    private Toolbar tb;

    @PersistenceContext
    private EntityManager em;

    @Resource
    private UserTransaction utx;

    @PostConstruct
    public void init() {
    }

    /**
     * Fragen in Liste verschieben
     *
     * @param i < 0 Pfeil nach oben, > 0 Pfeil nach unten
     */
    public void moveQuestion(int i) {
        // Only Question and TestQuestion selections move anything; with no selection or any other
        // selected tree the call does nothing.
        Toolbar.Selection sel = tb.getSelection();
        if (sel == null) return;
        switch (sel.selTree) {
            case Question: {
                tree.moveQuestion(i);
                break;
            }
            case TestQuestion: {
                testTree.moveTestQuestion(i);
                break;
            }
        }
    }

    /**
     * The event's content is not read; the handler only calls tree.saveSelCat().
     */
    public void onRowReorder(ReorderEvent event) {
        tree.saveSelCat();
    }
    
    public class QuestionContextMenu {
    	private String name;
    	private String icon;
    	public QuestionContextMenu(String name, String icon) {
			super();
			setName(name);
			setIcon(icon);
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getIcon() {
			return icon;
		}
		public void setIcon(String icon) {
			this.icon = icon;
		}
    }
    /**
     * A new list is built on every call, one entry per type in the order of the array, with the
     * icon class formed by prefixing "ui-icon-", e.g. "MoodleEssay" gets "ui-icon-MoodleEssay".
     */
    public List<QuestionContextMenu> getQuestionContextMenu() {
    	List<QuestionContextMenu> m = new ArrayList<>();
 
    	String[] types = {"MoodleClozeCalc", "MoodleMatching",  "MoodleMultichoice", "MoodleEssay", "MoodleCalculated", "MoodleCloze"};
    	for (String typ : types)
    	m.add(new QuestionContextMenu(typ,"ui-icon-"+typ)); 
    	return m;
    }

}
