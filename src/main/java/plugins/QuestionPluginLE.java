package plugins;

import at.letto.math.VarHash;

import daten.database.MoodleFile;
import daten.database.SubQuestion;

/**
 * Plugin whose answer is drawn on its image: the student clicks into the image, the plugin turns
 * the clicks into a solution text and draws the image again.
 */
public abstract class QuestionPluginLE extends QuestionPlugin {

	public QuestionPluginLE(String name, String config) {
		super(name, config);
	}

	/** Handles a click into the image. */
	public abstract void LEevent(PluginEvent ev);

	/** The solution as entered so far, as text. */
	public abstract String LEgetLoesung();

	/** Sets the entered solution from its text (an answer stored before). */
	public abstract void LEsetLoesung(String loesung);

	@Override
	public InputElement getInputElement() {
		return InputElement.Image;
	}

	/**
	 * The image with the entered solution for the parameters of the subquestion, as an unsaved
	 * file of the question.
	 */
	public MoodleFile getLEImage(SubQuestion sq, VarHash vars) {
		// A file with no question, so it is not stored.
		MoodleFile f = new MoodleFile(null);
		f.setFilename(name + ".png");
		f.setFileExtention("png");
		// Drawn from the subquestion's plugin parameters and its question. The size comes from
		// parseDrawParams.
		f.getImage().setInhalt(paintPNG(sq.getPluginParams(), sq.getParent()));
		return f;
	}
}
