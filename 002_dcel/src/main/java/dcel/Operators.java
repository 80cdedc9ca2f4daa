/*
 * Implements the language's expression operators as small Expression.Op subclasses that work on
 * the operand stack of an EvalContext. Each evaluate pops its inputs and pushes one result. For
 * binary operators the first pop is the right-hand operand and the second pop is the left, so
 * results are computed as second-popped op first-popped. type() gives the static result type. Add,
 * And, Or and ExclOr report ANY and choose integer, boolean or array behaviour at run time from
 * the top operand. CutAnd and CutOr consume a boolean, push nothing, and may throw CutException
 * instead.
 */
package dcel;

import java.util.Arrays;

class Operators {

   static final class Negative extends Expression.Op {
      Negative(int line) {
         super(line, Operator.NEGATIVE);
      }

      @Override
      DCELType type() {
         return DCELType.INTEGER;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // Negation uses Java int arithmetic, so negating -2147483648 wraps back to -2147483648.
         Integer i = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(-i);
      }
   }

   static final class Positive extends Expression.Op {
      Positive(int line) {
         super(line, Operator.POSITIVE);
      }

      @Override
      DCELType type() {
         return DCELType.INTEGER;
      }

      /**
       * Unary plus pops and pushes nothing, so the operand already on the stack stays as the
       * result.
       */
      @Override
      void evaluate(EvalContext ctx) {
      }
   }

   static final class Sizeof extends Expression.Op {
      Sizeof(int line) {
         super(line, Operator.SIZEOF);
      }

      @Override
      DCELType type() {
         return DCELType.INTEGER;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // The ARRAY operand is either a String or an Object[]. A String's size is its char count,
         // so "abc" gives 3, and any other value is cast to Object[].
         Object o = ctx.pop(DCELType.ARRAY);
         if (o instanceof String) {
            ctx.push(((String)o).length());
         } else {
            ctx.push(((Object[])o).length);
         }
      }
   }

   static final class IntAdd extends Expression.Op {
      IntAdd(int line) {
         super(line, Operator.ADD);
      }

      @Override
      DCELType type() {
         return DCELType.INTEGER;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // The first pop is the right-hand operand. For addition the order does not change the
         // sum, which wraps on int overflow.
         Integer o1 = (Integer) ctx.pop(DCELType.INTEGER);
         Integer o2 = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(o2+o1);
      }
   }

   static final class ArrayAdd extends Expression.Op {
      ArrayAdd(int line) {
         super(line, Operator.ADD);
      }

      @Override
      DCELType type() {
         return DCELType.ARRAY;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // o1 is the top (right) value, so the call passes (o2, o1) to keep left-then-right order
         // in the concatenation.
         Object o1 = ctx.pop(DCELType.ARRAY);
         Object o2 = ctx.pop(DCELType.ARRAY);
         evaluate(ctx, o2, o1);
      }

      /**
       * Concatenates left o1 and right o2 into a new value without writing to either input. The
       * result is a String only when both sides are Strings. Otherwise each char of a String side
       * becomes an Integer char code, so "ab" joined with [x] gives [97, 98, x]. Any non-String is
       * cast to Object[].
       */
      static void evaluate(EvalContext ctx, Object o1, Object o2) {
         if (o1 instanceof String) {
            String s1 = (String) o1;
            if (o2 instanceof String) {
               // Two Strings join as plain text, so "ab" and "c" give "abc".
               ctx.push(s1 + (String) o2);
            } else { // o2 is Object[]
               char[] a1 = s1.toCharArray();
               Object[] a2 = (Object[]) o2;
               Object[] s = new Object[a1.length + a2.length];
               for (int i = 0; i < a1.length; ++i) {
                  s[i] = (int) a1[i];
               }
               System.arraycopy(a2, 0, s, a1.length, a2.length);
               ctx.push(s);
            }
         } else { // o1 is Object[]
            Object[] a1 = (Object[]) o1;
            if (o2 instanceof String) {
               char[] s2 = ((String) o2).toCharArray();
               // Arrays.copyOf sizes the result for both parts and copies a1 into its front. The
               // chars then fill the tail starting at index a1.length.
               Object[] s = Arrays.copyOf(a1, a1.length + s2.length);
               for (int i = 0; i < s2.length; ++i) {
                  s[a1.length + i] = (int) s2[i];
               }
               ctx.push(s);
            } else { // o2 is Object[]
               Object[] a2 = (Object[]) o2;
               // Only the array slots are copied, so the element objects are shared between the
               // inputs and the result.
               Object[] s = Arrays.copyOf(a1, a1.length + a2.length);
               System.arraycopy(a2, 0, s, a1.length, a2.length);
               ctx.push(s);
            }
         }
      }
   }

