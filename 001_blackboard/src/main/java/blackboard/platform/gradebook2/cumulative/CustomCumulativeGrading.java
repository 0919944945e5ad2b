package blackboard.platform.gradebook2.cumulative;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.math.WirisEditorServiceFactory;
import blackboard.util.GradeFormat;

import com.wiris.editor.services.ServicesException;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Represents a custom formula.
 * The variables of the formula are mapped to sub formulas or "leaves" which are the columns from the grade center.
 * Implements the Composite pattern where both components and leaves implement the CumulativeGrading interface.
 */
public class CustomCumulativeGrading implements CumulativeGrading {

    private final String _formulaText;
    private final Map<String, CumulativeGrading> _jsonFormulaMapping;

    public String getFormulaText() {
        return _formulaText;
    }

    public Map<String, CumulativeGrading> getJsonFormulaMapping() {
        return _jsonFormulaMapping;
    }

    public CustomCumulativeGrading(String formulaText, Map<String, CumulativeGrading> jsonFormulaMapping) {
        this._formulaText = formulaText;
        this._jsonFormulaMapping = jsonFormulaMapping;
    }

    /**
     * Collects the column ids of every variable's subformula or leaf. A child that returns null
     * contributes nothing, and an empty mapping yields an empty set rather than null.
     */
    public Set<Id> getCumulativeItemIdSet(BookDataForCumulativeGrading bookData, Set<Id> previousItemIds) throws CyclicDependencyException {
        Set<Id> idSet = new HashSet<Id>();
        for (Map.Entry<String, CumulativeGrading> entry : _jsonFormulaMapping.entrySet()) {
            Set<Id> set = entry.getValue().getCumulativeItemIdSet(bookData, previousItemIds);
            if (null != set) {
                idSet.addAll(set);
            }
        }
        return idSet;
    }

    public Result evaluate(Id studentId, BookDataForCumulativeGrading bookData, Set<Id> previousItemIds)
    throws CyclicDependencyException {
        Properties variablesForScore = new Properties();
        Properties variablesForPointsPossible = new Properties();

        // Each variable is evaluated before the formula runs. If any one of them is null or has a
        // null score, the whole formula result is a null score with 100 points possible, and the
        // later variables are not evaluated.
        for (Map.Entry<String, CumulativeGrading> entry : _jsonFormulaMapping.entrySet()) {
            final Result result = entry.getValue().evaluate(studentId, bookData, previousItemIds);
            if (null != result && !result.isNullScore()) {
                BigDecimal resultScoreBD = result.getScoreBigDecimal();
                BigDecimal resultPointsPossibleBD = result.getPointsPossibleBigDecimal();
                // An exempt variable still takes part in the formula, but with both score and
                // points possible set to zero.
                if (result.isExempt()) {
                    resultScoreBD = BigDecimal.ZERO;
                    resultPointsPossibleBD = BigDecimal.ZERO;
                }
                variablesForScore.put(entry.getKey(), String.valueOf(resultScoreBD));
                variablesForPointsPossible.put(entry.getKey(), String.valueOf(resultPointsPossibleBD));
            }else {
                return new Result(null, GradeFormat.ONE_HUNDRED);
            }
        }

        BigDecimal retScoreBD = BigDecimal.ZERO;
        try {
            // The score is computed with the real variable values. On a service error the column
            // is reported as corrupt instead of defaulting to zero.
            retScoreBD = BigDecimal.valueOf(WirisEditorServiceFactory.getInstance().evaluate(_formulaText, variablesForScore));
        } catch (ServicesException | java.lang.ExceptionInInitializerError e) {
            LogServiceFactory.getInstance().logError("Error while evaluating student '" + studentId + "' for custom calculated column with formula: " + _formulaText, e);
            return Result.CORRUPT;
        }
        // Points possible depend only on the formula and the variables' points possible, not on
        // the student. bookData can therefore cache and reuse them across students with equal
        // inputs. A null from the evaluator means evaluation failed.
        BigDecimal retPointsPossibleBD = bookData.computeCustomCumulativeGradingIfAbsent(_formulaText, variablesForPointsPossible, (f,v) -> evaluatePointsPossibleBigDecimal(f, v));
        if (null == retPointsPossibleBD) {
            LogServiceFactory.getInstance().logError("Error while evaluating pointPossible for custom calculated column with formula: " + _formulaText);
            return Result.CORRUPT;
        }
        return new Result(retScoreBD, retPointsPossibleBD);
    }

    /**
     * Evaluates the formula with the points possible of its variables.
     * @param formulaText the formula to evaluate
     * @param variablesForPointsPossible Properties that map a variable (corresponding to an other formula or column)
     * to its points possible
     * @return Points Possible
     * @deprecated
     */
    @Deprecated
    protected static Double evaluatePointsPossible(String formulaText, Properties variablesForPointsPossible) {
        return evaluatePointsPossibleBigDecimal(formulaText, variablesForPointsPossible).doubleValue();
    }

    /**
     * Returns null, rather than throwing, when the formula service fails. The caller treats null
     * as a corrupt result.
     */
    protected static BigDecimal evaluatePointsPossibleBigDecimal(String formulaText, Properties variablesForPointsPossible) {
        try {
            return BigDecimal.valueOf(WirisEditorServiceFactory.getInstance().evaluate(formulaText, variablesForPointsPossible));
        } catch (ServicesException | java.lang.ExceptionInInitializerError e) {
            return null;
        }
    }

