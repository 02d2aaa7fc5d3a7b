/*
 * Abstract plugin handler that leaves reading and writing the answer text to subclasses and
 * returns an empty image. getQuestion looks up the CDI bean named "moodleweb" at runtime as
 * LettoWeb and reads its current question. getVars loads a dataset into that question and returns
 * its variables.
 */
package plugins;

import at.letto.math.VarHash;

import daten.database.Question;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;

import melnoRa.LettoWeb;

public abstract class PluginHandlerConfig extends PluginHandlerInput {


    @Override
    public abstract String getAnswer();

    @Override
    public abstract void setAnswer(String answerText);

    @Override
    public String getImg() {
        return "";
    }

    @Override
    public void setPluginDef(String piDef) {
        super.setPluginDef(piDef);
    }

    // liefert die aktuelle Question oder null
    public Question getQuestion() {
        try {
            BeanManager bm = CDI.current().getBeanManager();
            // next() throws when no bean has this name, and the catch below turns that failure
            // into null.
            Bean<?> bean = bm.getBeans("moodleweb").iterator().next();
            CreationalContext<?> ctx = bm.createCreationalContext(bean);
            LettoWeb bp = (LettoWeb) bm.getReference(bean, LettoWeb.class, ctx);
            if (bp==null) return null;
            return bp.getQ();
        } catch (Exception e) {
            return null;
        }
    }

    // liefert die VarHash aus der aktuellen Question in LettoWeb
    public VarHash getVars() {
        return getVars(0);
    }
    public VarHash getVars(int nr) {
        Question q = getQuestion();
        if (q==null) return null;
        // The dataset is loaded into the shared current question before its variables are read, so
        // the result depends on nr; the no-argument overload uses 0.
        q.loadDataset(nr,"");
        return q.getVars();
    }
}
