/*
 * Evaluates parsed expressions, stored as postfix element lists, against a global object, a
 * per-call this object and a table of named symbols, and can resolve parts of an expression before
 * it is evaluated. Operand elements are computed and pushed on a stack, and operator elements pop
 * their arguments; mixed numeric classes are first widened to one common class. Member lookup is
 * chosen by the target's kind: strings, lists, maps, enums, or objects that expose fields, getters
 * or dcfl-prefixed methods. Contexts carry the global object, the this object and the shared
 * symbol maps, and are passed to callable members so they can evaluate nested expressions. The
 * optimizing pass uses static type guesses to fold global names and constant member accesses into
 * constants and to check call parameter counts; it only sees symbols defined before it runs, so
 * define and defineType calls should come before optimize.
 */
package raltavio.util.dcfl.core;

import raltavio.util.dcfl.bind.ArrayAppendFunctionImpl;
import raltavio.util.dcfl.bind.ArrayIndexOfFunctionImpl;
import raltavio.util.dcfl.bind.ArrayLastIndexOfFunctionImpl;
import raltavio.util.dcfl.bind.DCFLContext;
import raltavio.util.dcfl.bind.DCFLFunction;
import raltavio.util.dcfl.bind.DCFLObject;
import raltavio.util.dcfl.bind.DistinctFunctionImpl;
import raltavio.util.dcfl.bind.FilterFunctionImpl;
import raltavio.util.dcfl.bind.JavaFunction;
import raltavio.util.dcfl.bind.JavaFunctionChoice;
import raltavio.util.dcfl.bind.ParameterCount;
import raltavio.util.dcfl.bind.ReturnType;
import raltavio.util.dcfl.bind.SelectFunctionImpl;
import raltavio.util.dcfl.bind.SortFunctionImpl;
import raltavio.util.dcfl.bind.StringAppendFunctionImpl;
import raltavio.util.dcfl.bind.StringContainsFunctionImpl;
import raltavio.util.dcfl.bind.StringEndsWithFunctionImpl;
import raltavio.util.dcfl.bind.StringIndexOfFunctionImpl;
import raltavio.util.dcfl.bind.StringLastIndexOfFunctionImpl;
import raltavio.util.dcfl.bind.StringMatchesFunctionImpl;
import raltavio.util.dcfl.bind.StringReplaceAllFunctionImpl;
import raltavio.util.dcfl.bind.StringReplaceFirstFunctionImpl;
import raltavio.util.dcfl.bind.StringReplaceFunctionImpl;
import raltavio.util.dcfl.bind.StringStartsWithFunctionImpl;
import raltavio.util.dcfl.core.Expression.Access;
import raltavio.util.dcfl.core.Expression.Constant;
import raltavio.util.dcfl.core.Expression.ExprDef;
import raltavio.util.dcfl.core.Expression.ExprElem;
import raltavio.util.dcfl.core.Expression.IndexAccess;
import raltavio.util.dcfl.core.Expression.Invoke;
import raltavio.util.dcfl.core.Expression.JavaFieldAccess;
import raltavio.util.dcfl.core.Expression.Name;
import raltavio.util.dcfl.core.Expression.Op;
import raltavio.util.dcfl.core.Expression.RangeAccess;
import raltavio.util.dcfl.core.Expression.StartLengthAccess;
import raltavio.util.dcfl.core.Expression.SubExpr;
import raltavio.util.dcfl.core.Expression.ThisRef;
import raltavio.util.dcfl.core.Expression.TypedAccess;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds one root context for the life of the instance; each evaluation either uses it directly or
 * wraps it with a different this object, so symbols defined here are visible to all later
 * evaluations.
 */
public class Interpreter
{
    /**
     * Root context whose symbol and type maps are changed by define, defineType and undefine;
     * child contexts refer to these same map instances rather than copies.
     */
    private final ContextImpl rootContext;
    /**
     * Scratch pair reused by every binary numeric operator: the right operand goes in slot 1 and
     * the left in slot 0, and promote rewrites both in place before the operation reads them.
     */
    private final Number[] numbers = new Number[2];

    /**
     * The global object also serves as the root context's this object, so evaluating with a null
     * this object makes ThisRef yield the global object.
     */
    public Interpreter(Object globalObject)
    {
        rootContext = new ContextImpl(globalObject, globalObject, new HashMap<String, Object>(), new HashMap<String, Class<?>>());
    }

    /**
     * Defined names are looked up before members of the global object, so they shadow global
     * members of the same name. Because put runs before the check, defining an existing name
     * replaces its value and then throws IllegalStateException. A null value is later treated as
     * absent by compute, which falls back to the global object.
     */
    public void define(String symbol, Object value)
    {
        if (rootContext.symbols.put(symbol, value) != null)
            throw new IllegalStateException(symbol + " already defined");
    }

    /**
     * Records a static type that only computeType and optimize use; it supplies no value, and a
     * name listed here is left unresolved by the optimizer so it is looked up at run time.
     */
    public void defineType(String symbol, Class<?> type)
    {
        if (rootContext.symbolTypes.put(symbol, type) != null)
            throw new IllegalStateException(symbol + " already defined");
    }

    /**
     * Removes only the value; a type registered with defineType under the same name stays. A name
     * whose stored value is null counts as not defined and throws.
     */
    public void undefine(String symbol)
    {
        if (rootContext.symbols.remove(symbol) == null)
            throw new IllegalStateException(symbol + " not defined");
    }

    /**
     * Removes the top operand and requires some Number subclass; anything else, including null, is
     * reported as UNEXPECTED_TYPE at the given element.
     */
    private Number popNumber(LinkedList<Object> operands, ExprElem e) throws ProgramException
    {
        Object o = operands.pop();
        if (o instanceof Number)
            return (Number)o;
        else
            throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
    }
    
    /**
     * Accepts an Integer as is, or a Long only if it fits in int range: 40L becomes 40, while
     * 3000000000L is rejected. BigInteger, floating and smaller integer classes are rejected. Only
     * the shift operators use it, for the shift distance.
     */
    private int popInt(LinkedList<Object> operands, ExprElem e) throws ProgramException
    {
        Object o = operands.pop();
        if (o instanceof Integer)
            return (Integer)o;
        else if (o instanceof Long)
        {
            long l = (Long)o;
            if (l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE)
                return (int)l;
            else
                throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
        }
        else
            throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
    }
    
    /**
     * Requires a Boolean operand; only logical NOT uses it, since AND, OR and XOR also accept
     * numbers.
     */
    private boolean popBoolean(LinkedList<Object> operands, ExprElem e) throws ProgramException
    {
        Object o = operands.pop();
        if (o instanceof Boolean)
            return (Boolean)o;
        else
            throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
    }