    /**
     * Generates all permutations of values for the variables of the formula and evaluates each of them.
     * E.g. =plus(#{var1},#{var2},#{var3})#
     * 
     *  Generate permutations in base three using 0, 1 and 2
     *      var1 var2 var3
     * 0    0    0    0
     * 1    0    0    1
     * 2    0    0    2
     * 3    0    1    0
     * 4    0    1    1
     * 5    0    1    2
     * 6    0    2    0
     * 7    0    2    1
     * 8    0    2    2
     * 9    1    0    0
     * ...
     * 26   2    2    2
     * 
     * A variable marked with 2 gets its points possible value, otherwise the digit itself is used as value.
     * Permutations that fail to evaluate are skipped; the maximum of the evaluated results is returned.
     *         
     * @param formulaText the formula to evaluate
     * @param variablesForPointsPossible mapping of variables to the points possible of grade columns (or subformulas). 
     * @return maximum Points Possible
     * @deprecated
     */
    @Deprecated
    protected static Double evaluateMaxPointsPossible(String formulaText, Properties variablesForPointsPossible) {
        return evaluateMaxPointsPossibleBigDecimal(formulaText, variablesForPointsPossible).doubleValue();
    }

    /**
     * The work grows as 3^n evaluations for n variables. For example, 3 variables give 27
     * evaluations and 10 give 59049. Because the count is cast to int, it stays correct only while
     * 3^n fits. An empty Properties gives one evaluation with no variables. If every evaluation
     * fails, the result is null, and the deprecated Double wrapper would then throw.
     */
    protected static BigDecimal evaluateMaxPointsPossibleBigDecimal(String formulaText, Properties variablesForPointsPossible) {
        BigDecimal retPointsPossible = null;

        /* Generate permutations using Base 3 */
        StringBuilder permutationIndexMaxInBaseThreeSb = new StringBuilder();
        for (int i = 0; i < variablesForPointsPossible.size(); i++) {
            permutationIndexMaxInBaseThreeSb.append(POINTS_POSSIBLE_EVAL_BASE_LARGEST_NUMBER);
        }

        // The string holds one digit per variable, so its length equals the variable count.
        int numPermutations = (int) Math.pow(BASE_FOR_POINTS_POSSIBLE_EVALUATION, permutationIndexMaxInBaseThreeSb.toString().length());
        /* Evaluate for all possible permutations */
        for (int i = 0; i < numPermutations; i++) {
            Properties variablesForPointsPossiblePermutated = new Properties();
            String permutationIndexInBaseThree = Integer.toString(i, BASE_FOR_POINTS_POSSIBLE_EVALUATION);
            // Pad with leading zeros to one digit per variable
            for (int j = permutationIndexInBaseThree.length(); j < variablesForPointsPossible.size(); j++) {
                permutationIndexInBaseThree = POINTS_POSSIBLE_EVAL_BASE_SMALLEST_NUMBER + permutationIndexInBaseThree;
            }

            int iterationCounter = 0;
            // The digit position is tied to the Properties iteration order. Each pass walks the
            // same unmodified table, so a given digit always lands on the same variable within one
            // call.
            for (Map.Entry<Object, Object> entry : variablesForPointsPossible.entrySet()) {
                // Largest digit = use the variable's points possible, any other digit = use the digit as value
                String variableSub = permutationIndexInBaseThree.substring(iterationCounter, iterationCounter + 1);
                variablesForPointsPossiblePermutated.put(entry.getKey(), POINTS_POSSIBLE_EVAL_BASE_LARGEST_NUMBER.equals(variableSub) ? entry.getValue().toString() : variableSub);
                iterationCounter++;
            }

            try {
                BigDecimal retPointsPossibleLocalEval = BigDecimal.valueOf(WirisEditorServiceFactory.getInstance().evaluate(formulaText, variablesForPointsPossiblePermutated));
                // Keeps the largest successful evaluation. The first success always replaces the
                // initial null.
                if (null == retPointsPossible || (retPointsPossibleLocalEval != null && retPointsPossibleLocalEval.compareTo(retPointsPossible) > 0)) {
                    retPointsPossible = retPointsPossibleLocalEval;
                }
            } catch (ServicesException | java.lang.ExceptionInInitializerError e) {}
        }

        return retPointsPossible;
    }

    /**
     * Base for the permutations; each variable either has its pointPossible or one of the smaller base digits as value
     */
    private static int BASE_FOR_POINTS_POSSIBLE_EVALUATION = 3;
    /**
     * If a variable's digit is this number, the variable's points possible is used as value
     */
    private static String POINTS_POSSIBLE_EVAL_BASE_LARGEST_NUMBER = Integer.toString(BASE_FOR_POINTS_POSSIBLE_EVALUATION - 1);
    /**
     * Digit used to pad the permutation index
     */
    private static String POINTS_POSSIBLE_EVAL_BASE_SMALLEST_NUMBER = Integer.toString(0);

    @Override
    public String toLocaleString(BookData bookData) {
        return "";
    }
}
