/*
 * Evaluates a parsed SQL expression one column at a time over getSize() rows, and subclasses
 * supply the row count and each column's values. Each leaf visit appends one value per row to
 * whichever operand list, left or right, isLeft selects. Comparison, IN, BETWEEN, AND and OR
 * visits evaluate both sides, combine them row by row into the rows list of booleans and then call
 * reset. Arithmetic, function and CASE visits instead write their result back into the list that
 * was active on entry, so they can nest inside an operand. Call getResponse after the root
 * expression's accept; it reports rows, the active operand list, and every column and function met
 * along the way.
 */
package com.selrato.driver.sqlsheet.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.IntervalExpression;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.OracleHierarchicalExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.RegExpMatchOperator;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.SubSelect;

import org.apache.log4j.Logger;

/**
 * Implements the item-list visitor as well, so an IN list reaches visit(ExpressionList) on this
 * same instance and shares its state.
 */
public abstract class AbstractExpressionEvaluator implements ExpressionVisitor, ItemsListVisitor {

    private static final Logger LOGGER = Logger.getLogger(AbstractExpressionEvaluator.class);
    /**
     * Per-row values of the operand being built while isLeft is true; getResponse reads it as the
     * final value when isLeft ends true.
     */
    protected final List<Object> left; // depends on isLeft
    protected final List<Object> right; // depends on isLeft
    /**
     * Per-row boolean outcome of the last predicate, where index i is row i; AND and OR copy it
     * after each side because the next predicate visit clears it.
     */
    protected final List<Boolean> rows;
    /**
     * Chooses the list that leaf visits append to; each binary visit sets it before each side, and
     * reset returns it to true.
     */
    protected boolean isLeft = true;
    /**
     * Shared across the whole evaluation and never replaced by reset, so columns and function
     * names pile up over every visit.
     */
    protected ExpressionResponse expressionResponse = new ExpressionResponse();

    public AbstractExpressionEvaluator() {
        left = new ArrayList<>();
        right = new ArrayList<>();
        rows = new ArrayList<>();
    }

    /**
     * Clears both operand lists but keeps rows and the response, so a predicate's result and the
     * recorded columns and functions survive for the enclosing expression or getResponse. isLeft
     * returns to true.
     */
    protected void reset() {
        left.clear();
        right.clear();
        isLeft = true;
    }

    /**
     * Maps each WHEN value to its THEN column; each CASE visit creates a new map that its
     * WhenClause visits fill, and a repeated WHEN value keeps only the last THEN.
     */
    private Map<Object, List<Object>> whens = null;

    /**
     * Number of rows; every per-row loop runs this many times and indexes the operand lists up to
     * it, so each operand list must reach at least this size.
     */
    protected abstract int getSize();

    /**
     * Values of one column in row order, appended unchanged to the active operand list.
     */
    protected abstract List<Object> getColumnData(Column column);

    /**
     * Per-row binary step: predicates return a Boolean, and arithmetic returns a Double or null.
     */
    protected interface Method {
        Object apply(Object o1, Object o2);
    }

    /**
     * Builds the exception that most unsupported expression kinds throw.
     */
    private static final IllegalStateException nyi() {
        return new IllegalStateException("NYI");
    }

    // Conditional Expression - begin

    private static final Method CONDITIONAL_AND = new Method() {
        @Override
        public Boolean apply(Object o1, Object o2) {
            return (Boolean) o1 && (Boolean) o2;
        }
    };

    @Override
    public void visit(AndExpression andExpression) {
        visitConditionalExpression(andExpression, " AND ", CONDITIONAL_AND);
    }

    private static final Method CONDITIONAL_OR = new Method() {
        @Override
        public Boolean apply(Object o1, Object o2) {
            return (Boolean) o1 || (Boolean) o2;
        }
    };

    @Override
    public void visit(OrExpression orExpression) {
        visitConditionalExpression(orExpression, " OR ", CONDITIONAL_OR);
    }