   // return type according to inputs
   static final class Add extends Expression.Op {
      Add(int line) {
         super(line, Operator.ADD);
      }

      @Override
      DCELType type() {
         return DCELType.ANY;
      }

      @Override
      void evaluate(EvalContext ctx) {

         // The top (right) operand picks the branch. An Integer requires an integer left operand,
         // and an array-compatible value requires an array left operand. Anything else, a Boolean
         // for example, throws InvalidProgramException.
         Object o1 = ctx.pop();
         if (o1 instanceof Integer) {
            Integer o2 = (Integer)ctx.pop(DCELType.INTEGER);
            ctx.push(o2+(Integer)o1);
         } else
         if (DCELType.ARRAY.isCompatible(o1)) {
            Object o2 = ctx.pop(DCELType.ARRAY);
            // Arguments are swapped back so ArrayAdd receives left then right.
            ArrayAdd.evaluate(ctx, o2, o1);
         } else {
            throw new InvalidProgramException("incompatible type", ctx);
         }
      }
   }


   static final class Equals extends Expression.Op {
      Equals(int line) {
         super(line, Operator.EQUALS);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // A null on either side makes the result false, so even two nulls are not reported equal.
         Object o1 = ctx.pop();
         Object o2 = ctx.pop();
         if (o1 == null || o2 == null) {
            ctx.push(false);
            return;
         }
         // Booleans and Integers compare by value through equals, which is also false across
         // types, e.g. 1 against true. Everything else, including Strings and arrays, compares by
         // identity, so two separately built strings with the same characters are unequal.
         if (o1 instanceof Boolean) {
            ctx.push(o1.equals(o2));
         } else
         if (o1 instanceof Integer) {
            ctx.push(o1.equals(o2));
         } else { //compare references only
            ctx.push(o1 == o2);
         }
      }
   }

   static final class NotEquals extends Expression.Op {
      NotEquals(int line) {
         super(line, Operator.NOT_EQUALS);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         Object o1 = ctx.pop();
         Object o2 = ctx.pop();
         // The null handling is the negation of Equals: the result is true when either side is
         // null, two nulls included.
         if (o1 == null || o2 == null) {
            ctx.push(true);
            return;
         }
         if (o1 instanceof Boolean) {
            ctx.push(!o1.equals(o2));
         } else
         if (o1 instanceof Integer) {
            ctx.push(!o1.equals(o2));
         } else { //compare references only
            ctx.push(o1 != o2);
         }
      }
   }

   static final class Modulo extends Expression.Op {
      Modulo(int line) {
         super(line, Operator.MODULO);
      }

      @Override
      DCELType type() {
         return DCELType.INTEGER;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // Java remainder keeps the sign of the left operand: -7 % 3 gives -1 and 7 % -3 gives 1.
         // A zero right operand raises ArithmeticException.
         Integer o1 = (Integer) ctx.pop(DCELType.INTEGER);
         Integer o2 = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(o2%o1);
      }
   }

   static final class Multiply extends Expression.Op {
      Multiply(int line) {
         super(line, Operator.MULTIPLY);
      }

      @Override
      DCELType type() {
         return DCELType.INTEGER;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // The product wraps on overflow, so 65536 * 65536 gives 0.
         Integer o1 = (Integer) ctx.pop(DCELType.INTEGER);
         Integer o2 = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(o2*o1);
      }
   }