    /**
     * Widens two numbers to one class using a fixed ranking: BigDecimal, then BigInteger, Double,
     * Float, Long, Integer. The array is updated in place, and nothing changes when both already
     * share a class. A BigInteger paired with a Double or Float lifts both sides to BigDecimal so
     * the fraction is kept; for example, BigInteger 2 and Double 0.5 become BigDecimal 2 and 0.5.
     * Two classes outside the ranking, such as Short and Byte, reach the last branch and throw
     * IllegalStateException.
     */
    public static void promote(Number[] numbers)
    {
        if (numbers[0].getClass() == numbers[1].getClass())
            return;

        if (numbers[0] instanceof BigDecimal)
        {
            // Conversion to BigDecimal goes through toString, so a Double 0.1 becomes the decimal
            // 0.1 of its shortest text form rather than its exact binary value.
            numbers[1] = new BigDecimal(numbers[1].toString());
        }
        else if (numbers[1] instanceof BigDecimal)
        {
            numbers[0] = new BigDecimal(numbers[0].toString());
        }
        else if (numbers[0] instanceof BigInteger)
        {
            // Mixing with a floating class needs a decimal result; with any other partner,
            // including Long and Integer, the partner is parsed from its text into a BigInteger.
            if (numbers[1] instanceof Double || numbers[1] instanceof Float)
            {
                numbers[0] = new BigDecimal((BigInteger)numbers[0]);
                numbers[1] = new BigDecimal(numbers[1].toString());
            }
            else
                numbers[1] = new BigInteger(numbers[1].toString());
        }
        else if (numbers[1] instanceof BigInteger)
        {
            if (numbers[0] instanceof Double || numbers[0] instanceof Float)
            {
                numbers[1] = new BigDecimal((BigInteger)numbers[1]);
                numbers[0] = new BigDecimal(numbers[0].toString());
            }
            else
                numbers[0] = new BigInteger(numbers[0].toString());
        }
        else if (numbers[0] instanceof Double)
        {
            // For example, Double 1.5 with Integer 2 turns the 2 into 2.0, so SUM then computes
            // 3.5 as a Double.
            numbers[1] = numbers[1].doubleValue();
        }
        else if (numbers[1] instanceof Double)
        {
            numbers[0] = numbers[0].doubleValue();
        }
        else if (numbers[0] instanceof Float)
        {
            numbers[1] = numbers[1].floatValue();
        }
        else if (numbers[1] instanceof Float)
        {
            numbers[0] = numbers[0].floatValue();
        }
        else if (numbers[0] instanceof Long)
        {
            // A Long paired with an Integer, Short or Byte widens the other side, so Long 5 and
            // Integer 3 both become Long.
            numbers[1] = numbers[1].longValue();
        }
        else if (numbers[1] instanceof Long)
        {
            numbers[0] = numbers[0].longValue();
        }
        else if (numbers[0] instanceof Integer)
        {
            // Only reached when the other operand is neither big, floating nor Long, for example a
            // Short, which is then converted to an Integer.
            numbers[1] = numbers[1].intValue();
        }
        else if (numbers[1] instanceof Integer)
        {
            numbers[0] = numbers[0].intValue();
        }
        else
        {
            throw new IllegalStateException(numbers[0].getClass().getName() + ", " + numbers[1].getClass().getName());
        }
    }
    
    /**
     * Public entry point. A null this object evaluates directly in the root context; any other
     * gets a child context that shares the root's symbol maps. ProgramExceptions raised inside
     * callable members arrive wrapped in DCFLFunction.NestedProgramException and are unwrapped
     * here, so callers see the original exception.
     */
    public Object evaluate(Expression expr, Object thisObject)
        throws ProgramException
    {
        ContextImpl context;
        if (thisObject == null)
            context = rootContext;
        else
            context = new ContextImpl(rootContext, thisObject);
        
        try
        {
            return evaluate(expr, context);
        }
        catch (DCFLFunction.NestedProgramException ex)
        {
            throw (ProgramException)ex.getCause();
        }
    }
 
    /**
     * Typed variant: a result that is not an instance of rvType is reported as UNEXPECTED_TYPE,
     * while a null result passes the cast and is returned as null.
     */
    public <T> T evaluate(Class<T> rvType, Expression expr, Object thisObject)
        throws ProgramException
    {
        Object rv = evaluate(expr, thisObject);
        try
        {
            return rvType.cast(rv);
        }
        catch (ClassCastException ex)
        {
            // The error is attached to the last element of the postfix list, which is the operator
            // or operand that produced the final value.
            throw invalidExpr(expr.list[expr.list.length - 1], ErrorCode.UNEXPECTED_TYPE);
        }
    }

