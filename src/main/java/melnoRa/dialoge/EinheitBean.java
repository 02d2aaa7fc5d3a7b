/*
 * Backs a JSF dialog, scoped to one view, that edits the target unit string of one answer through
 * a ZielEinheit object. setZielEinheitFromString parses the answer's stored unit into zielEinheit,
 * the page then reads and changes it through the getters and setters, and onOK writes its string
 * form back into the same answer. init runs once per bean and fills the select lists for each mode
 * enum, plus the result check patterns loaded from the database. The precision methods and
 * addFunctionParameter work on zielEinheit and so need setZielEinheitFromString to have run since
 * the last onOK.
 */
package melnoRa.dialoge;

import at.letto.math.einheiten.FunctionParameter;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.PrintPrecision.PRECISIONMODE;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.einheiten.ZielEinheit.COMPLEXMODE;
import at.letto.math.einheiten.ZielEinheit.CONSTMODE;
import at.letto.math.einheiten.ZielEinheit.DATASETCONSTMODE;
import at.letto.math.einheiten.ZielEinheit.FORCEMODE;
import at.letto.math.einheiten.ZielEinheit.MODE;
import at.letto.math.einheiten.ZielEinheit.OPTMODE;

import daten.database.Answer;
import daten.database.MoodleDatasetDefinition;
import daten.database.Question;
import daten.database.SymbolicRexExp;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import letto.components.Msg;
import letto.moodle;

@Named("einheit")
@ViewScoped
public class EinheitBean implements Serializable {
	 private static final long serialVersionUID = -1L;	 					// serial id
	 private ZielEinheit zielEinheit;
	 @Inject private moodle m;
	 private SelectItem[] modes;
	 private SelectItem[] complexModes;
	 private SelectItem[] forceModes;
	 private SelectItem[] precisionModes;
	 private SelectItem[] constModes;
	 private SelectItem[] datasetConstModes;
	 private SelectItem[] optModes;
	 private Object[] datasetsQuestion;
	 /**
	  * Answer being edited, set by setZielEinheitFromString and written back by onOK.
	  */
	 private Answer a;
	 @PersistenceContext private EntityManager em;
	 private String paramName;
	 private String paramEH;
	 /**
	  * Entry 0 is the "no result check" choice, and entry i+1 stands for regExp.get(i).
	  */
	 private SelectItem[] regExps;					// alle auswählbaren RegulärenAusdrücke
	 private List<SymbolicRexExp> regExp;			// stores all avilable reg Exps from DB
	//---------------------------------------------------------------------------------------------------------
	//--- FORCE rounding
	//---------------------------------------------------------------------------------------------------------
	public PRECISIONMODE getPrecisionMode()
	{
		// Reads through zielEinheit, so it needs setZielEinheitFromString to have run since the
		// last onOK, which resets the field to null.
		return zielEinheit.getPrintPrec().mode;
	}
	public int getPrecisionStellen()
	{
		return zielEinheit.getPrintPrec().stellen;
	}
	public void setPrecisionMode(PRECISIONMODE precisionMode) {
		// PrintPrecision is rebuilt as a whole, keeping the current digit count and changing only
		// the mode.
		zielEinheit.setPrintPrec(new PrintPrecision(precisionMode,zielEinheit.getPrintPrec().stellen));
	}
	public void setPrecisionStellen(int stellen) {
		// Keeps the current mode and replaces only the digit count, so mode M with 3 digits and a
		// call with 4 gives new PrintPrecision(M, 4).
		zielEinheit.setPrintPrec(new PrintPrecision(zielEinheit.getPrintPrec().mode,stellen));
	}
	 
	//---------------------------------------------------------------------------------------------------------
	//--- FUNCTION LIST
	//---------------------------------------------------------------------------------------------------------
	public void addFunctionParameter()
	{
		// Both inputs must be non-null and non-empty; otherwise only a warning is shown and the
		// list is left unchanged.
		if (paramName != null && !paramName.isEmpty() && paramEH != null && !paramEH.isEmpty())
		{
			zielEinheit.getFunctionParams().add(new FunctionParameter(paramName,paramEH));
			// The inputs are cleared only after a successful add, so the form is empty for the
			// next parameter.
			paramName="";
			paramEH="";
		} else
		{
			Msg.warn("Es müssen beide Eingabefelder gesetzt sein!","");
		}
	}
	//---------------------------------------------------------------------------------------------------------
	
	public String getModeHelp()
	{
		return MODE.getGeneralHelp();
	}
	public String getOptModeHelp()
	{
		return OPTMODE.getGeneralHelp();
	}
	public String getConstModeHelp()
	{
		return CONSTMODE.getGeneralHelp();
	}
	public String getDatasetConstModeHelp()
	{
		return DATASETCONSTMODE.getGeneralHelp();
	}
	