   static final class Divide extends Expression.Op {
      Divide(int line) {
         super(line, Operator.DIVIDE);
      }

      @Override
      DCELType type() {
         return DCELType.INTEGER;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // Integer division truncates toward zero, so -7 / 2 gives -3. A zero divisor raises
         // ArithmeticException, and -2147483648 / -1 overflows back to -2147483648.
         Integer o1 = (Integer) ctx.pop(DCELType.INTEGER);
         Integer o2 = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(o2/o1);
      }
   }

   static final class Substract extends Expression.Op {
      Substract(int line) {
         super(line, Operator.SUBSTRACT);
      }

      @Override
      DCELType type() {
         return DCELType.INTEGER;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // Order matters here. For 7 - 2 the first pop gives o1 = 2 and o2 = 7, so 5 is pushed.
         Integer o1 = (Integer) ctx.pop(DCELType.INTEGER);
         Integer o2 = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(o2-o1);
      }
   }

   // A boolean binary operator depending on inputs for boolean or integer operation, does not do
   // conditional evaluation
   static final class And extends Expression.Op {
      And(int line) {
         super(line, Operator.AND);
      }

      @Override
      DCELType type() {
         return DCELType.ANY;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // The top value selects the mode, and the left operand is then requested as the same
         // kind. So 6 and 3 gives 2, while true and false gives false. Any other top type throws
         // InvalidProgramException.
         Object o1 = ctx.pop();
         if (o1 instanceof Integer) {
            Integer o2 = (Integer)ctx.pop(DCELType.INTEGER);
            ctx.push(o2 & (Integer)o1);
         } else
         if (o1 instanceof Boolean) {
            Boolean o2 = (Boolean)ctx.pop(DCELType.BOOLEAN);
            ctx.push(o2 & (Boolean)o1);
         } else {
            throw new InvalidProgramException("invalid type", ctx);
         }
      }
   }

   // A boolean binary operator depending on inputs for boolean or integer operation, does not do
   // conditional evaluation
   static final class Or extends Expression.Op {
      Or(int line) {
         super(line, Operator.OR);
      }

      @Override
      DCELType type() {
         return DCELType.ANY;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // Same dispatch as And, so integers 6 and 3 give 7.
         Object o1 = ctx.pop();
         if (o1 instanceof Integer) {
            Integer o2 = (Integer)ctx.pop(DCELType.INTEGER);
            ctx.push(o2 | (Integer)o1);
         } else
         if (o1 instanceof Boolean) {
            Boolean o2 = (Boolean)ctx.pop(DCELType.BOOLEAN);
            ctx.push(o2 | (Boolean)o1);
         } else {
            throw new InvalidProgramException("invalid type", ctx);
         }
      }
   }

   // A boolean binary operator depending on inputs for boolean or integer operation, does not do
   // conditional evaluation
   static final class ExclOr extends Expression.Op {
      ExclOr(int line) {
         super(line, Operator.EXCLUSIVE_OR);
      }

      @Override
      DCELType type() {
         return DCELType.ANY;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // Integers 6 and 3 give 5. Booleans give true when exactly one side is true.
         Object o1 = ctx.pop();
         if (o1 instanceof Integer) {
            Integer o2 = (Integer)ctx.pop(DCELType.INTEGER);
            ctx.push(o2 ^ (Integer)o1);
         } else
         if (o1 instanceof Boolean) {
            Boolean o2 = (Boolean)ctx.pop(DCELType.BOOLEAN);
            ctx.push(o2 ^ (Boolean)o1);
         } else {
            throw new InvalidProgramException("invalid type", ctx);
         }
      }
   }

   /**
    * Typed counterpart of And with a fixed INTEGER result. Operand kinds are requested from pop
    * rather than inspected first; IntOr and IntExclOr follow the same pattern.
    */
   static final class IntAnd extends Expression.Op {
      IntAnd(int line) {
         super(line, Operator.AND);
      }

      @Override
      DCELType type() {
         return DCELType.INTEGER;
      }

