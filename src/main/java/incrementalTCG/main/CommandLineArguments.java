/*
 * Holds the program's command line options as public fields that JCommander fills from their
 * annotations; each field keeps its default when its option is absent. The nested factory binds a
 * JCommander to an instance so that parsing writes into these fields. Afterwards, validate checks
 * the positional input through check, which collects failure messages in errors and decides the
 * result.
 */
package main.scala.incrementalTCG.main;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Command line arguments, populated by JCommander through the annotated fields.
 * Validation errors are collected in {@link #errors}.
 */
public class CommandLineArguments {
    /**
     * Platform line separator, appended after each recorded error message so that every message
     * ends up on its own line.
     */
    public static String s_newLine = java.lang.System.getProperty ("line.separator") ;
    
    /**
     * Having no names makes this the positional parameter, so every bare argument is added to this
     * list; validate accepts exactly one.
     */
    @Parameter(description = "UPPAAL XML-Input File")
    public List<String> files = new ArrayList<String>();

    /**
     * Defaults to 1 when neither -d nor -depth is given.
     */
    @Parameter(names = { "-d", "-depth" },
            description = "Specify maximal depth for determinization, unfolding, language inclusion and test-case generation.")
    public Integer depth = 1;

    /**
     * This and the other String options default to the empty string when not given.
     */
    @Parameter(names = "-tcg",
            description = "Enables test-case generation. The parameter specifies the path to the used mutants. Test cases are stored in /tests.")
    public String impl = "";

    @Parameter(names = { "-m", "-mutate" },
            description = "Enables mutation. The parameter specifies the path where the mutants shall be stored.")
    public String mutant = "";

    @Parameter(names = { "-det", "-determinize" },
            description = "Enables determiinization. The parameter specifies the output name of the determinized automaton.")
    public String det = "";

    @Parameter(names = { "-tf", "-testfolder" },
            description = "Specify the output folder for the test cases. If none specified, they are put into the ./tests folder.")
    public String testFolder = "./tests/";

    @Parameter(names = { "-t", "-template"},
            description = "Name of template that shall be mutated and/or be used for test case generation.")
    public String template = "";
    
    @Parameter(names = "-rem_old",
            description = "Removes silent transitions. The parameter specifies the output file.")
    public String noeps = "";

    @Parameter(names = "-det_old",
            description = "Applies the classic determinization approach (not on the fly). The parameter specifies the output file.")
    public String olddet = "";

    @Parameter(names = "-det_disj",
            description = "Applies the disjunctive determinization approach (not on the fly). The parameter specifies the output file.")
    public String disj = "";

    /**
     * A Boolean option takes no value in JCommander, so its presence alone sets it to true.
     */
    @Parameter(names = "-operatorsList",
            description = "Print a list of possible mutation operators.")
    public Boolean operatorsList = false;
    
    @Parameter(names = "-operators",
            description = "Reduces applied mutation operators to the list stored in the specified file.")
    public String operators = "";
    
    @Parameter(names = "-um",
            description = "Specifies a target folder, if you want to mutate before removing the silent transitions and unfold the mutants.")
    public String unfoldMutants = "";
    
    /**
     * Accumulates every failed check; validate treats any content here as failure, including text
     * appended before it runs.
     */
    public StringBuffer errors = new StringBuffer();

    /**
     * Appends only when cond is false, formatting msg with args; with two files this yields "One
     * argument expected, 2 found." and a line separator.
     */
    private void check(boolean cond, String msg, Object... args) {
        if(!cond) {
            errors.append(String.format(msg, args));
            errors.append(s_newLine);
        }
    }

    /**
     * Verify if argument constraints were met.
     *
     * @return true if there are no validation errors, false otherwise.
     */
    public boolean validate() {
        check(files.size() == 1, "One argument expected, %s found.", files.size());
        // True only when nothing has been recorded in errors.
        if (errors.length() == 0)
            return true;
        else
            return false;
    }

    public final static class WorkAroundScalaLimitations {
        private WorkAroundScalaLimitations() {
        }

        /**
         * The returned JCommander writes parsed values into the annotated fields of obj.
         */
        public static JCommander createJCommander(Object obj) {
            return new JCommander(obj);
        }
    }

}