    /**
     * Runs a postfix list. Each operand element is computed and pushed; each operator pops its
     * arguments, right one first, and pushes its result. For example, a - b arrives as [a, b,
     * SUB], so b is popped into slot 1 and a into slot 0 before subtracting. Because every operand
     * is computed before its operator, AND and OR on booleans never short-circuit.
     */
    private Object evaluate(Expression expr, ContextImpl context)
        throws ProgramException
    {
        LinkedList<Object> operandStack = new LinkedList<Object>();
        for (ExprElem e : expr.list)
        {
            if (e.isOperator())
            {
                Operator op = ((Op)e).op;
                switch (op)
                {
                    // The result has the promoted class of both operands; Integer and Long sums
                    // wrap on overflow as in Java, so Integer.MAX_VALUE + 1 gives
                    // Integer.MIN_VALUE.
                    case SUM: {
                        numbers[1] = popNumber(operandStack, e);
                        numbers[0] = popNumber(operandStack, e);
                        promote(numbers);
                        if (numbers[0] instanceof BigDecimal)
                            operandStack.push(((BigDecimal)numbers[0]).add((BigDecimal)numbers[1]));
                        else if (numbers[0] instanceof BigInteger)
                            operandStack.push(((BigInteger)numbers[0]).add((BigInteger)numbers[1]));
                        else if (numbers[0] instanceof Double)
                            operandStack.push((Double)numbers[0] + (Double)numbers[1]);
                        else if (numbers[0] instanceof Float)
                            operandStack.push((Float)numbers[0] + (Float)numbers[1]);
                        else if (numbers[0] instanceof Long)
                            operandStack.push((Long)numbers[0] + (Long)numbers[1]);
                        else if (numbers[0] instanceof Integer)
                            operandStack.push((Integer)numbers[0] + (Integer)numbers[1]);
                        else
                            throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
                    } break;
                    // Subtraction uses the same promotion; for BigInteger it adds the negated
                    // right operand, which gives the same value.
                    case SUB: {
                        numbers[1] = popNumber(operandStack, e);
                        numbers[0] = popNumber(operandStack, e);
                        promote(numbers);
                        if (numbers[0] instanceof BigDecimal)
                            operandStack.push(((BigDecimal)numbers[0]).subtract((BigDecimal)numbers[1]));
                        else if (numbers[0] instanceof BigInteger)
                            operandStack.push(((BigInteger)numbers[0]).add(((BigInteger)numbers[1]).negate()));
                        else if (numbers[0] instanceof Double)
                            operandStack.push((Double)numbers[0] - (Double)numbers[1]);
                        else if (numbers[0] instanceof Float)
                            operandStack.push((Float)numbers[0] - (Float)numbers[1]);
                        else if (numbers[0] instanceof Long)
                            operandStack.push((Long)numbers[0] - (Long)numbers[1]);
                        else if (numbers[0] instanceof Integer)
                            operandStack.push((Integer)numbers[0] - (Integer)numbers[1]);
                        else
                            throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
                    } break;
                    // BigDecimal division rounds to 34 significant digits (DECIMAL128), so 1 / 3
                    // gives 0.333… instead of throwing on a non-terminating quotient. Integer,
                    // Long and BigInteger division truncates toward zero, so 7 / 2 gives 3, and a
                    // zero divisor there throws ArithmeticException; Double and Float give
                    // infinity or NaN.
                    case DIV: {
                        numbers[1] = popNumber(operandStack, e);
                        numbers[0] = popNumber(operandStack, e);
                        promote(numbers);
                        if (numbers[0] instanceof BigDecimal)
                            operandStack.push(((BigDecimal)numbers[0]).divide((BigDecimal)numbers[1], MathContext.DECIMAL128));
                        else if (numbers[0] instanceof BigInteger)
                            operandStack.push(((BigInteger)numbers[0]).divide((BigInteger)numbers[1]));
                        else if (numbers[0] instanceof Double)
                            operandStack.push((Double)numbers[0] / (Double)numbers[1]);
                        else if (numbers[0] instanceof Float)
                            operandStack.push((Float)numbers[0] / (Float)numbers[1]);
                        else if (numbers[0] instanceof Long)
                            operandStack.push((Long)numbers[0] / (Long)numbers[1]);
                        else if (numbers[0] instanceof Integer)
                            operandStack.push((Integer)numbers[0] / (Integer)numbers[1]);
                        else
                            throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
                    } break;
                    // Integer and Long products wrap on overflow; promote chooses the class from
                    // the operand classes only, never from the size of the result.
                    case MUL: {
                        numbers[1] = popNumber(operandStack, e);
                        numbers[0] = popNumber(operandStack, e);
                        promote(numbers);
                        if (numbers[0] instanceof BigDecimal)
                            operandStack.push(((BigDecimal)numbers[0]).multiply((BigDecimal)numbers[1]));
                        else if (numbers[0] instanceof BigInteger)
                            operandStack.push(((BigInteger)numbers[0]).multiply((BigInteger)numbers[1]));
                        else if (numbers[0] instanceof Double)
                            operandStack.push((Double)numbers[0] * (Double)numbers[1]);
                        else if (numbers[0] instanceof Float)
                            operandStack.push((Float)numbers[0] * (Float)numbers[1]);
                        else if (numbers[0] instanceof Long)
                            operandStack.push((Long)numbers[0] * (Long)numbers[1]);
                        else if (numbers[0] instanceof Integer)
                            operandStack.push((Integer)numbers[0] * (Integer)numbers[1]);
                        else
                            throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
                    } break;
                    // Unary minus keeps the operand's class; negating Integer.MIN_VALUE gives the
                    // same value back, as in Java.
                    case NEG: {
                        Number n = popNumber(operandStack, e);
                        if (n instanceof BigDecimal)
                            operandStack.push(((BigDecimal)n).negate());
                        else if (n instanceof BigInteger)
                            operandStack.push(((BigInteger)n).negate());
                        else if (n instanceof Double)
                            operandStack.push(-n.doubleValue());
                        else if (n instanceof Float)
                            operandStack.push(-n.floatValue());
                        else if (n instanceof Long)
                            operandStack.push(-n.longValue());
                        else if (n instanceof Integer)
                            operandStack.push(-n.intValue());
                        else
                            throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
                    } break;
                    // Remainder works only on integral classes; BigDecimal, Double and Float
                    // operands are rejected. The paths differ for negative dividends:
                    // BigInteger.mod always returns a non-negative value, so -7 mod 3 gives 2, and
                    // it throws ArithmeticException for a non-positive modulus. Integer and Long
                    // use %, which gives -1 for the same pair.
                    case MOD:
                        {
                            numbers[1] = popNumber(operandStack, e);
                            numbers[0] = popNumber(operandStack, e);
                            promote(numbers);
                            if (numbers[0] instanceof BigInteger)
                                operandStack.push(((BigInteger)numbers[0]).mod((BigInteger)numbers[1]));
                            else if (numbers[0] instanceof Long)
                                operandStack.push((Long)numbers[0] % (Long)numbers[1]);
                            else if (numbers[0] instanceof Integer)
                                operandStack.push((Integer)numbers[0] % (Integer)numbers[1]);
                            else
                                throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
                        }
                        break;
                    // The four comparisons share one compareTo on the promoted pair, which has a
                    // single class after promote, and push a Boolean. Only numbers are accepted,
                    // so strings cannot be ordered with these operators.
                    case LEQ:
                    case GEQ:
                    case GRT:
                    case LES:
                        {
                            numbers[1] = popNumber(operandStack, e);
                            numbers[0] = popNumber(operandStack, e);
                            promote(numbers);
                            int cmp = ((Comparable)numbers[0]).compareTo(numbers[1]);
                            if (op == Operator.LEQ)
                                operandStack.push(cmp <= 0);
                            else if (op == Operator.GEQ)
                                operandStack.push(cmp >= 0);
                            else if (op == Operator.GRT)
                                operandStack.push(cmp > 0);
                            else
                                operandStack.push(cmp < 0);
                        }
                        break;
                    // Applies to booleans only; integral complement is handled by BNOT.
                    case LNOT:
                        operandStack.push(!popBoolean(operandStack, e));
                        break;
                    // Numbers are compared after promotion, so Integer 1 equals Long 1, and
                    // BigDecimal uses compareTo so that 1.0 equals 1.00 despite their different
                    // scales. Other values use equals, with null equal only to null, so Integer 1
                    // and the String "1" are not equal.
                    case NEQ:
                    case EQ:
                        {
                            Object o2 = operandStack.pop(), o1 = operandStack.pop();
                            boolean eq;
                            if (o1 instanceof Number && o2 instanceof Number)
                            {
                                numbers[0] = (Number)o1;
                                numbers[1] = (Number)o2;
                                promote(numbers);
                                eq = numbers[0] instanceof BigDecimal ? ((BigDecimal)numbers[0]).compareTo((BigDecimal)numbers[1]) == 0 : numbers[0].equals(numbers[1]);
                            }
                            else
                            {
                                eq = o1 == null ? o2 == null : o1.equals(o2);
                            }
                            if (op == Operator.NEQ)
                                eq = !eq;
                            operandStack.push(eq);
                        }
                        break;
                    // Bitwise complement for integral classes only; for example, ~5 gives -6 for
                    // an Integer.
                    case BNOT:
                        {
                            Number n = popNumber(operandStack, e);
                            if (n instanceof BigInteger)
                                operandStack.push(((BigInteger)n).not());
                            else if (n instanceof Long)
                                operandStack.push(~n.longValue());
                            else if (n instanceof Integer)
                                operandStack.push(~n.intValue());
                            else
                                throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
                        }
                        break;
                    // With two numbers this is a bitwise AND after promotion, and floating and
                    // BigDecimal classes are rejected. With two Booleans it is a logical AND, both
                    // sides already evaluated. A Number mixed with a Boolean is rejected.
                    case AND:
                        {
                            Object o2 = operandStack.pop(), o1 = operandStack.pop();
                            if (o1 instanceof Number && o2 instanceof Number)
                            {
                                numbers[0] = (Number)o1;
                                numbers[1] = (Number)o2;
                                promote(numbers);
                                if (numbers[0] instanceof BigInteger)
                                    operandStack.push(((BigInteger)numbers[0]).and((BigInteger)numbers[1]));
                                else if (numbers[0] instanceof Long)
                                    operandStack.push((Long)numbers[0] & (Long)numbers[1]);
                                else if (numbers[0] instanceof Integer)
                                    operandStack.push((Integer)numbers[0] & (Integer)numbers[1]);
                                else
                                    throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
                            }
                            else if (o1 instanceof Boolean && o2 instanceof Boolean)
                            {
                                operandStack.push((Boolean)o1 & (Boolean)o2);
                            }
                            else
                                throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
                        }
                        break;
                    // Dispatches like AND: bitwise OR on integral numbers and logical OR on
                    // Booleans, so 5 | 2 gives 7.
                    case OR:
                        {
                            Object o2 = operandStack.pop(), o1 = operandStack.pop();
                            if (o1 instanceof Number && o2 instanceof Number)
                            {
                                numbers[0] = (Number)o1;
                                numbers[1] = (Number)o2;
                                promote(numbers);
                                if (numbers[0] instanceof BigInteger)
                                    operandStack.push(((BigInteger)numbers[0]).or((BigInteger)numbers[1]));
                                else if (numbers[0] instanceof Long)
                                    operandStack.push((Long)numbers[0] | (Long)numbers[1]);
                                else if (numbers[0] instanceof Integer)
                                    operandStack.push((Integer)numbers[0] | (Integer)numbers[1]);
                                else
                                    throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
                            }
                            else if (o1 instanceof Boolean && o2 instanceof Boolean)
                            {
                                operandStack.push((Boolean)o1 | (Boolean)o2);
                            }
                            else
                                throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
                        }
                        break;
                    // Exclusive or, bitwise for integral numbers and logical for Booleans: 6 ^ 3
                    // gives 5, and true ^ true gives false.
                    case XOR:
                        {
                            Object o2 = operandStack.pop(), o1 = operandStack.pop();
                            if (o1 instanceof Number && o2 instanceof Number)
                            {
                                numbers[0] = (Number)o1;
                                numbers[1] = (Number)o2;
                                promote(numbers);
                                if (numbers[0] instanceof BigInteger)
                                    operandStack.push(((BigInteger)numbers[0]).xor((BigInteger)numbers[1]));
                                else if (numbers[0] instanceof Long)
                                    operandStack.push((Long)numbers[0] ^ (Long)numbers[1]);
                                else if (numbers[0] instanceof Integer)
                                    operandStack.push((Integer)numbers[0] ^ (Integer)numbers[1]);
                                else
                                    throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
                            }
                            else if (o1 instanceof Boolean && o2 instanceof Boolean)
                            {
                                operandStack.push((Boolean)o1 ^ (Boolean)o2);
                            }
                            else
                                throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
                        }
                        break;
                    // The shift distance is the right operand, so popInt pops it first. The
                    // shifted value keeps its own class and is not promoted against the distance.
                    // Integer and Long shifts use Java's masking of the distance, so Integer 1
                    // shifted by 33 gives 2, while BigInteger shifts by the full amount.
                    case SHL:
                        {
                            int shift = popInt(operandStack, e);
                            Number n = popNumber(operandStack, e);
                            if (n instanceof BigInteger)
                                operandStack.push(((BigInteger)n).shiftLeft(shift));
                            else if (n instanceof Long)
                                operandStack.push((Long)n << shift);
                            else if (n instanceof Integer)
                                operandStack.push((Integer)n << shift);
                            else
                                throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
                        }
                        break;
                    // Right shift is arithmetic and keeps the sign, so -8 shifted by 1 gives -4;
                    // BigInteger.shiftRight rounds toward negative infinity the same way.
                    case SHR:
                        {
                            int shift = popInt(operandStack, e);
                            Number n = popNumber(operandStack, e);
                            if (n instanceof BigInteger)
                                operandStack.push(((BigInteger)n).shiftRight(shift));
                            else if (n instanceof Long)
                                operandStack.push((Long)n >> shift);
                            else if (n instanceof Integer)
                                operandStack.push((Integer)n >> shift);
                            else
                                throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
                        }
                        break;
                    // Reached only by an Operator constant with no case above; it is raised as an
                    // internal state error rather than an expression error.
                    default:
                        throw new IllegalStateException(op.name());
                }   
            }
            else
                operandStack.push(compute(e, context));
        }
        // A well-formed list leaves exactly one value. An empty list makes pop throw
        // NoSuchElementException, and leftover operands are checked only when assertions are
        // enabled.
        Object rv = operandStack.pop();
        assert operandStack.isEmpty() : "operand stack has extra content";
        return rv;
    }