      @Override
      void evaluate(EvalContext ctx) {
         Integer o1 = (Integer) ctx.pop(DCELType.INTEGER);
         Integer o2 = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(o2 & o1);
      }
   }

   static final class IntOr extends Expression.Op {
      IntOr(int line) {
         super(line, Operator.OR);
      }

      @Override
      DCELType type() {
         return DCELType.INTEGER;
      }

      @Override
      void evaluate(EvalContext ctx) {
         Integer o1 = (Integer) ctx.pop(DCELType.INTEGER);
         Integer o2 = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(o2 | o1);
      }
   }

   static final class IntExclOr extends Expression.Op {
      IntExclOr(int line) {
         super(line, Operator.EXCLUSIVE_OR);
      }

      @Override
      DCELType type() {
         return DCELType.INTEGER;
      }

      @Override
      void evaluate(EvalContext ctx) {
         Integer o1 = (Integer) ctx.pop(DCELType.INTEGER);
         Integer o2 = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(o2 ^ o1);
      }
   }

   static final class BoolAnd extends Expression.Op {
      BoolAnd(int line) {
         super(line, Operator.AND);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // Here o2 is the top value and o1 the one beneath, the reverse of the integer variants'
         // naming. Since &, | and ^ are symmetric, the result is the same either way.
         Boolean o2 = (Boolean) ctx.pop(DCELType.BOOLEAN);
         Boolean o1 = (Boolean) ctx.pop(DCELType.BOOLEAN);
         ctx.push(o1 & o2);
      }
   }

   static final class BoolOr extends Expression.Op {
      BoolOr(int line) {
         super(line, Operator.OR);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         Boolean o2 = (Boolean) ctx.pop(DCELType.BOOLEAN);
         Boolean o1 = (Boolean) ctx.pop(DCELType.BOOLEAN);
         ctx.push(o1 | o2);
      }
   }

   static final class BoolExclOr extends Expression.Op {
      BoolExclOr(int line) {
         super(line, Operator.EXCLUSIVE_OR);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         Boolean o2 = (Boolean) ctx.pop(DCELType.BOOLEAN);
         Boolean o1 = (Boolean) ctx.pop(DCELType.BOOLEAN);
         ctx.push(o1 ^ o2);
      }
   }

   static final class Less extends Expression.Op {
      Less(int line) {
         super(line, Operator.LESS);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // The right operand is popped first. For 2 < 5, o2 is 5 and o1 is 2, so true is pushed.
         Integer o2 = (Integer) ctx.pop(DCELType.INTEGER);
         Integer o1 = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(o1 < o2);
      }
   }

   static final class Greater extends Expression.Op {
      Greater(int line) {
         super(line, Operator.GREATER);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         Integer o2 = (Integer) ctx.pop(DCELType.INTEGER);
         Integer o1 = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(o1 > o2);
      }
   }

   static final class LessOrEquals extends Expression.Op {
      LessOrEquals(int line) {
         super(line, Operator.LESS_OR_EQUALS);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // Names are reversed relative to Less: o1 is the right operand, so o2 <= o1 still means
         // left <= right.
         Integer o1 = (Integer) ctx.pop(DCELType.INTEGER);
         Integer o2 = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(o2 <= o1);
      }
   }

   static final class GreaterOrEquals extends Expression.Op {
      GreaterOrEquals(int line) {
         super(line, Operator.GREATER_OR_EQUALS);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         Integer o1 = (Integer) ctx.pop(DCELType.INTEGER);
         Integer o2 = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(o2 >= o1);
      }
   }

   static final class ShiftLeft extends Expression.Op {
      ShiftLeft(int line) {
         super(line, Operator.SHIFT_LEFT);
      }

      @Override
      DCELType type() {
         return DCELType.INTEGER;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // Java uses only the low five bits of an int shift count, so 1 << 33 gives 2.
         Integer o1 = (Integer) ctx.pop(DCELType.INTEGER);
         Integer o2 = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(o2 << o1);
      }
   }

   static final class ShiftRight extends Expression.Op {
      ShiftRight(int line) {
         super(line, Operator.SHIFT_RIGHT);
      }

