package plugins.codecheck.bewertungSprachen.checkModule;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.javadoc.Javadoc;
import com.github.javaparser.javadoc.JavadocBlockTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plugins.codecheck.bewertungSprachen.Bewertung;
import plugins.codecheck.konfiguration.BewertungConfiguration;
import plugins.codecheck.konfiguration.ModulConfiguration;

/**
 * 
 * Static Codecheck for the programming-language Java
 *
 */
public class StaticCodeCheckerJava extends StaticCodeChecker {
	//REGEXs for various naming-conventions
	private static final Pattern LOWERCASE_VARIABLE_METHOD_REGEX = Pattern.compile("^[a-z_]\\w*$");
	/**
	 * The first character must be an uppercase letter or underscore, followed by any word
	 * characters, so "MyClass" and "_X" match but "myClass" does not.
	 */
	private static final Pattern UPPERCASE_CLASS_INTERFACE_REGEX = Pattern.compile("^[A-Z_]\\w*$");
	/**
	 * Allows only uppercase letters and underscores, so "MAX_SIZE" matches but "MAX2" fails
	 * because of the digit; the star also lets an empty name match.
	 */
	private static final Pattern UPPERCASEONLY_CONSTANTS_REGEX = Pattern.compile("^[A-Z_]*$");
	/**
	 * Cached parse result, null until the first successful parse by any public check.
	 */
	private CompilationUnit cu;
	/**
	 * Collects local-variable violations during the tree walk, then is reused as the total of the
	 * enabled naming categories.
	 */
	private int nameErrors;