    /**
     * Returns the exception rather than throwing it, so each call site reads throw
     * invalidExpr(...) and the branch visibly ends in a throw.
     */
    private InvalidExpressionException invalidExpr(ExprElem e, ErrorCode err)
    {
        return new InvalidExpressionException(e, err);
    }

    /**
     * Evaluates a sub-expression used as an index or length and truncates any Number through
     * intValue, so 2.7 becomes 2 and a Long beyond int range wraps. A non-number is reported at
     * the first element of that sub-expression.
     */
    private int evaluateInt(Expression e, ContextImpl context)
        throws ProgramException
    {
        Object i = evaluate(e, context);
        if (i instanceof Number)
            return ((Number)i).intValue();
        else
            throw invalidExpr(e.list[0], ErrorCode.NOT_NUMBER);
    }

    /**
     * Members of list-like targets. optimizeAccess also calls it with an empty Object[] to learn
     * each member's result class. Callable members come back as function objects bound to the
     * target, so filter yields a value that a following Invoke can call.
     */
    private Object getListMember(ExprElem e, Object target, String name)
        throws ProgramException
    {
        // length is a Long for collections and iterables but an Integer for arrays, because
        // Array.getLength returns int.
        if ("length".equals(name))
        {
            if (target instanceof Collection)
                return (long)((Collection<?>)target).size();
            else if (target instanceof Iterable)
            {
                // A plain Iterable has no size, so it is walked once to count its elements; an
                // iterable that can only be iterated once is used up by this.
                Iterator it = ((Iterable<?>)target).iterator();
                long count = 0;
                while (it.hasNext())
                {
                    count += 1;
                    it.next();
                }
                return count;
            }
            else if (target.getClass().isArray())
                return Array.getLength(target);
            else
                throw invalidExpr(e, ErrorCode.UNDEFINED_SYMBOL);
        }
        else if ("empty".equals(name))
        {
            // For an Iterable, only the presence of a first element is checked.
            if (target instanceof Collection)
                return ((Collection<?>)target).isEmpty();
            else if (target instanceof Iterable)
                return !((Iterable<?>)target).iterator().hasNext();
            else if (target.getClass().isArray())
                return Array.getLength(target) == 0;
            else
                throw invalidExpr(e, ErrorCode.UNDEFINED_SYMBOL);
        }
        else if ("filter".equals(name))
        {
            return new FilterFunctionImpl(target);
        }
        else if ("append".equals(name))
        {
            return new ArrayAppendFunctionImpl(target);
        }
        else if ("sort".equals(name))
        {
            return new SortFunctionImpl(target);
        }
        else if ("select".equals(name))
        {
            return new SelectFunctionImpl(target);
        }
        else if ("distinct".equals(name))
        {
            return new DistinctFunctionImpl(target);
        }
        else if ("indexOf".equals(name))
        {
            return new ArrayIndexOfFunctionImpl(target);
        }
        else if ("lastIndexOf".equals(name))
        {
            return new ArrayLastIndexOfFunctionImpl(target);
        }
        else if ("reverse".equals(name))
        {
            // Copies the elements into a new ArrayList before reversing, so the target's own order
            // stays unchanged and the result is a List even for array targets.
            List<Object> rev = ListUtils.append(new ArrayList<Object>(), target);
            Collections.reverse(rev);
            return rev;
        }
        else
            throw invalidExpr(e, ErrorCode.UNDEFINED_SYMBOL);
    }
    