    @PostConstruct
    public void init() {
    	// Leaves no unit from earlier use; the page has nothing to edit until
    	// setZielEinheitFromString is called.
    	zielEinheit=null;
    	regExp = SymbolicRexExp.find(em);
    	// One slot more than the database rows, for the fixed first choice; two stored patterns
    	// give three items with values 0, 1 and 2.
    	regExps=new SelectItem[regExp.size()+1];
    	regExps[0]=new SelectItem(0,"Keine Ergebniskontrolle");
    	regExps[0].setDescription("");
    	for(int i=0; i<regExp.size() ; i++)
    	{
    		// The value is the list index plus one, so value 0 stays reserved for "no result
    		// check".
    		regExps[i+1]=new SelectItem(i+1,regExp.get(i).getName());
    		regExps[i+1].setDescription(regExp.get(i).getHelp());
    	}
    	// Each enum constant becomes an item whose value is the constant itself, with its text as
    	// the label and its help as the tooltip description.
    	modes=new SelectItem[MODE.values().length];
    	for (int i=0; i < modes.length; i++)
    	{
    		modes[i]=new SelectItem(MODE.values()[i],MODE.values()[i].getText());
    		modes[i].setDescription(MODE.values()[i].getHelp());
    	}
    	complexModes=new SelectItem[COMPLEXMODE.values().length];
    	for (int i=0; i < complexModes.length; i++)
    	{
    		complexModes[i]=new SelectItem(COMPLEXMODE.values()[i],COMPLEXMODE.values()[i].getText());
    		complexModes[i].setDescription(COMPLEXMODE.values()[i].getHelp());
    	}
    	optModes=new SelectItem[OPTMODE.values().length];
    	for (int i=0; i < optModes.length; i++)
    	{
    		optModes[i]=new SelectItem(OPTMODE.values()[i],OPTMODE.values()[i].getText());
    		optModes[i].setDescription(OPTMODE.values()[i].getHelp());
    	}
    	constModes=new SelectItem[CONSTMODE.values().length];
    	for (int i=0; i < constModes.length; i++)
    	{
    		// Items for this enum and the next get no description, only a label.
    		constModes[i]=new SelectItem(CONSTMODE.values()[i],CONSTMODE.values()[i].getText());
    	}
    	datasetConstModes=new SelectItem[DATASETCONSTMODE.values().length];
    	for (int i=0; i < datasetConstModes.length; i++)
    	{
    		datasetConstModes[i]=new SelectItem(DATASETCONSTMODE.values()[i],DATASETCONSTMODE.values()[i].getText());
    	}
    	forceModes=new SelectItem[FORCEMODE.values().length];
    	for (int i=0; i < forceModes.length; i++)
    	{
    		forceModes[i]=new SelectItem(FORCEMODE.values()[i],FORCEMODE.values()[i].getText());
    		forceModes[i].setDescription(FORCEMODE.values()[i].getHelp());
    	}
    	precisionModes=new SelectItem[PRECISIONMODE.values().length];
    	for (int i=0; i < precisionModes.length; i++)
    	{
    		precisionModes[i]=new SelectItem(PRECISIONMODE.values()[i],PRECISIONMODE.values()[i].getText());
    		precisionModes[i].setDescription(PRECISIONMODE.values()[i].getHelp());
    	}
    }
    
    public void setZielEinheitFromString (Answer a)
    {
    	// load all dialogs for this code
    	m.setLoadDialogs(true);
    	
    	// The dialog load flag is set even when no answer is passed.
    	if(a==null) return;
    	this.a=a;
    	// The question is found two parent levels above the answer, and its dataset definitions
    	// are passed to the parser.
    	Question q = a.getParent().getParent();
    	try {   		
    		zielEinheit = new ZielEinheit(a.getEinheit(),q.getLettoDatasetDefinitions());
    	}
    	catch(Exception e)
    	{
    		// On a parse error the stored unit is cleared, and the dialog edits an empty unit.
    		a.setEinheit("");
    		zielEinheit = new ZielEinheit();
    		letto.components.Msg.err("Einheit wurde nicht korrekt eingegeben!","Die fehlerhafte Einheit wurde gelöscht");
    	}
		List<MoodleDatasetDefinition> ds = q.getDatasetDefinitions();
		// The array is sized to the question's dataset definitions.
		datasetsQuestion = new SelectItem[ds.size()];
		
    }
    public void onOK()
    {
    	// Writes the edited unit back to the answer from the last setZielEinheitFromString, then
    	// clears zielEinheit so the next edit starts fresh.
    	a.setEinheit(zielEinheit.toString());
    	zielEinheit=null;    	
    }

    private MoodleDatasetDefinition[] selDatatsets=new MoodleDatasetDefinition[0];
    
    //-----------------------------------------------------------------
	public Object[] getModes() {
		return modes;
	}
	public Object[] getComplexModes() {
		return complexModes;
	}
	public Object[] getForceModes() {
		return forceModes;
	}
	public Object[] getPrecisionModes() {
		return precisionModes;
	}
	public Object[] getConstModes() {
		return constModes;
	}
	public Object[] getDatasetConstModes() {
		return datasetConstModes;
	}
	public Object[] getOptModes() {
		return optModes;
	}
	public Object[] getDatasetsQuestion() {
		return datasetsQuestion;
	}
	public ZielEinheit getZielEinheit() {
		return zielEinheit;
	}
	public void setZielEinheit(ZielEinheit zielEinheit) {
		this.zielEinheit = zielEinheit;
	}
	public MoodleDatasetDefinition[] getSelDatatsets() {
		return selDatatsets;
	}
	public void setSelDatatsets(MoodleDatasetDefinition[] selDatatsets) {
		this.selDatatsets = selDatatsets;
	}
	public SelectItem[] getRexExps() {
		return regExps;
	}
	public void setRexExps(SelectItem[] rexExps) {
		this.regExps = rexExps;
	}
	public String getParamName() {
		return paramName;
	}
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
	public String getParamEH() {
		return paramEH;
	}
	public void setParamEH(String paramEH) {
		this.paramEH = paramEH;
	}
	
}