	/**
	 * Constructor
	 * 
	 * @param program Source-code
	 * @param bewertungConf Configuration for the static-code-check
	 */
	public StaticCodeCheckerJava(String program, BewertungConfiguration bewertungConf) {
		super(program, bewertungConf);
	}

	
	/**
	 * Returns the name of the first type declared in the program.
	 * 
	 * @return Name of the first type, or an empty string if the program cannot be parsed or declares no type
	 */
	public String getProgramName() {
		if (cu == null) {
			try {
				// A syntax error is caught below, returns "" and leaves cu null.
				cu = JavaParser.parse(programm);
			} catch (Exception e) {
				return "";
			}
		}
		// Only the first top-level type counts, so a file declaring class A and then class B
		// yields "A".
		return cu.getTypes().isEmpty() ? "" : cu.getType(0).getNameAsString();
	}

	
	/* (non-Javadoc)
	 * @see plugins.codecheck.bewertungSprachen.checkModule.StaticCodeChecker#checkImports()
	 */
	@Override
	public boolean checkImports() {
		if (cu == null) {
			try {
				cu = JavaParser.parse(programm);
			} catch (Exception e) {
				return false;
			}
		}
		//allowed imports given via configuration
		ArrayList<String> erlaubteImports = new ArrayList<>();
		//check if pattern for allowed imports given via configuration fit to actual imports
		for (String imp : bewertungConf.getImports()) {
			// Reduces a configured entry such as "import java.util.*;" to "java.util" so it can be
			// compared with the parsed import names.
			imp = imp.replace("import", "");
			imp = imp.replace(" ", "");
			imp = imp.replace(";", "");
			imp = imp.replace(".*", "");
			erlaubteImports.add(imp);
		}
		// Every import in the program must match at least one allowed entry; a program with no
		// imports passes, and an empty allowed list rejects any import.
		for (ImportDeclaration imp : cu.getImports()) {
			String impString = imp.getNameAsString();
			impString = impString.replace("import", "");
			impString = impString.replace(" ", "");
			impString = impString.replace(";", "");
			boolean erlaubt = false;
			for (String erlaubtImp : erlaubteImports) {
				// The substring test makes an entry cover everything beneath it, so "java.util"
				// accepts both "java.util.List" and "java.util.concurrent.Future".
				if (erlaubtImp.equals(impString) || impString.contains(erlaubtImp)) {
					erlaubt = true;
				}
			}
			// Stops at the first import that no allowed entry matches.
			if (!erlaubt) {
				return false;
			}
		}
		return true;
	}

	
	/* (non-Javadoc)
	 * @see plugins.codecheck.bewertungSprachen.checkModule.StaticCodeChecker#checkStyle()
	 */
	@Override
	public Bewertung checkStyle() {
		Bewertung styleBewertung = new Bewertung();
		styleBewertung.setName("Code-Style");
		// The module name becomes the first reason line; it is replaced when the documentation
		// check runs below.
		styleBewertung.getBegruendung().add(styleBewertung.getName());		
		if (cu == null) {
			try {
				cu = JavaParser.parse(programm);
			} catch (Exception e) {
				// Unparsable program: the result is always 0 points. With the deduction option the
				// maximum is the sum of both modules' points, so the student gets 0 of the full
				// amount; otherwise it is 0 of 0 and the style is not counted.
				List<String> begruendungList = new ArrayList<>();
				String begruendung = "Das Programm konnte aufgrund eines Syntaxfehlers nicht geparsed werden. ";
				begruendungList.add(begruendung);
				double ergebnis = 0.0;
				double gesamtpunkte = 0.0;
				if (bewertungConf.isNotParsableAbzug()) {
					begruendung = "Deshalb werden alle Punkte für den Code-Style abgezogen.";
					gesamtpunkte = bewertungConf.getDokumentationConfig().getPunkte() + bewertungConf.getNameConvConfiguration().getPunkte();
				} else {
					begruendung =  "Deshalb wird der Code-Style nicht gewertet.";
				}
				begruendungList.add(begruendung);
				styleBewertung.setBegruendung(begruendungList);
				styleBewertung.setGesamtpunkte(gesamtpunkte);
				styleBewertung.setErgebnis(ergebnis);
				return styleBewertung;
			}			
		}
		// A module with zero or negative points is skipped entirely.
		if (bewertungConf.getDokumentationConfig().getPunkte() > 0) {
			Bewertung dokuBewertung = checkDoku();
			// The documentation reasons replace the style reason list, including its header line.
			styleBewertung.setBegruendung(dokuBewertung.getBegruendung());
			styleBewertung.setErgebnis(dokuBewertung.getErgebnis());
			styleBewertung.setGesamtpunkte(dokuBewertung.getGesamtpunkte());
			styleBewertung.getSubbewertungen().add(dokuBewertung);
		}
		if (bewertungConf.getNameConvConfiguration().getPunkte() > 0) {
			Bewertung nameConvBewertung = checkNamingConventions();
			// The naming result is added to whatever the documentation step left; for example, 3
			// of 5 plus 2 of 4 gives 5 of 9. Its reasons stay only in the sub-result.
			styleBewertung.setErgebnis(nameConvBewertung.getErgebnis() + styleBewertung.getErgebnis());
			styleBewertung.setGesamtpunkte(nameConvBewertung.getGesamtpunkte() + styleBewertung.getGesamtpunkte());
			styleBewertung.getSubbewertungen().add(nameConvBewertung);
		}
		return styleBewertung;
	}
	
	
	/**
	 * Starts checks for naming conventions of Java (Class-names, variables, packages ...).
	 * 
	 * @return Bewertung for naming-conventions in the program
	 */
	private Bewertung checkNamingConventions() {
		// Reset first because the checker may run more than once and the walk below adds to this
		// field.
		nameErrors = 0;
		int methodenNamenErrors = 0;
		int klassenNamenErrors = 0;
		int instanzVariablenErrors = 0;
		int constanteVariablenErrors = 0;
		int localVariablenErrors = 0;
		boolean packageNameError = false;
		List<String> begruendung = new ArrayList<>();
		Matcher matcher;
		Bewertung bewertung = new Bewertung();

		// Only top-level types are inspected; a nested type is a member but neither a method nor a
		// field, so its own names are not checked.
		NodeList<TypeDeclaration<?>> types = cu.getTypes();
		for (TypeDeclaration<?> type : types) {
			NodeList<BodyDeclaration<?>> members = type.getMembers();
			matcher = UPPERCASE_CLASS_INTERFACE_REGEX.matcher(type.getNameAsString());
	
			if (!matcher.matches()) {
				klassenNamenErrors++;
			}
			for (BodyDeclaration<?> member : members) {
				// The walk visits every local declaration inside the member, including ones inside
				// lambdas or nested classes, and each violation raises nameErrors; fields are not
				// VariableDeclarationExpr nodes and are not counted here.
				member.walk(VariableDeclarationExpr.class, declaration -> checkLocalVariables(declaration.getVariables()));
				if (member instanceof MethodDeclaration) {
					MethodDeclaration method = (MethodDeclaration) member;
					matcher = LOWERCASE_VARIABLE_METHOD_REGEX.matcher(method.getNameAsString());
					if (!matcher.matches()) {
						methodenNamenErrors++;
					}
				} else if (member instanceof FieldDeclaration) {
					FieldDeclaration variable = (FieldDeclaration) member;

					// Only static final fields follow the constant rule; all other fields,
					// including static non-final ones, follow the lowercase rule.
					if (variable.isStatic() && variable.isFinal()) {
						// Only the first declarator is checked, so in "int a, B;" only a is
						// judged.
						matcher = UPPERCASEONLY_CONSTANTS_REGEX.matcher(variable.getVariable(0).getNameAsString());
						if (!matcher.matches()) {
							constanteVariablenErrors++;
						}
					} else {
						matcher = LOWERCASE_VARIABLE_METHOD_REGEX.matcher(variable.getVariable(0).getNameAsString());
						if (!matcher.matches()) {
							instanzVariablenErrors++;
						}
					}

				}

			}
		}
		// Saves the local count, then clears the field so it can sum only the categories enabled
		// in the configuration.
		localVariablenErrors = nameErrors;
		nameErrors = 0;
		try {
			// get() throws when there is no package declaration; the catch below ignores this, so
			// the default package is never an error.
			String packageName = cu.getPackageDeclaration().get().getNameAsString();
			String[] subNames = packageName.split("\\.");
			for (String subName : subNames) {
				// Each dot-separated segment must start lowercase or with an underscore, so
				// "de.MyApp" is flagged.
				matcher = LOWERCASE_VARIABLE_METHOD_REGEX.matcher(subName);
				if (!matcher.matches()) {
					// The package contributes at most one error, however many segments fail.
					packageNameError = true;
					break;
				}
			}
		} catch (Exception e) {

		}

		// Violations are counted for every category, but only enabled categories add reasons and
		// enter the error total.
		if (klassenNamenErrors > 0 && bewertungConf.getNameConvConfiguration().isCheckKlassenNamen()) {
			begruendung.add("Es gibt " + klassenNamenErrors + " Verstöße bei Klassennamen gegen die Java-Name-Conventions.");
			nameErrors += klassenNamenErrors;
		}
		if (methodenNamenErrors > 0 && bewertungConf.getNameConvConfiguration().isCheckMethodenNamen()) {
			begruendung.add("Es gibt " + methodenNamenErrors + " Verstöße bei Methodennamen gegen die Java-Name-Conventions.");
			nameErrors += methodenNamenErrors;
		}
		if (constanteVariablenErrors > 0 && bewertungConf.getNameConvConfiguration().isCheckKonstantenNamen()) {
			begruendung.add("Es gibt " + constanteVariablenErrors + " Verstöße bei Konstanten Variablennamen gegen die Java-Name-Conventions.");
			nameErrors += constanteVariablenErrors;
		}
		if (instanzVariablenErrors > 0 && bewertungConf.getNameConvConfiguration().isCheckInstanzVariablenNamen()) {
			begruendung.add("Es gibt " + instanzVariablenErrors + " Verstöße bei Instanz-variablennamen gegen die Java-Name-Conventions.");
			nameErrors += instanzVariablenErrors;
		}
		if (packageNameError && bewertungConf.getNameConvConfiguration().isCheckPackageNamen()) {
			begruendung.add("Es gibt einen Verstoß der Packagenamen gegen die Java-Name-Conventions.");
			nameErrors += 1;
		}
		if (localVariablenErrors > 0 && bewertungConf.getNameConvConfiguration().isCheckLocalVariablenNamen()) {
			// The message speaks of one violation, but the full local count is added.
			begruendung.add("Es gibt einen Verstoß der lokalen Variablennamen gegen die Java-Name-Conventions.");
			nameErrors += localVariablenErrors;
		}

		bewertung.setName("Name-Conventions");
		// "OK" keeps the reason list non-empty when no enabled category had errors.
		if (begruendung.isEmpty()) {
			begruendung.add("OK");
		}
		bewertung.setBegruendung(begruendung);
		bewertung.setErgebnis(calcErgebnisForStylecheck(bewertungConf.getNameConvConfiguration(), nameErrors));
		bewertung.setGesamtpunkte(bewertungConf.getNameConvConfiguration().getPunkte());
		return bewertung;
	}

	
	/**
	 * Adds the number of naming-convention violations of the given local variables to nameErrors
	 * 
	 * @param variables Local variables as NodeList
	 */
	private void checkLocalVariables(NodeList<VariableDeclarator> variables) {
		// Every declarator in the declaration is checked, so "int a, B;" adds one error for B.
		for (VariableDeclarator var : variables) {
			Matcher matcher = LOWERCASE_VARIABLE_METHOD_REGEX.matcher(var.getNameAsString());
			if (!matcher.matches()) {
				nameErrors += 1;
			}
		}
	}