    /**
     * String members. length is returned as a Long, and upperCase and lowerCase use the JVM's
     * default locale. optimizeAccess also calls it with an empty string and calls getClass on the
     * result, so each branch must return a non-null value for "".
     */
    private Object getStringMember(ExprElem e, String target, String name)
        throws ProgramException
    {
        if ("length".equals(name))
            return (long)target.length();
        else if ("empty".equals(name))
            return target.isEmpty();
        else if ("upperCase".equals(name))
            return target.toUpperCase();
        else if ("lowerCase".equals(name))
            return target.toLowerCase();
        else if ("filter".equals(name))
            return new FilterFunctionImpl(target);
        else if ("startsWith".equals(name))
            return new StringStartsWithFunctionImpl(target);
        else if ("endsWith".equals(name))
            return new StringEndsWithFunctionImpl(target);
        else if ("contains".equals(name))
            return new StringContainsFunctionImpl(target);
        else if ("indexOf".equals(name))
            return new StringIndexOfFunctionImpl(target);
        else if ("lastIndexOf".equals(name))
            return new StringLastIndexOfFunctionImpl(target);
        else if ("append".equals(name))
            return new StringAppendFunctionImpl(target);
        else if ("select".equals(name))
            return new SelectFunctionImpl(target);
        else if ("distinct".equals(name))
            return new DistinctFunctionImpl(target);
        else if ("replace".equals(name))
            return new StringReplaceFunctionImpl(target);
        else if ("replaceAll".equals(name))
            return new StringReplaceAllFunctionImpl(target);
        else if ("replaceFirst".equals(name))
            return new StringReplaceFirstFunctionImpl(target);
        else if ("matches".equals(name))
            return new StringMatchesFunctionImpl(target);
        else
            throw invalidExpr(e, ErrorCode.UNDEFINED_SYMBOL);
    }

    /**
     * Optimizer counterpart of getDCFLObjectMember that works on a static class, trying the same
     * order: public field, then a getX getter, then dcflX methods. Only a field gets a specialized
     * node; for getters and dcfl methods the Access node is returned unchanged and resolved again
     * at run time. An unknown member fails now with UNDEFINED_SYMBOL.
     */
    private ExprElem getDCFLObjectMemberAccess(Access e, Class<?> targetType, String name)
        throws ProgramException
    {
        Field field;
        try
        {
            field = targetType.getField(name);
        }
        catch (NoSuchFieldException ex)
        {
            field = null;
        }
        if (field != null && Modifier.isPublic(field.getModifiers()))
        {
            // The new node keeps the Access's target element and the resolved Field, and copies
            // the source position so later errors point at the original text.
            JavaFieldAccess fieldAccess = new JavaFieldAccess(e.target, field);
            fieldAccess.line = e.line;
            fieldAccess.column = e.column;
            return fieldAccess;
        }
        Method getMethod;
        try
        {
            // The getter name capitalizes only the first letter, so member size looks for a public
            // no-argument getSize.
            getMethod = targetType.getMethod("get" + name.substring(0,1).toUpperCase() + name.substring(1));
        }
        catch (NoSuchMethodException ex)
        {
            getMethod = null;
        }
        if (getMethod != null)
            return e;
        String methodName = "dcfl" + name.substring(0,1).toUpperCase() + name.substring(1);
        Method method = null;
        // Overloads are found by scanning all public methods, inherited ones included; one match
        // or several both leave the Access node as it is.
        for (Method tmethod : targetType.getMethods())
        {
            if (tmethod.getName().equals(methodName))
            {
                if (method != null)
                    return e;
                else
                    method = tmethod;
            }
        }
        if (method != null)
            return e;
        throw invalidExpr(e, ErrorCode.UNDEFINED_SYMBOL);
    }
    
    /**
     * Run-time lookup on a DCFLObject in a fixed order: a public field's value, then the result of
     * a no-argument getX getter, then dcflX methods as callables. An exception thrown by the
     * getter is rethrown as a RuntimeException that wraps its cause.
     */
    private Object getDCFLObjectMember(ExprElem e, Object target, String name)
        throws ProgramException
    {
        Field field;
        try
        {
            field = target.getClass().getField(name);
        }
        catch (NoSuchFieldException ex)
        {
            field = null;
        }
        if (field != null && Modifier.isPublic(field.getModifiers()))
        {
            try
            {
                return field.get(target);
            }
            catch (IllegalAccessException ex)
            {
                throw new RuntimeException(ex);
            }
        }
        Method getMethod;
        try
        {
            getMethod = target.getClass().getMethod("get" + name.substring(0,1).toUpperCase() + name.substring(1));
        }
        catch (NoSuchMethodException ex)
        {
            getMethod = null;
        }
        if (getMethod != null)
        {
            try
            {
                return getMethod.invoke(target);
            }
            catch (IllegalAccessException ex)
            {
                throw new RuntimeException(ex);
            }
            catch (InvocationTargetException ex)
            {
                throw new RuntimeException(ex.getCause());
            }
        }
        String methodName = "dcfl" + name.substring(0,1).toUpperCase() + name.substring(1);
        Method method = null;
        // Several public methods named dcflX give a JavaFunctionChoice that holds only the name;
        // exactly one gives a JavaFunction bound to that Method. For member count, the name
        // searched is dcflCount.
        for (Method tmethod : target.getClass().getMethods())
        {
            if (tmethod.getName().equals(methodName))
            {
                if (method != null)
                    return new JavaFunctionChoice(target, methodName);
                else
                    method = tmethod;
            }
        }
        if (method != null)
            return new JavaFunction(target, method);
        throw invalidExpr(e, ErrorCode.UNDEFINED_SYMBOL);
    }
    
