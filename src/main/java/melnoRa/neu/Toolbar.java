/*
 * Session-scoped toolbar bean, exposed as tb, that keeps the current Selection (which GUI tree or
 * list is active and the object picked there). It dispatches move, delete, copy, cut, paste, help
 * and name lookups to TreeBean, TestTree, QuestionList or LettoWeb according to the selected tree.
 * Selection tracks two values: selTree, the tree last clicked, and lastSelected, the last Test or
 * Kategorie tree, which lets getSelNode and isTestNode answer while a question is selected. Every
 * setSelection call also rebinds the client-side copy/paste keys and can refresh the tree
 * component.
 */
package melnoRa.neu;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.Category;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.components.Msg;

import melnoRa.CopyObject;
import melnoRa.HelpBean;
import melnoRa.LettoWeb;

import org.primefaces.PrimeFaces;
import org.primefaces.model.TreeNode;

@Named("tb")
@SessionScoped
public class Toolbar implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private TreeBean tree;

    @Inject
    private TestTree testTree;

    @Inject
    private QuestionList qList;

    @Inject
    private LettoWeb moodleWeb;

    @Inject
    private HelpBean help;

    @PersistenceContext
    private EntityManager em;

    @Resource
    private UserTransaction utx;

    /**
     * Set from outside through setCopyObject and reset to null by paste.
     */
    private CopyObject copyObject;

    private Selection selection;

    @PostConstruct
    public void init() {
    }

    /**
     * The choice follows lastSelected rather than selTree: after clicking a category and then a
     * question, selTree is Question but lastSelected is Kategorie, so the category tree's selected
     * node is returned.
     */
    public TreeNode getSelNode() {
        if (selection == null) return null;
        if (selection.lastSelected == null) return null;

        if (selection.lastSelected.equals(SelTree.Kategorie)) {
            return tree.getSelNode();

        } else if (selection.lastSelected.equals(SelTree.Test)) {
            return testTree.getSelectedTestNode();
        }
        return null;
    }

    public boolean isTestNode() {
        if (selection == null) return false;
        if (selection.lastSelected == null) return false;

        return (selection.lastSelected.equals(SelTree.Test) || selection.lastSelected.equals(SelTree.TestQuestion));
    }

    public void setSelection(SelTree name, Object selected) {
        setSelection(name, selected, false);
    }

    /**
     * init does nothing here; the category tree is always reinitialised and the test tree only
     * when requested.
     */
    public void reload(boolean initTestTree) {
        init();
        tree.init();
        if (initTestTree) {
            testTree.init();
        }
    }

    /**
     * An existing Selection is updated instead of replaced so that its lastSelected survives
     * selecting a question or sub-question.
     */
    public void setSelection(SelTree name, Object selected, boolean update) {
        if (selection == null) {
            selection = new Selection(name, selected);
        } else {
            selection.setSelTree(name);
            selection.setSelected(selected);
        }

        // The client learns through the bindCopyPasteKeys script whether copy/paste shortcuts
        // apply: 0 when no tree or a SubQuestion is selected, 1 otherwise.
        if (getCopyPaste()) {
            PrimeFaces.current().executeScript("bindCopyPasteKeys(1)");
        } else {
            PrimeFaces.current().executeScript("bindCopyPasteKeys(0)");
        }
        // Only the Kategorie and Test trees have a component to refresh, with the ids "tree" and
        // "treeTests".
        if (update) {
        	if (selection.selTree.equals(SelTree.Kategorie)) {
        		PrimeFaces.current().ajax().update("tree");
        	}
        	else if(selection.selTree.equals(SelTree.Test)) {
        		PrimeFaces.current().ajax().update("treeTests");        		
        	}
        }
    }

    /**
     * Unlike resetSelection, this also drops lastSelected, so getSelNode and isTestNode then
     * report nothing.
     */
    public void clearSelection() {
        selection = null;
    }

    /**
     * Keeps the Selection object and its lastSelected but clears selTree and selected;
     * getCopyPaste then yields false.
     */
    public void resetSelection() {
        setSelection(null, null);
    }

    public boolean getCopyPaste() {
        if (selection == null) return false;

        if (selection.selTree == null) return false;
        if (selection.selTree.equals(SelTree.SubQuestion)) return false;
        return true;
    }

    public void move(int i) {
        // resetSelection leaves a selection without selTree: nothing to move then.
        if (selection == null || selection.selTree == null) return;
        // Kategorie moves go through moveCategory and SubQuestion moves through LettoWeb's answer
        // move. Every other tree, Question and TestQuestion included, goes to QuestionList, which
        // dispatches again on the selection.
        if (selection.selTree.equals(SelTree.Kategorie)) {
            moveCategory(i);
        } else if (selection.selTree.equals(SelTree.Test)) {
            // Tests werden hier nicht verschoben
        } else if (selection.selTree.equals(SelTree.SubQuestion)) {
            moodleWeb.moveAnswer(i);
        } else {
            qList.moveQuestion(i);
        }
    }


    /**
     * Shifts the selected element by i positions among its siblings and persists the new order: -1
     * moves it up and 1 moves it down, while a move past either end only warns.
     */
    public void moveCategory(int i) {
        if (selection == null || selection.selTree == null) return;

        int pos = -1;
        TreeNode selNode = getSelNode();
        switch (selection.selTree) {
            case Test: {
                if (selNode instanceof TestTreeNode) {
                    TestTreeNode n = (TestTreeNode) selNode;
                    if (n.getActivity() == null) {
                        Msg.err("Ausgewählte Kategorie enthält keinen Test oder verschiebbare Aktivität", "");
                        return;
                    }
                    Activities par = n.getActivity().getParent();
                    Activity a = n.getActivity();
                    int p = par.getActivities().indexOf(a);
                    if (p < 0) {
                        Msg.err("Ausgewählte Kategorie kann nicht verschoben werden", "");
                        return;
                    }
                    // Example: with four siblings, p = 1 and i = 1, the activity is removed at 1
                    // and reinserted at 2; with p = 0 and i = -1 the target is -1, so nothing
                    // moves.
                    if (p + i >= 0 && p + i < par.getActivities().size()) {
                        par.getActivities().remove(p);
                        par.getActivities().add(p + i, a);
                        try {
                            utx.begin();
                            // merge returns the managed instance, so the activity is looked up
                            // again in the merged parent's list before the test tree is updated
                            // with both.
                            par = em.merge(par);
                            utx.commit();
                            pos = par.getActivities().indexOf(a);
                            a = pos >= 0 ? par.getActivities().get(pos) : null;
                            testTree.update(par, a);
                        } catch (Exception e) {
                            // A failing rollback is ignored so that the original error is still
                            // reported.
                            try {
                                utx.rollback();
                            } catch (Exception e1) {
                            }
                            Msg.err(e.getMessage(), e.getStackTrace().toString());
                            e.printStackTrace();
                            Msg.err("Fehler beim Speichern des Verschiebens in der DB", "");
                            return;
                        }
                    } else {
                        Msg.warn("Kategore kann nicht mehr verschoben werden!", "");
                        return;
                    }
                }
                break;
            }
            case Kategorie: {
                if (selNode == null) {
                    Msg.err("Beim Verschieben muss eine Kategorie ausgewählt sein!", "");
                    return;
                }
                // A selected node that is not a CategoryTreeNode is left unmoved without a
                // message.
                if (selNode instanceof CategoryTreeNode) {
                    Category c = (Category) ((CategoryTreeNode) selNode).getData();
                    if (c == null) {
                        Msg.err("Beim Verschieben muss eine Kategorie ausgewählt sein!", "");
                        return;
                    }
                    Category parent = c.getParent();
                    // Without a parent there is no sibling list in which to reorder the category.
                    if (parent == null) {
                        Msg.err(Conf.Res("Error.CategoryEmpty"), "");
                        return;
                    }
                    pos = c.getParent().getCategories().indexOf(c);
                    if (pos + i >= 0 && pos + i < parent.getCategories().size()) {
                        parent.getCategories().remove(pos);
                        parent.getCategories().add(pos + i, c);
                        // The category is saved and the tree reloaded at its path so that the new
                        // order shows.
                        tree.saveCat(c);
                        tree.reloadTree(c.getPath(), 0);
                    } else {
                        Msg.warn("Kategore kann nicht mehr verschoben werden!", "");
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public void delete() {
        if (selection == null || selection.selTree == null) return;
        // Other trees, such as SubQuestion, have no delete action here.
        switch (selection.selTree) {
            case Test:
                testTree.deleteSelected();
                break;
            case Kategorie:
                tree.deleteCategory();
                break;
            case Question:
                tree.delQuestion();
                break;
            case TestQuestion:
                testTree.delTestQuestion();
                break;
        }
    }

    public void copy() {
        if (selection == null || selection.selTree == null) return;
        if (selection.selTree.equals(SelTree.Question)) {
            // The flag passed to the copy methods is false here and true for the same targets in
            // cut.
            tree.copyQuestion(false);
        } else if (selection.selTree.equals(SelTree.Kategorie)) {
            Msg.err("Kopieren von Kategorien ist nicht möglich!", "Verwenden sie CTRL+X zum Verschieben.");
        } else if (selection.selTree.equals(SelTree.TestQuestion)) {
            testTree.copyTestQuestion(false);
        } else if (selection.selTree.equals(SelTree.Test)) {
            testTree.copyActivity(false);
        }
    }

    public void cut() {
        if (selection == null || selection.selTree == null) return;
        if (selection.selTree.equals(SelTree.Question)) {
            tree.copyQuestion(true);
        } else if (selection.selTree.equals(SelTree.Kategorie)) {
            tree.cutCategory();
            Msg.info("Kategorie wurde ausgeschnitten", "");
        } else if (selection.selTree.equals(SelTree.Test)) {
            testTree.copyActivity(true);
        } else if (selection.selTree.equals(SelTree.TestQuestion)) {
            testTree.copyTestQuestion(true);
        }
    }

    public void paste() {
        if (selection == null || selection.selTree == null) return;
        if (selection.selTree.equals(SelTree.Question)) {
            tree.moveQuestion();
        } else if (selection.selTree.equals(SelTree.Kategorie)) {
            // For a Kategorie selection, isTestNode decides the target through lastSelected: the
            // test tree receives the clip when the last tree was a test tree, otherwise the
            // category tree does.
            if (isTestNode()) {
                testTree.insertClipToTest();
            } else
                tree.moveClipToCategory();
        } else if (selection.selTree.equals(SelTree.Test)) {
            testTree.insertClipToTest();
        } else if (selection.selTree.equals(SelTree.TestQuestion)) {
            testTree.insertClipToTest();
        }
        // Reached after every dispatch, even when the selected tree has no paste action.
        copyObject = null;
    }

    public String getSelected() {
        if (selection == null) return "";
        // Any failure, such as no selected question or a null selTree, turns into an empty name
        // rather than an error on the page.
        try {
            if (selection.selTree.equals(SelTree.Question)) {
                return tree.getSelQuestion().getName();
            } else if (selection.selTree.equals(SelTree.Kategorie)) {
                if (isTestNode()) {
                    return testTree.getSelectedTestNode().getName();
                } else
                    return tree.getSelCat().getName();
            } else if (selection.selTree.equals(SelTree.Test)) {
                return testTree.getSelectedTestNode().getName();
            } else if (selection.selTree.equals(SelTree.TestQuestion)) {
                return testTree.getSelectedTestQuestion().getQuestion().getName();
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The selected tree's enum name serves as the help key, with "globalhelp" when there is no
     * selection or no selected tree.
     */
    public void help() {
        if (selection == null) {
            help.loadHelp("globalhelp");
        } else {
            if (selection.selTree != null) {
                help.loadHelp(selection.selTree.toString());
            } else {
                help.loadHelp("globalhelp");
            }
        }
    }

    public void helpNew() {
        // Without a selected tree, the key depends on LettoWeb's edit mode; a selected tree's name
        // takes precedence.
        String helpEntry = moodleWeb.isEditMode() ? "editmode" : "previewmode";
        if (selection != null && selection.selTree != null) helpEntry = selection.selTree.toString();
        help.loadHelpNew(helpEntry);
    }

    // *** Getter und Setter *** \\

    public CopyObject getCopyObject() {
        return copyObject;
    }

    public void setCopyObject(CopyObject copyObject) {
        this.copyObject = copyObject;
    }

    public Selection getSelection() {
        return selection;
    }

    public void setSelection(Selection selection) {
        this.selection = selection;
    }

    /**
     * Selection ist Klasse, die auswählt, welcher Teil selektiert ist, also Category Baum, oder Question
     */

    public class Selection {
        /**
         * Der aktuell selektierte Baum der GUI
         */
        SelTree selTree;
        /**
         * Das Objekt im Baum, also Category, Question, oder null
         */
        Object selected;
        /**
         * Der zuletzt ausgewählte Baum vom Typ Test oder Kategorie
         */
        SelTree lastSelected;

        /**
         * lastSelected changes only for Test or Kategorie, so selecting a Question, TestQuestion,
         * SubQuestion or null keeps the tree that was chosen before.
         */
        public void setSelTree(SelTree selTree) {
            this.selTree = selTree;
            if (selTree != null)
                if (selTree.equals(SelTree.Test) || selTree.equals(SelTree.Kategorie))
                    this.lastSelected = selTree;

        }

        /**
         * Same rule as setSelTree: lastSelected is set only for Test or Kategorie and otherwise
         * stays null.
         */
        Selection(SelTree sel, Object selected) {
            this.selTree = sel;
            this.selected = selected;
            if (sel != null)
                if (sel.equals(SelTree.Test) || sel.equals(SelTree.Kategorie))
                    this.lastSelected = sel;
        }

        public SelTree getSelTree() {
            return selTree;
        }

        public Object getSelected() {
            return selected;
        }

        public SelTree getLastSelected() {
            return lastSelected;
        }

        public void setSelected(Object selected) {
            this.selected = selected;
        }

        public void setLastSelected(SelTree lastSelected) {
            this.lastSelected = lastSelected;
        }

    }
}