    /**
     * Each side is a predicate whose result lands in rows, so the left result is copied before the
     * right side clears it. isNot flips each combined value: with a=[true,true] and
     * b=[true,false], NOT (a AND b) gives [false,true].
     */
    private void visitConditionalExpression(BinaryExpression conditionalExpression, String operator, Method filter) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("evaluating binary exp :" + conditionalExpression);
        }
        isLeft = true;
        left.clear();
        conditionalExpression.getLeftExpression().accept(this);
        // The copy is needed because the right side's visit clears and refills rows.
        List<Boolean> l = new ArrayList<>(rows);
        isLeft = false;
        right.clear();
        conditionalExpression.getRightExpression().accept(this);
        List<Boolean> r = new ArrayList<>(rows);
        rows.clear();
        for (int i = 0; i < getSize(); i++) {
            rows.add(i, conditionalExpression.isNot() != (Boolean) filter.apply(l.get(i), r.get(i)));
        }
        expressionResponse.setRelational(true);
        // Clears the operand lists but leaves the combined rows for an enclosing predicate or for
        // getResponse.
        reset();
    }

    // conditionoal - end


    // Relational expression - begin
    @Override
    public void visit(Between between) {
        // Numeric only, with both bounds inclusive: x BETWEEN 1 AND 5 is true for 1.0 and 5.0. A
        // null row value gives false, under NOT BETWEEN too.
        boolean isNot = between.isNot();
        isLeft = true;
        left.clear();
        between.getLeftExpression().accept(this);
        List<Object> l = new ArrayList<>(left);
        isLeft = false;
        right.clear();
        between.getBetweenExpressionStart().accept(this);
        Double s;
        try {
            // Only index 0 is read: a literal bound is repeated for every row, so all its entries
            // are equal, while a column bound would use row 0's value alone.
            s = (Double) right.get(0);
        } catch (ClassCastException e) {
            throw new IllegalStateException("only double values are supported in between statements");
        }
        right.clear();
        between.getBetweenExpressionEnd().accept(this);
        Double e;
        try {
            e = (Double) right.get(0);
        } catch (ClassCastException ex) {
            throw new IllegalStateException("only double values are supported in between statements");
        }
        rows.clear();
        try {
            for (int i = 0; i < getSize(); i++) {
                rows.add(
                        l.get(i) != null && isNot != ((Double) l.get(i) >= s && (Double) l.get(i) <= e));
            }
        } catch (ClassCastException ex) {
            throw new IllegalStateException("only double values are supported in between statements");
        }
        expressionResponse.setRelational(true);
        reset();
    }

    @Override
    public void visit(InExpression inExpression) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("evaluating inExp :" + inExpression);
        }
        isLeft = true;
        left.clear();
        inExpression.getLeftExpression().accept(this);
        List<Object> l = new ArrayList<>(left);
        isLeft = false;
        right.clear();
        // The item list goes through visit(ExpressionList) with isLeft false, which leaves one
        // value per item in right.
        inExpression.getRightItemsList().accept(this);
        List<Object> r = new ArrayList<>(right);
        rows.clear();
        for (int i = 0; i < getSize(); i++) {
            rows.add(
                    inExpression.isNot() != r.contains(l.get(i)));
        }
        expressionResponse.setRelational(true);
        reset();
    }

    @Override
    public void visit(ExpressionList expressionList) {
        // The target list is picked once because a nested predicate visit calls reset, which sets
        // isLeft back to true.
        boolean init = isLeft;
        // The values kept from each item are gathered here, then put back into the target list at
        // the end.
        List<Object> o = new ArrayList<Object>();
        List<Object> t = init ? left : right;
        for (Expression expression : expressionList.getExpressions()) {
            expression.accept(this);
            // Each item fills t with one value per row and only the first is kept, so IN (1, 2)
            // over 3 rows leaves [1.0, 2.0]. With zero rows a literal adds nothing, which is why
            // emptiness is checked.
            if (!t.isEmpty()) {
                o.add(t.get(0));
            }
            t.clear();
        }
        t.clear();
        t.addAll(o);
    }

    // TODO - use re-usable pattern matchers for each string value
    @Override
    public void visit(LikeExpression likeExpression) {
        // % becomes .*, _ one character and the rest is quoted, and String.matches must cover the
        // whole value: 'ab%' matches 'abc' but not 'xabc'. A null value matches nothing.
        visitRelationalExpression(likeExpression, " LIKE ", new Method() {
            @Override
            public Boolean apply(Object o1, Object o2) {
                String r = Pattern.quote(o2.toString()).replace("%", "\\E.*\\Q");
                // Both replacements work on the quoted text, so each wildcard closes the quoting
                // with \E and then reopens it with \Q around itself.
                r = r.replace("_", "\\E.\\Q");
                return o1 != null && o1.toString().matches(r);
            }
        });
    }

    private static final Method RELATIONAL_EQUALS = new Method() {
        @Override
        public Boolean apply(Object o1, Object o2) {
            // Two nulls count as equal here, so NULL = NULL yields true; no numeric cast is made,
            // so 1.0 never equals the string '1'.
            return o1 != null ? o1.equals(o2) : o2 != null ? o2.equals(o1) : true;
        }
    };

    @Override
    public void visit(EqualsTo equalsTo) {
        visitRelationalExpression(equalsTo, " = ", RELATIONAL_EQUALS);
    }

    private static final Method RELATIONAL_NOT_EQUALS = new Method() {
        @Override
        public Boolean apply(Object o1, Object o2) {
            // Mirrors equality: two nulls give false, and one null against a value gives true.
            return o1 != null ? !o1.equals(o2) : o2 != null ? !o2.equals(o1) : false;
        }
    };

    @Override
    public void visit(NotEqualsTo notEqualsTo) {
        visitRelationalExpression(notEqualsTo, " <> ", RELATIONAL_NOT_EQUALS);
    }

    /**
     * Both operands must be Double when present. If either is null, the result is false; the
     * other comparisons below use the same null rule.
     */
    private static final Method RELATIONAL_GREATER_THAN = new Method() {
        @Override
        public Boolean apply(Object o1, Object o2) {
            return o1 != null && o2 != null && (Double) o1 > (Double) o2;
        }
    };

    @Override
    public void visit(GreaterThan greaterThan) {
        visitRelationalExpression(greaterThan, " > ", RELATIONAL_GREATER_THAN);
    }

    private static final Method RELATIONAL_GREATER_THAN_EQUAL = new Method() {
        @Override
        public Boolean apply(Object o1, Object o2) {
            return o1 != null && o2 != null && (Double) o1 >= (Double) o2;
        }
    };

    @Override
    public void visit(GreaterThanEquals greaterThanEquals) {
        visitRelationalExpression(greaterThanEquals, " >= ", RELATIONAL_GREATER_THAN_EQUAL);
    }

    private static final Method RELATIONAL_MINOR_THAN = new Method() {
        @Override
        public Boolean apply(Object o1, Object o2) {
            return o1 != null && o2 != null && (Double) o1 < (Double) o2;
        }
    };

    @Override
    public void visit(MinorThan minorThan) {
        visitRelationalExpression(minorThan, " < ", RELATIONAL_MINOR_THAN);
    }

    private static final Method RELATIONAL_MINOR_THAN_EQUALS = new Method() {
        @Override
        public Boolean apply(Object o1, Object o2) {
            return o1 != null && o2 != null && (Double) o1 <= (Double) o2;
        }
    };

    @Override
    public void visit(MinorThanEquals minorThanEquals) {
        visitRelationalExpression(minorThanEquals, " <= ", RELATIONAL_MINOR_THAN_EQUALS);
    }

    @Override
    public void visit(Matches matches) {
        visitRelationalExpression(matches, " @@ ", new Method() {
            @Override
            public Boolean apply(Object o1, Object o2) {
                throw new IllegalStateException("not yet impl");
            }
        });
    }

    @Override
    public void visit(IsNullExpression isNullExpression) {
        // isNot here means IS NOT NULL, and a null cell gives false under it.
        boolean isNotNull = isNullExpression.isNot();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("evaluating inNull :" + isNullExpression);
        }
        isLeft = true;
        left.clear();
        isNullExpression.getLeftExpression().accept(this);
        List<Object> l = new ArrayList<Object>(left);
        isLeft = false;
        rows.clear();
        for (int i = 0; i < getSize(); i++) {
            if (isNotNull) {
                rows.add(i, l.get(i) != null);
            } else {
                rows.add(i, l.get(i) == null);
            }
        }
        reset();
    }

    /**
     * Both operand lists must reach getSize() values: a literal does so by repeating itself and a
     * column through its data. Each row's result, flipped by isNot, replaces rows, so col > 2 over
     * [1.0, 3.0, null] gives [false, true, false].
     */
    private void visitRelationalExpression(BinaryExpression binaryExpression, String operator, Method filter) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("evaluating binaryExpression :" + binaryExpression);
        }
        isLeft = true;
        left.clear();
        binaryExpression.getLeftExpression().accept(this);
        List<Object> l = new ArrayList<Object>(left);
        isLeft = false;
        right.clear();
        binaryExpression.getRightExpression().accept(this);
        List<Object> r = new ArrayList<Object>(right);
        rows.clear();
        for (int i = 0; i < getSize(); i++) {
            rows.add(i, binaryExpression.isNot() != (Boolean) filter.apply(l.get(i), r.get(i)));
        }
        expressionResponse.setRelational(true);
        reset();
    }

    // Relational expression - end

    // unhandled
    @Override
    public void visit(net.sf.jsqlparser.expression.JdbcParameter jdbcParameter) {
        throw nyi();
    }

    @Override
    public void visit(ExistsExpression existsExpression) {
        throw nyi();
    }

    @Override
    public void visit(Parenthesis parenthesis) {
        // The inner expression writes to rows or to the active operand list; only rows is flipped
        // when NOT is set, so a parenthesized value passes through unchanged.
        parenthesis.getExpression().accept(this);
        if (parenthesis.isNot()) {
            for (int i = 0; i < rows.size(); i++) {
                rows.set(i, !rows.get(i));
            }
        }
    }

    @Override
    public void visit(SubSelect subSelect) {
        throw nyi();
    }

    @Override
    public void visit(Function function) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("evaluating functions :" + function);
        }

        // The result goes to the list active on entry, so the function can sit on either side of a
        // comparison.
        List<Object> cols = isLeft ? left : right;
        cols.clear();
        ExpressionList expressionList = function.getParameters();
        // args[i] holds argument i's per-row values (a whole column for a column argument); each
        // argument is copied out and then cleared before the next one. args stays null when there
        // is no parameter list.
        List[] args = null;
        if (expressionList != null) {
            List<Expression> expressions = expressionList.getExpressions();
            args = new List[expressions.size()];
            for (int i = 0; i < expressions.size(); i++) {
                Expression e = expressions.get(i);
                e.accept(this);
                args[i] = new ArrayList(cols);
                cols.clear();
            }
            cols.clear();
        }

        Functions.FunctionResponse resp = null;
        // count with no parameter list yields the row count as one value, so over 3 rows the
        // column becomes [3.0].
        if(function.getName().equalsIgnoreCase("count") && args == null){
            List<Object> data = new ArrayList<Object>();
            data.add(getSize() * 1.0);
            resp = new Functions.FunctionResponse(Functions.FunctionType.AGGRIGATE_SINGLE_RESPONSE, data);
        }else {
            resp = Functions.call(function.getName(), args);
        }
        // A SINGLE_RESPONSE (now()) is repeated getSize() times so it lines up with per-row
        // columns; other results, an aggregate's one value among them, are appended as returned.
        if (resp.getType() == Functions.FunctionType.SINGLE_RESPONSE) {
            Object o = resp.getData().get(0);
            for (int i = 0; i < getSize(); i++) {
                cols.add(o);
            }
        } else if (resp.getType() == Functions.FunctionType.MULTI_RESPONSE) {
            // A MULTI_RESPONSE keeps its own length, so its length has to match getSize() for
            // per-row use.
            cols.addAll(resp.getData());
        } else {
            cols.addAll(resp.getData());
        }
        // Recorded for every call, nested ones included, and inner calls come before the outer
        // one; names and types are added together, so index i in both lists refers to the same
        // call.
        expressionResponse.functionNames.add(function.getName());
        expressionResponse.functionTypes.add(resp.getType().toString());
    }

    @Override
    public void visit(CaseExpression caseExpression) {
        // The map is built anew so WHEN values from an earlier CASE don't leak into this one.
        whens = new HashMap<>();
        Expression switchExp = caseExpression.getSwitchExpression();
        if (switchExp != null) {
            switchExp.accept(this);
        }
        // The switch values are copied before the WHEN visits clear the active list.
        List<Object> l = new ArrayList<>(isLeft ? left : right);
        // The side is captured because a predicate nested in a WHEN, THEN or ELSE calls reset,
        // which forces isLeft back to true.
        boolean isL = isLeft;
        for (Expression exp : caseExpression.getWhenClauses()) {
            // Each WhenClause visit adds one entry to whens.
            exp.accept(this);
        }
        Expression elseExp = caseExpression.getElseExpression();
        List<Object> el = new ArrayList<>();
        if (elseExp != null) {
            elseExp.accept(this);
            // The ELSE values are copied before the active list is cleared to build the result.
            el.addAll(isL ? left : right);
        }
        List<Object> cols = isL ? left : right;
        cols.clear();
        boolean isAdded = false;
        // Row i takes index i of the THEN column for the key equal to its switch value, and
        // anything else falls back to ELSE's row value or null. CASE c WHEN 'a' THEN 1 ELSE 0 over
        // ['a','b'] gives [1.0, 0.0].
        for (int i = 0; i < l.size(); i++) {
            isAdded = false;
            for (Object k : whens.keySet()) {
                if (l.get(i) != null && l.get(i).equals(k)) {
                    cols.add(whens.get(k).get(i));
                    isAdded = true;
                    break;
                }
            }
            if (!isAdded) {
                cols.add(el.size() > i ? el.get(i) : null);
            }
        }
    }

    @Override
    public void visit(WhenClause whenClause) {
        List<Object> cols = isLeft ? left : right;
        cols.clear();
        whenClause.getWhenExpression().accept(this);
        // Only row 0 of the WHEN value becomes the key, which is enough for a literal since every
        // row holds the same value.
        Object key = cols.get(0);
        cols.clear();
        whenClause.getThenExpression().accept(this);
        List<Object> vals = isLeft ? left : right;
        // Copied because the list is cleared right after, while the map must keep the whole THEN
        // column.
        whens.put(key, new ArrayList<>(vals));
        cols.clear();
    }

    @Override
    public void visit(AllComparisonExpression allComparisonExpression) {
        throw nyi();
    }

    @Override
    public void visit(AnyComparisonExpression anyComparisonExpression) {
        throw nyi();
    }


    private static final Method ARITHMETIC_ADDITION = new Method() {
        @Override
        public Object apply(Object o1, Object o2) {
            return o1 != null && o2 != null ? (Double) o1 + (Double) o2 : null;
        }
    };

    @Override
    public void visit(Addition addition) {
        visitArithmeticExpression(addition, " + ", ARITHMETIC_ADDITION);
    }

    private static final Method ARITHMETIC_DIVISION = new Method() {
        @Override
        public Object apply(Object o1, Object o2) {
            return o1 != null && o2 != null ? (Double) o1 / (Double) o2 : null;
        }
    };

    @Override
    public void visit(Division division) {
        visitArithmeticExpression(division, " / ", ARITHMETIC_DIVISION);
    }

    @Override
    public void visit(Concat concat) {
        visitArithmeticExpression(concat, " || ", new Method() {
            @Override
            public Object apply(Object o1, Object o2) {
                throw nyi();
            }
        });
    }

    @Override
    public void visit(BitwiseAnd bitwiseAnd) {
        visitArithmeticExpression(bitwiseAnd, " & ", new Method() {
            @Override
            public Object apply(Object o1, Object o2) {
                throw new IllegalStateException("not implemented yet");
            }
        });
    }

    @Override
    public void visit(BitwiseOr bitwiseOr) {
        visitArithmeticExpression(bitwiseOr, " | ", new Method() {
            @Override
            public Object apply(Object o1, Object o2) {
                throw new IllegalStateException("not implemented yet");
            }
        });
    }

    @Override
    public void visit(BitwiseXor bitwiseXor) {
        visitArithmeticExpression(bitwiseXor, " ^ ", new Method() {
            @Override
            public Object apply(Object o1, Object o2) {
                throw new IllegalStateException("not implemented yet");
            }
        });
    }

    private static final Method ARITHMETIC_SUBSTRACTION = new Method() {
        @Override
        public Object apply(Object o1, Object o2) {
            return o1 != null && o2 != null ? (Double) o1 - (Double) o2 : null;
        }
    };

    @Override
    public void visit(Subtraction subtraction) {
        visitArithmeticExpression(subtraction, "-", ARITHMETIC_SUBSTRACTION);
    }

    private static final Method ARITHMETIC_MULTIPLICATION = new Method() {
        @Override
        public Object apply(Object o1, Object o2) {
            return o1 != null && o2 != null ? (Double) o1 * (Double) o2 : null;
        }
    };

    @Override
    public void visit(Multiplication multiplication) {
        visitArithmeticExpression(multiplication, " * ", ARITHMETIC_MULTIPLICATION);
    }

    /**
     * Per-row arithmetic, for example col + 1 over [2.0, null] gives [3.0, null]. The result goes
     * to the list active on entry, and isLeft is set back to it after reset.
     */
    private void visitArithmeticExpression(BinaryExpression arithmeticExpression, String operator, Method method) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("evaluating arithmeticExpression :" + arithmeticExpression);
        }
        boolean initial = isLeft;
        isLeft = true;
        left.clear();
        arithmeticExpression.getLeftExpression().accept(this);
        List<Object> l = new ArrayList<Object>(left);
        isLeft = false;
        right.clear();
        arithmeticExpression.getRightExpression().accept(this);
        List<Object> r = new ArrayList<Object>(right);
        // Clearing both lists makes the result start at index 0 of the entry list, whatever the
        // entry list held before this expression.
        reset();
        isLeft = initial;
        List<Object> o = initial ? left : right;
        for (int i = 0; i < getSize(); i++) {
            // Casts need Double operands, so a string cell throws ClassCastException; a division
            // by 0.0 gives Infinity or NaN rather than throwing.
            o.add(i, method.apply(l.get(i), r.get(i)));
        }
    }

    @Override
    public void visit(DateValue dateValue) {
        // The date object is stored as is, so it works with = and IN through equals, while the
        // ordering comparisons cast to Double.
        visitValue(dateValue.getValue());
    }

    @Override
    public void visit(TimestampValue timestampValue) {
        throw nyi();
    }

    @Override
    public void visit(TimeValue timeValue) {
        throw nyi();
    }

    @Override
    public void visit(StringValue stringValue) {
        visitValue(stringValue.getValue());
    }

    @Override
    public void visit(LongValue longValue) {
        // Integers are widened to Double to fit the numeric casts used throughout, so 5 is held as
        // 5.0.
        visitValue(longValue.getValue() * 1.0);
    }

    @Override
    public void visit(DoubleValue doubleValue) {
        visitValue(doubleValue.getValue());
    }

    @Override
    public void visit(NullValue nullValue) {
        visitValue(null);
    }


    @Override
    public void visit(MultiExpressionList multiExpressionList) {
        throw nyi();
    }


    @Override
    public void visit(JdbcNamedParameter jdbcNamedParameter) {
        throw nyi();
    }

    @Override
    public void visit(CastExpression castExpression) {
        throw nyi();
    }

    @Override
    public void visit(Modulo modulo) {
        throw nyi();
    }

    @Override
    public void visit(AnalyticExpression analyticExpression) {
        throw nyi();
    }

    @Override
    public void visit(ExtractExpression extractExpression) {
        throw nyi();
    }

    @Override
    public void visit(IntervalExpression intervalExpression) {
        throw nyi();
    }

    @Override
    public void visit(OracleHierarchicalExpression oracleHierarchicalExpression) {
        throw nyi();
    }

    private void visitValue(Object value) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("eval value :" + value);
        }
        // A literal is repeated once per row so it lines up index by index with column lists; it
        // appends, so callers clear the list first where needed.
        List<Object> cols = isLeft ? left : right;
        for (int i = 0; i < getSize(); i++) {
            cols.add(value);
        }
    }

    @Override
    public void visit(Column tableColumn) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("get column value :" + tableColumn);
        }
        List<Object> cols = isLeft ? left : right;
        // The column's values are appended after anything already in the list, which is why binary
        // visits clear the list before each side.
        cols.addAll(getColumnData(tableColumn));
        // Every reference is recorded, repeats included, in visit order.
        expressionResponse.getColumns().add(tableColumn);
    }

    @Override
    public void visit(SignedExpression signedExpression) {
        throw nyi();
    }

    @Override
    public void visit(RegExpMatchOperator regExpMatchOperator) {
        throw nyi();
    }

    /**
     * Call after the root expression has been visited. For a predicate the operand lists have
     * already been reset, so value is empty and rows carries the result. Both lists are stored as
     * the live lists, so a later visit changes what this response shows.
     */
    public ExpressionResponse getResponse() {
        expressionResponse.setRelational(rows);
        expressionResponse.setValue(isLeft ? left : right);
        return expressionResponse;
    }


    /**
     * Result of one evaluation: value for a value expression and relational for a predicate, plus
     * the columns and function calls met.
     */
    public static class ExpressionResponse {
        private List<Object> value;
        private List<Boolean> relational;
        private List<String> functionNames = new ArrayList<>();
        private List<String> functionTypes = new ArrayList<>();
        private List<Column> columns;
        /**
         * Set to true by the comparison, IN, BETWEEN, AND and OR visits; it is a separate flag
         * from the relational list, which has an overloaded setter of the same name.
         */
        private boolean isRelational;

        public ExpressionResponse() {
            setColumns(new ArrayList<Column>());
        }

        public List<Object> getValue() {
            return value;
        }

        protected void setValue(List<Object> value) {
            this.value = value;
        }

        public List<Boolean> getRelational() {
            return relational;
        }

        protected void setRelational(List<Boolean> relational) {
            this.relational = relational;
        }

        public List<String> getFunctionNames() {
            return functionNames;
        }

        protected void setFunctionNames(List<String> functionNames) {
            this.functionNames = functionNames;
        }

        public List<String> getFunctionTypes() {
            return functionTypes;
        }

        protected void setFunctionTypes(List<String> functionTypes) {
            this.functionTypes = functionTypes;
        }

        protected void setColumns(List<Column> columns) {
            this.columns = columns;
        }

        public List<Column> getColumns() {
            return columns;
        }

        public boolean isRelational() {
            return isRelational;
        }

        protected void setRelational(boolean isRelational) {
            this.isRelational = isRelational;
        }

    }

}