    /**
     * Picks the member resolver from the target's run-time kind, in this order: DCFLObject,
     * String, enum class, list-like per ListUtils.isList, Map. An enum class yields the constant
     * with exactly that name. A missing constant, or a Map key that is absent or mapped to null,
     * becomes UNDEFINED_SYMBOL; any other target is NOT_OBJECT.
     */
    private Object access(ExprElem e, Object target, String name)
        throws ProgramException
    {
        if (target instanceof DCFLObject)
        {
            return getDCFLObjectMember(e, target, name);
        }
        else if (target instanceof String)
        {
            return getStringMember(e, (String)target, name);
        }
        else if (target instanceof Class && ((Class)target).isEnum())
        {
            try
            {
                return Enum.valueOf((Class)target, name);
            }
            catch (IllegalArgumentException ex)
            {
                throw invalidExpr(e, ErrorCode.UNDEFINED_SYMBOL);
            }
        }
        else if (ListUtils.isList(target))
        {
            return getListMember(e, target, name);
        }
        else if (target instanceof Map)
        {
            Object o = ((Map<?,?>)target).get(name);
            if (o == null)
                throw invalidExpr(e, ErrorCode.UNDEFINED_SYMBOL);
            else
                return o;
        }
        else
            throw invalidExpr(e, ErrorCode.NOT_OBJECT);
    }
    
    /**
     * Rewrites a member access whose target's static class is known. DCFLObject members go through
     * getDCFLObjectMemberAccess, enum constants become Constant nodes, and string and list members
     * become TypedAccess nodes carrying the member's result class. That class is found by running
     * the member on an empty string or an empty Object[], so length on a string records Long and
     * filter records FilterFunctionImpl. An unknown member name already fails at this point.
     */
    private ExprElem optimizeAccess(Access e, Class<?> targetType, String name)
        throws ProgramException
    {
        if (DCFLObject.class.isAssignableFrom(targetType))
            return getDCFLObjectMemberAccess(e, targetType, name);
        else if (String.class.equals(targetType))
            return new TypedAccess(e, name, getStringMember(e, "", name).getClass());
        else if (targetType.isEnum())
        {
            Object value;
            try
            {
                value = Enum.valueOf((Class)targetType, name);
            }
            catch (IllegalArgumentException ex)
            {
                throw invalidExpr(e, ErrorCode.UNDEFINED_SYMBOL);
            }
            Constant constant = new Expression.Constant(value);
            constant.line = e.line;
            constant.column = e.column;
            return constant;
        }
        else if (targetType.isArray() || Iterable.class.isAssignableFrom(targetType))
            return new TypedAccess(e, name, getListMember(e, new Object[0], name).getClass());
        else if (Map.class.isAssignableFrom(targetType))
        {
            // Map members are only known at run time; keep the access unchanged
            return e;
        }
        else
            throw invalidExpr(e, ErrorCode.NOT_OBJECT);
    }
    