      @Override
      DCELType type() {
         return DCELType.INTEGER;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // Arithmetic shift keeps the sign: -8 >> 1 gives -4.
         Integer o1 = (Integer) ctx.pop(DCELType.INTEGER);
         Integer o2 = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(o2 >> o1);
      }
   }

   static final class CutAnd extends Expression.Op {
      CutAnd(int line) {
         super(line, Operator.CUT_AND);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // The boolean is consumed and not pushed back. False stops this evaluation by throwing
         // CutException carrying FALSE as the outcome. True lets evaluation continue with the
         // stack one value shorter.
         Boolean o1 = (Boolean) ctx.pop(DCELType.BOOLEAN);
         if (!o1) {
            throw new CutException(Boolean.FALSE);
         }
      }
   }

   static final class CutOr extends Expression.Op {
      CutOr(int line) {
         super(line, Operator.CUT_OR);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // Mirror of CutAnd. True throws CutException carrying TRUE, while false is consumed and
         // evaluation continues.
         Boolean o1 = (Boolean) ctx.pop(DCELType.BOOLEAN);
         if (o1) {
            throw new CutException(Boolean.TRUE);
         }
      }
   }

   static final class IsObj extends Expression.Op {
      IsObj(int line) {
         super(line, Operator.ISOBJ);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // The type-test operators pop one value of any kind and push whether the named DCELType
         // accepts it, without rejecting the input.
         ctx.push(DCELType.OBJECT.isCompatible(ctx.pop()));
      }
   }

   static final class IsVect extends Expression.Op {
      IsVect(int line) {
         super(line, Operator.ISVECT);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         ctx.push(DCELType.ARRAY.isCompatible(ctx.pop()));
      }
   }

   static final class IsInt extends Expression.Op {
      IsInt(int line) {
         super(line, Operator.ISINT);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         ctx.push(DCELType.INTEGER.isCompatible(ctx.pop()));
      }
   }

   static final class IsFunc extends Expression.Op {
      IsFunc(int line) {
         super(line, Operator.ISFUNC);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         ctx.push(DCELType.FUNCTION.isCompatible(ctx.pop()));
      }
   }

   static final class IsBool extends Expression.Op {
      IsBool(int line) {
         super(line, Operator.ISBOOL);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         ctx.push(DCELType.BOOLEAN.isCompatible(ctx.pop()));
      }
   }

   static final class IsVoid extends Expression.Op {
      IsVoid(int line) {
         super(line, Operator.ISVOID);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // Only a null value yields true here.
         ctx.push(ctx.pop() == null);
      }
   }

   static final class Clone extends Expression.Op {
      Clone(int line) {
         super(line, Operator.CLONE);
      }

      @Override
      DCELType type() {
         return DCELType.OBJECT;
      }

      // clones Variables object only
      @Override
      void evaluate(EvalContext ctx) {
         // Only a Variables instance is copied, through its copy constructor. Any other
         // object-typed value throws InvalidProgramException.
         Object o = ctx.pop(DCELType.OBJECT);
         if (o instanceof Variables) {
            ctx.push(new Variables((Variables)o));
         } else {
            throw new InvalidProgramException("can not clone native object", ctx);
         }
      }
   }

   static final class LogicalNot extends Expression.Op {
      LogicalNot(int line) {
         super(line, Operator.LOGICAL_NOT);
      }

      @Override
      DCELType type() {
         return DCELType.BOOLEAN;
      }

      @Override
      void evaluate(EvalContext ctx) {
         boolean b = (Boolean) ctx.pop(DCELType.BOOLEAN);
         ctx.push(!b);
      }
   }

   static final class IntNot extends Expression.Op {
      IntNot(int line) {
         super(line, Operator.BINARY_NOT);
      }

      @Override
      DCELType type() {
         return DCELType.INTEGER;
      }

      @Override
      void evaluate(EvalContext ctx) {
         // The bitwise complement equals -i - 1, so ~5 gives -6 and ~0 gives -1.
         int i = (Integer) ctx.pop(DCELType.INTEGER);
         ctx.push(~i);
      }
   }
}