	/**
	 *  Checks javadocs for classes (Class-description), methods (description, return-values and parameters) and fields (class- or instance-variables)
	 *  
	 * @return Bewertung for javadoc-comments in the program
	 */
	private Bewertung checkDoku() {
		int countErrors = 0;
		List<String> begruendung = new ArrayList<>();
		Bewertung bewertung = new Bewertung();

		NodeList<TypeDeclaration<?>> types = cu.getTypes();
		for (TypeDeclaration<?> type : types) {
			// Javadoc whose trimmed content has at most one character, such as a comment holding
			// only "*", counts as missing.
			if (!type.hasJavaDocComment() || type.getJavadocComment().get().getContent().trim().length() <= 1) {
				countErrors++;
				begruendung.add("Die Klasse " + type.getNameAsString() + " wurde nicht mit gültigem Javadoc dokumentiert.");
			}
			NodeList<BodyDeclaration<?>> members = type.getMembers();
			for (BodyDeclaration<?> member : members) {
				if (member instanceof MethodDeclaration) {
					MethodDeclaration method = (MethodDeclaration) member;

					// main(String[]) is exempt unless the configuration asks for it to be checked.
					if (method.getName().toString().equals("main") && method.getParameters().size() == 1
							&& method.getParameter(0).getType().asString().equals("String[]")
							&& !bewertungConf.getDokumentationConfig().isCheckMainMethod()) {
						continue;
					}
					Optional<JavadocComment> comment = method.getJavadocComment();
					// With no Javadoc at all, one description error is counted. A method with
					// parameters gets one more error and skips the return check, so a missing
					// comment costs two errors at most.
					if (!comment.isPresent()) {
						countErrors++;
						begruendung.add("Die Methode " + method.getNameAsString() + " enthält keine gültige Javadoc-Allgemeine Beschreibung.");
						if (method.getParameters().size() > 0) {
							countErrors++;
							begruendung.add("Die Methode " + method.getNameAsString() + " enthält keine gültige Javadoc-Beschreibung der Parameter.");
							continue;
						}

						// The return check applies to any non-void method, including one returning
						// a generic or array type.
						if (!method.getTypeAsString().toLowerCase().equals("void")) {
							countErrors++;
							begruendung.add("Die Methode " + method.getNameAsString() + " enthält keine gültige Javadoc-Beschreibung des Return-Values.");
						}
						continue;
					}
					Javadoc currentComment = (comment.get()).parse();
					if (currentComment.getDescription().isEmpty()) {
						countErrors++;
						begruendung.add("Die Methode " + method.getNameAsString() + " enthält keine gültige Javadoc-Allgemeine Beschreibung.");
					}
					if (!method.getTypeAsString().toLowerCase().equals("void")) {
						boolean containsReturn = false;
						for (JavadocBlockTag tag : currentComment.getBlockTags()) {
							if (tag.getType().equals(JavadocBlockTag.Type.RETURN)) {
								// A return description must be longer than two characters, so
								// "@return ok" fails.
								if (!tag.getContent().isEmpty() && tag.getContent().toString().length() > 2) {
									containsReturn = true;
								}
							}
						}
						if (!containsReturn) {
							countErrors++;
							begruendung.add("Die Methode " + method.getNameAsString() + " enthält keine gültige Javadoc-Beschreibung des Return-Values.");
							// A missing return description skips the parameter checks for that
							// method.
							continue;
						}
					}
					int numParams = method.getParameters().size();
					if (numParams > 0) {
						// Any block tag passes this test; the loop below validates only the @param
						// tags that exist and does not require a tag for every parameter.
						if (currentComment.getBlockTags().isEmpty()) {
							countErrors++;
							begruendung.add("Die Methode " + method.getNameAsString() + " enthält keine gültige Javadoc-Beschreibung der Parameter.");
							continue;
						}
						for (JavadocBlockTag tag : currentComment.getBlockTags()) {
							if (tag.getType().equals(JavadocBlockTag.Type.PARAM)) {
								boolean containsParam = false;
								for (Parameter param : method.getParameters()) {
									// Tag and parameter names must match exactly, including case.
									if (param.getNameAsString().equals(tag.getName().get())) {
										containsParam = true;
									}
								}
								if (!containsParam) {
									countErrors++;
									begruendung.add("Die Methode " + method.getNameAsString() + " enthält die Beschreibung des Parameters: "
											+ tag.getName().get() + " welche keinen Parameter der Methode beschreibt.");
									// Breaking at the first bad tag limits each method to one
									// parameter error.
									break;
								}
								if (tag.getContent().isEmpty() || tag.getContent().toString().length() <= 2) {
									countErrors++;
									begruendung.add("Die Methode " + method.getNameAsString()
											+ " enthält keine gültige Javadoc-Beschreibung des Parameters: " + tag.getName().get());
									break;
								}
							}
						}
					}
				} else if (member instanceof FieldDeclaration) {
					FieldDeclaration variable = (FieldDeclaration) member;
					// The same one-character rule as for types; only the first declarator's name
					// appears in the message.
					if (!variable.hasJavaDocComment() || variable.getJavadocComment().get().getContent().trim().length() <= 1) {
						countErrors++;
						String variablenTyp = "Instanzvariable";
						if (variable.isStatic()) {
							variablenTyp = "Klassenvariable";
						}
						begruendung
								.add("Die " + variablenTyp + " " + variable.getVariable(0).getNameAsString() + " wurde nicht mit gültigem Javadoc dokumentiert.");
					}
				}

			}
		}
		bewertung.setName("Dokumentation");
		if (begruendung.isEmpty()) {
			begruendung.add("OK");
		}
		bewertung.setBegruendung(begruendung);
		bewertung.setErgebnis(calcErgebnisForStylecheck(bewertungConf.getDokumentationConfig(), countErrors));
		bewertung.setGesamtpunkte(bewertungConf.getDokumentationConfig().getPunkte());
		return bewertung;
	}


	/**
	 * Calculates the points for a style-check from the number of errors: full points without errors,
	 * partial points up to the configured limit and a deduction above the maximum number of errors.
	 * 
	 * @param config Configuration of the style-check module
	 * @param errors Number of errors found
	 * @return Points for the style-check
	 */
	private double calcErgebnisForStylecheck(ModulConfiguration config, int errors) {
		// Full points with no errors. Up to the partial-point limit, points drop linearly; for
		// example, 4 points, a limit of 4 and 1 error give 4 / 4 * 3 = 3, and 4 errors give 0.
		// Between the limit and the maximum the result is 0, and above the maximum it is the
		// deduction.
		double ergebnis = 0.0;
		if (errors == 0) {
			ergebnis = config.getPunkte();
		} else if (errors <= config.getTeilpunkte()) {
			// Reached only with errors of at least 1, so a limit of 0 never gets here and never
			// divides by zero.
			ergebnis = (double) config.getPunkte() / config.getTeilpunkte() * (config.getTeilpunkte() - errors);
		} else if (errors > config.getMaxFehler()) {
			// The absolute value keeps the deduction negative whatever sign is configured.
			ergebnis = -Math.abs(config.getAbzug());
		}
		return ergebnis;
	}

}