    /**
     * Computes one non-operator element according to its node class; sub-expressions, indexes and
     * call parameters recurse through evaluate with the same context.
     */
    private Object compute(ExprElem e, ContextImpl context)
        throws ProgramException
    {
        if (e instanceof Name)
        {
            String name = ((Name)e).name;
            
            // Defined symbols take precedence over global members; a symbol whose value is null is
            // treated as missing and looked up on the global object.
            Object o = context.symbols.get(name);
            if (o == null)
            {
                o = access(e, context.globalObject, name);
            }
            return o;
        }
        else if (e instanceof ThisRef)
            return context.thisObject;
        else if (e instanceof Constant)
            return ((Constant)e).value;
        else if (e instanceof SubExpr)
            return evaluate(((SubExpr)e).expr, context);
        else if (e instanceof IndexAccess)
        {
            // Indexes are 1-based: index 1 reads element 0, and anything below 1 is INVALID_INDEX.
            // A String target yields a one-character String, not a char, so index 2 on "abc" gives
            // "b". A plain Iterable is stepped index - 1 times and then read.
            IndexAccess arrayAccess = (IndexAccess)e;
            Object array = compute(arrayAccess.target, context);
            int index = evaluateInt(arrayAccess.start, context);
            if (index < 1)
                throw invalidExpr(e, ErrorCode.INVALID_INDEX);
            if (array instanceof List)
                return ((List<?>)array).get(index - 1);
            else if (array instanceof String)
                return ((String)array).substring(index - 1, index);
            else if (array.getClass().isArray())
                return Array.get(array, index - 1);
            else if (array instanceof Iterable)
            {
                Iterator it = ((Iterable<?>)array).iterator();
                for (int i = 1; i < index; ++i)
                    it.next();
                return it.next();
            }
            else
                throw invalidExpr(e, ErrorCode.NOT_LIST);
        }
        else if (e instanceof RangeAccess || e instanceof StartLengthAccess)
        {
            // Both slice forms come down to a 1-based start and an inclusive end index, where an
            // end of 0 or less counts back from the end.
            Object array;
            int index, endIndex;
            if (e instanceof RangeAccess)
            {
                RangeAccess arrayAccess = (RangeAccess)e;
                array = compute(arrayAccess.target, context);
                index = evaluateInt(arrayAccess.start, context);
                if (index < 1)
                    throw invalidExpr(e, ErrorCode.INVALID_INDEX);
                // An omitted end becomes 0, which the code below turns into the full length; start
                // 2 with no end on five elements gives elements 2 to 5.
                if (arrayAccess.end == null)
                    endIndex = 0;
                else
                {
                    // An explicit end may not lie before the start, and an explicit 0 is always
                    // rejected because the start is at least 1. A negative end skips this check
                    // and counts from the end, so -1 on five elements means 4.
                    endIndex = evaluateInt(arrayAccess.end, context);
                    if (endIndex >= 0 && endIndex < index)
                        throw invalidExpr(e, ErrorCode.INVALID_INDEX);
                }
            }
            else
            {
                StartLengthAccess arrayAccess = (StartLengthAccess)e;
                array = compute(arrayAccess.target, context);
                index = evaluateInt(arrayAccess.start, context);
                if (index < 1)
                    throw invalidExpr(e, ErrorCode.INVALID_INDEX);
                int length = evaluateInt(arrayAccess.length, context);
                if (length < 0)
                    throw invalidExpr(e, ErrorCode.INVALID_INDEX);
                // A zero length returns an empty List even when the target is a String.
                if (length == 0)
                    return Collections.emptyList();
                // Start 2 with length 3 gives endIndex 4, which selects elements 2, 3 and 4.
                endIndex = index + length - 1;
            }
            try
            {
                // subList returns a view backed by the original list, not a copy. Out-of-range
                // positions throw IndexOutOfBoundsException, which is caught below.
                if (array instanceof List)
                {
                    if (endIndex <= 0)
                        endIndex = ((List<?>)array).size() + endIndex;
                    // subList's exclusive end equals the 1-based inclusive end, so start 2 and end
                    // 4 become subList(1, 4).
                    return ((List<?>)array).subList(index - 1, endIndex);
                }
                else if (array instanceof String)
                {
                    if (endIndex <= 0)
                        endIndex = ((String)array).length() + endIndex;
                    // Strings follow the same arithmetic and yield a String: "hello" with start 2
                    // and end -1 gives endIndex 4 and "ell".
                    return ((String)array).substring(index - 1, endIndex);
                }
                else if (array.getClass().isArray())
                {
                    // Array slices are copied element by element into a new list. Array.get throws
                    // ArrayIndexOutOfBoundsException past the end, which the catch below also maps
                    // to INVALID_INDEX.
                    if (endIndex <= 0)
                        endIndex = Array.getLength(array) + endIndex;
                    if (endIndex < index)
                        throw invalidExpr(e, ErrorCode.INVALID_INDEX);
                    List<Object> rv = new ArrayList<Object>(endIndex - index + 1);
                    for (int i = index - 1; i <= endIndex - 1; ++i)
                        rv.add(Array.get(array, i));
                    return rv;
                }
                else if (array instanceof Iterable)
                {
                    if (endIndex <= 0)
                    {
                        // Force a copy to a list
                        List<Object> rv = ListUtils.append(new ArrayList<Object>(), array);
                        // A non-positive end needs the total size, so the iterable is first copied
                        // in full; six elements with end -2 give endIndex 4.
                        endIndex = rv.size() + endIndex;
                        if (endIndex < index)
                            throw invalidExpr(e, ErrorCode.INVALID_INDEX);
                        return rv.subList(index - 1, endIndex);
                    }
                    // We have a positive end index so we can do this with an iterator
                    List<Object> rv = new ArrayList<Object>(endIndex - index + 1);
                    Iterator it = ((Iterable<?>)array).iterator();
                    // Walks the first endIndex elements and keeps those from the start position
                    // on, so start 3 and end 5 skip two elements and keep three. If elements run
                    // out, it.next() throws NoSuchElementException.
                    for (int i = 0; i < endIndex; ++i)
                    {
                        if (i + 1 >= index)
                            rv.add(it.next());
                        else
                            it.next();
                    }
                    return rv;
                }
                else
                    throw invalidExpr(e, ErrorCode.NOT_LIST);
            }
            catch (IndexOutOfBoundsException ex)
            {
                // Every out-of-range slice of a List, String or array ends up as INVALID_INDEX at
                // this element.
                throw invalidExpr(e, ErrorCode.INVALID_INDEX);
            }
        }
        else if (e instanceof Access)
        {
            // Run-time member access. The target is computed first, so a chain of accesses
            // resolves from left to right.
            Object target = compute(((Access)e).target, context);
            String name = ((Access)e).name;
            return access(e, target, name);
        }
        else if (e instanceof JavaFieldAccess)
        {
            // Reads the field that the optimizer already resolved, skipping access's lookup by
            // name.
            JavaFieldAccess fieldAccess = (JavaFieldAccess)e;
            Object target = compute(fieldAccess.target, context);
            try
            {
                return fieldAccess.field.get(target);
            }
            catch (IllegalAccessException ex)
            {
                throw new RuntimeException(ex);
            }
        }
        else if (e instanceof Invoke)
        {
            // Computes the callee first, then each parameter expression from left to right in the
            // current context, and passes the same context to the function so it can evaluate
            // expressions of its own.
            Invoke invoke = (Invoke)e;
            Object target = compute(invoke.target, context);
            if (!(target instanceof DCFLFunction))
                throw invalidExpr(e, ErrorCode.NOT_FUNCTION);
            Object[] params = new Object[invoke.paramList.size()];
            for (int i = 0; i < params.length; ++i)
                params[i] = evaluate(invoke.paramList.get(i), context);
            // Lookup failures and wrong parameter counts become INVALID_INVOKE, and a
            // ClassCastException becomes UNEXPECTED_TYPE; ProgramException and other runtime
            // exceptions pass through unchanged. The ClassCastException catch must come before the
            // RuntimeException catch for that mapping to take effect.
            try
            {
                return ((DCFLFunction)target).invoke(context, params);
            }
            catch (NoSuchMethodException ex)
            {
                throw invalidExpr(e, ErrorCode.INVALID_INVOKE);
            }
            catch (DCFLFunction.InvalidParameterCountException ex)
            {
                throw invalidExpr(e, ErrorCode.INVALID_INVOKE);
            }
            catch (ClassCastException ex)
            {
                throw invalidExpr(e, ErrorCode.UNEXPECTED_TYPE);
            }
            catch (ProgramException ex)
            {
                throw ex;
            }
            catch (RuntimeException ex)
            {
                throw ex;
            }
            catch (InvocationTargetException ex)
            {
                // Reflective calls wrap whatever the method threw. Errors, runtime exceptions and
                // ProgramExceptions are rethrown unwrapped, so they look as they would from a
                // direct call; any other cause is wrapped in a RuntimeException.
                Throwable cause = ex.getCause();
                if (cause instanceof Error)
                    throw (Error)cause;
                if (cause instanceof RuntimeException)
                    throw (RuntimeException)cause;
                if (cause instanceof ProgramException)
                    throw (ProgramException)cause;
                if (cause != null)
                    throw new RuntimeException(cause);
                throw new RuntimeException(ex);
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        }
        else if (e instanceof ExprDef)
        {
            // Yields the inner Expression itself as an unevaluated value; whoever receives it can
            // run it later through the DCFLContext evaluate methods.
            return ((ExprDef)e).expr;
        }
        else
            throw new IllegalStateException(e.getClass().getName());
    }

    /**
     * Scope passed to functions. All contexts from one Interpreter share its symbol and type maps,
     * so only the this object differs between them.
     */
    private final class ContextImpl
        implements DCFLContext
    {
        final Object globalObject;
        final Object thisObject;
        final Map<String, Object> symbols;
        final Map<String, Class<?>> symbolTypes;

        ContextImpl(Object globalObject, Object thisObject, Map<String, Object> symbols, Map<String, Class<?>> symbolTypes)
        {
            this.globalObject = globalObject;
            this.thisObject = thisObject;
            this.symbols = symbols;
            this.symbolTypes = symbolTypes;
        }

        /**
         * Child scope with the parent's global object and the same map instances; only the this
         * object is new.
         */
        ContextImpl(ContextImpl parent, Object thisObject)
        {
            this(parent.globalObject, thisObject, parent.symbols, parent.symbolTypes);
        }
        
        @Override
        public Object getGlobalObject()
        {
            return globalObject;
        }

        @Override
        public Object getThisObject()
        {
            return thisObject;
        }

        @Override
        public Object evaluate(Expression expr)
            throws ProgramException
        {
            return Interpreter.this.evaluate(expr, this);
        }

        /**
         * Evaluates in a child context, so ThisRef inside expr returns the given object while
         * names still resolve against the shared maps.
         */
        @Override
        public Object evaluate(Expression expr, Object thisObject)
            throws ProgramException
        {
            return Interpreter.this.evaluate(expr, new ContextImpl(this, thisObject));
        }
    }

    /**
     * Static type guess for an element, made without evaluating it; Object.class means unknown and
     * turns off specialization. A Constant gives its value's class, a Name the class registered
     * with defineType, and an Invoke the class named by the function type's ReturnType annotation.
     */
    private Class<?> computeType(ExprElem e, ContextImpl context)
        throws ProgramException
    {
        if (e instanceof Constant)
        {
            return ((Constant)e).value.getClass();
        }
        else if (e instanceof Name)
        {
            Class<?> type = context.symbolTypes.get(((Name)e).name);
            return type != null ? type : Object.class;
        }
        else if (e instanceof IndexAccess)
        {
            // Indexing a String yields a one-character String, an array its component type, and an
            // unknown or Iterable target Object. A known type of any other kind is NOT_LIST, for
            // example indexing a name typed as Integer.
            ExprElem target = ((IndexAccess)e).target;
            Class<?> targetType = computeType(target, context);
            if (String.class.equals(targetType))
                return String.class;
            else if (Object.class.equals(targetType) || Iterable.class.isAssignableFrom(targetType))
                return Object.class;
            else if (targetType.isArray())
                return targetType.getComponentType();
            else
                throw invalidExpr(e, ErrorCode.NOT_LIST);
        }
        else if (e instanceof RangeAccess)
        {
            // A slice keeps a String or unknown type as it is and reports Object[] for every other
            // target type.
            Class<?> targetType = computeType(((RangeAccess)e).target, context);
            if (String.class.equals(targetType) || Object.class.equals(targetType))
                return targetType;
            return Object[].class;
        }
        else if (e instanceof StartLengthAccess)
        {
            Class<?> targetType = computeType(((StartLengthAccess)e).target, context);
            if (String.class.equals(targetType) || Object.class.equals(targetType))
                return targetType;
            return Object[].class;
        }
        else if (e instanceof TypedAccess)
        {
            return ((TypedAccess)e).type;
        }
        else if (e instanceof JavaFieldAccess)
        {
            return ((JavaFieldAccess)e).field.getType();
        }
        else if (e instanceof Invoke)
        {
            ExprElem target = ((Invoke)e).target;
            Class<?> targetType = computeType(target, context);
            // A function class without a ReturnType annotation counts as unknown.
            if (DCFLFunction.class.isAssignableFrom(targetType))
            {
                ReturnType rt = targetType.getAnnotation(ReturnType.class);
                if (rt != null)
                    return rt.value();
                else
                    return Object.class;
            }
            else if (Object.class.equals(targetType))
                return Object.class;
            else
                throw invalidExpr(e, ErrorCode.NOT_FUNCTION);
        }
        else
            return Object.class;
    }

    /**
     * Resolves global names and constant member accesses ahead of evaluation
     * and checks parameter counts of typed function calls.
     */
    private ExprElem optimize(ExprElem e, ContextImpl context)
        throws ProgramException
    {
        // The Invoke is rebuilt with an optimized target and optimized parameters, leaving the
        // original node untouched, unlike SubExpr below, which is changed in place.
        if (e instanceof Invoke)
        {
            Invoke invoke = (Invoke)e;
            Invoke newInvoke = new Invoke(optimize(invoke.target, context));
            Class<?> targetType = computeType(newInvoke.target, context);
            if (DCFLFunction.class.isAssignableFrom(targetType))
            {
                // Each entry in ParameterCount is an allowed count; a non-negative entry must
                // match the number of parameters exactly. For example, {1, -3} accepts one
                // parameter or three or more, and rejects zero or two.
                ParameterCount pc = targetType.getAnnotation(ParameterCount.class);
                if (pc != null)
                {
                    boolean match = false;
                    for (int count : pc.value())
                    {
                        if (count < 0)
                        {
                            // A negative count is a minimum number of parameters
                            if (invoke.paramList.size() >= -count)
                            {
                                match = true;
                                break;
                            }
                        }
                        else if (count == invoke.paramList.size())
                        {
                            match = true;
                            break;
                        }
                    }
                    if (!match)
                        throw invalidExpr(e, ErrorCode.INVALID_INVOKE);
                }
            }
            else if (!Object.class.equals(targetType))
                throw invalidExpr(e, ErrorCode.NOT_FUNCTION);
            // The position is copied so that a later INVALID_INVOKE or NOT_FUNCTION from compute
            // points at the call in the source.
            newInvoke.line = invoke.line;
            newInvoke.column = invoke.column;
            for (Expression p : invoke.paramList)
                newInvoke.paramList.add(optimize(p, context));
            return newInvoke;
        }
        else if (e instanceof Access)
        {
            Access a = (Access)e;
            // When the target folds to a constant, the member is read now and its value frozen
            // into the expression, so later changes to that member are not seen by the optimized
            // expression.
            ExprElem target = optimize(a.target, context);
            if (target instanceof Constant)
            {
                Object targetObject = ((Constant)target).value;
                Object value = access(e, targetObject, a.name);
                Constant constant = new Constant(value);
                constant.line = e.line;
                constant.column = e.column;
                return constant;
            }
            else
            {
                // Otherwise only a statically known target class allows a rewrite; an unknown type
                // keeps the Access node for run-time lookup.
                Class<?> atype = computeType(target, context);
                if (Object.class.equals(atype))
                    return a;
                else
                    return optimizeAccess(a, atype, a.name);
            }
        }
        else if (e instanceof IndexAccess || e instanceof RangeAccess || e instanceof StartLengthAccess)
        {
            // Index and slice nodes are returned as they are, with their targets and index
            // expressions left unoptimized.
            return e;
        }
        else if (e instanceof Name)
        {
            // Names with a declared type or value stay dynamic, so later define or undefine calls
            // still affect them. Any other name is looked up on the global object now, and an
            // unknown name fails here with UNDEFINED_SYMBOL instead of during evaluation.
            Name n = (Name)e;
            if (context.symbolTypes.containsKey(n.name))
            {
                // Can't optimize one we know of
                return n;
            }
            else if (context.symbols.containsKey(n.name))
            {
                // Can't optimize one we know of
                return n;
            }
            else
            {
                // The global member's current value is frozen into a Constant, so a symbol of the
                // same name defined later is not seen by the optimized expression.
                Object o = access(e, context.globalObject, n.name);
                Constant constant = new Constant(o);
                constant.line = e.line;
                constant.column = e.column;
                return  constant;
            }
        }
        else if (e instanceof SubExpr)
        {
            // Optimized in place: the same SubExpr object is returned with its expression list
            // rewritten.
            SubExpr subExpr = (SubExpr)e;
            subExpr.expr = optimize(subExpr.expr, context);
            return subExpr;
        }
        else if (e instanceof ExprDef)
        {
            // The inner expression is optimized in place and then wrapped in a new ExprDef that
            // keeps the original source position.
            ExprDef def = (ExprDef)e;
            Expression expr = optimize(def.expr, context);
            ExprDef copy = new ExprDef(expr);
            copy.line = def.line;
            copy.column = def.column;
            return copy;
        }
        else
            return e;
    }

    /**
     * Optimizes against the root context, so only symbols and types defined so far stay dynamic.
     * The Expression passed in is rewritten in place and also returned, with nested program errors
     * unwrapped as in evaluate.
     */
    public Expression optimize(Expression expr)
        throws ProgramException
    {
        try
        {
            return optimize(expr, rootContext);
        }
        catch (DCFLFunction.NestedProgramException ex)
        {
            throw (ProgramException)ex.getCause();
        }
    }
    
    private Expression optimize(Expression expr, ContextImpl context)
        throws ProgramException
    {
        // Each element is replaced in its own slot, so the list keeps its length because every
        // element maps to exactly one element.
        for (int i = 0; i < expr.list.length; ++i)
            expr.list[i] = optimize(expr.list[i], context);
        return expr;
    }
}
