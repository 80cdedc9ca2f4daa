/*
 * Operators with their token, precedence, unary flag and the operand type they need. Parsing finds
 * word operators through getOperatorForWord and builds an evaluation node with createOp, which
 * first rejects a mismatched operand type and then picks the node class, for some operators by
 * operand type.
 */
package dcel;

import java.util.HashMap;

public enum Operator
{
   LOGICAL_NOT("!", 0, true, DCELType.BOOLEAN),
   /**
    * Both + and - appear twice, once binary and once unary, so the token alone does not tell them
    * apart and the unary flag decides.
    */
   NOT_EQUALS("!=", 8),
   MODULO("%", 1, false, DCELType.INTEGER),
   AND("&", 4),
   MULTIPLY("*", 1, false, DCELType.INTEGER),
   ADD("+", 2),
   POSITIVE("+", 0, true, DCELType.INTEGER),
   SUBSTRACT("-", 2, false, DCELType.INTEGER),
   NEGATIVE("-", 0, true, DCELType.INTEGER),
   DIVIDE("/", 1, false, DCELType.INTEGER),
   LESS("<", 7, false, DCELType.INTEGER),
   SHIFT_LEFT("<<", 3, false, DCELType.INTEGER),
   LESS_OR_EQUALS("<=", 7, false, DCELType.INTEGER),
   EQUALS("=", 8),
   GREATER(">", 7, false, DCELType.INTEGER),
   SHIFT_RIGHT(">>", 3, false, DCELType.INTEGER),
   GREATER_OR_EQUALS(">=", 7, false, DCELType.INTEGER),
   EXCLUSIVE_OR("^", 5),
   ISVOID(Keyword.ISVOID.toString(), 0, true),
   LIKE(Keyword.LIKE.toString(), 0, true, DCELType.OBJECT),
   CLONE(Keyword.CLONE.toString(), 0, true, DCELType.OBJECT),
   SIZEOF(Keyword.SIZEOF.toString(), 0, true, DCELType.ARRAY),
   OR("|", 6),
   BINARY_NOT("~", 0, true, DCELType.INTEGER),
   
   ISBOOL(Keyword.ISBOOL.toString(), 0, true),
   ISFUNC(Keyword.ISFUNC.toString(), 0, true),
   ISINT(Keyword.ISINT.toString(), 0, true),
   ISVECT(Keyword.ISVECT.toString(), 0, true),
   ISOBJ(Keyword.ISOBJ.toString(), 0, true),
   
   CUT_AND("&&", 0, false, DCELType.BOOLEAN),
   CUT_OR("||", 0, false, DCELType.BOOLEAN),
   ;
   
   /**
    * Multiplicative operators have 1, additive 2, shifts 3, then the bitwise operators,
    * comparisons 7 and equality 8; unary and cut operators have 0.
    */
   final String token;
   final int precedence;
   final boolean unary;
   final DCELType requiredType;
   /**
    * Holds only word operators, so a symbol such as "+" is not found and getOperatorForWord
    * returns null.
    */
   private static final HashMap<String, Operator> wordOperator;
   static
   {
      wordOperator = new HashMap<String, Operator>();
      wordOperator.put(ISVOID.token, ISVOID);
      wordOperator.put(LIKE.token, LIKE);
      wordOperator.put(CLONE.token, CLONE);
      wordOperator.put(SIZEOF.token, SIZEOF);
      wordOperator.put(ISBOOL.token, ISBOOL);
      wordOperator.put(ISFUNC.token, ISFUNC);
      wordOperator.put(ISINT.token, ISINT);
      wordOperator.put(ISVECT.token, ISVECT);
      wordOperator.put(ISOBJ.token, ISOBJ);
   }
   
   private Operator(String token, int precedence) { this(token, precedence, false); }
   
   private Operator(String token, int precedence, boolean unary)
   {
      this.token = token;
      this.precedence = precedence;
      this.unary = unary;
      this.requiredType = DCELType.ANY;
   }
   
   private Operator(String token, int precedence, boolean unary, DCELType requiredType)
   {
      this.token = token;
      this.precedence = precedence;
      this.unary = unary;
      this.requiredType = requiredType;
   }
   
   public static Operator getOperatorForWord(String word) { return wordOperator.get(word); }
   
   /** Creates the Op for this operator and the given operand type. */
   Expression.Op createOp(int line, DCELType operandType, Tokenizer toks)
   {
      // A mismatch fails only when both types are specific: MULTIPLY with a BOOLEAN operand is
      // rejected, while an ANY operand passes and is checked at run time.
      if (requiredType != DCELType.ANY && operandType != DCELType.ANY && operandType != requiredType)
         throw new ProgramParseException("incompatible type " + operandType + " for " + this + ", required "
               + requiredType, toks);
      switch (this)
      {
         case LOGICAL_NOT: return new Operators.LogicalNot(line);
         case NOT_EQUALS: return new Operators.NotEquals(line);
         case EQUALS: return new Operators.Equals(line);
         case LESS: return new Operators.Less(line);
         case GREATER: return new Operators.Greater(line);
         case LESS_OR_EQUALS: return new Operators.LessOrEquals(line);
         case GREATER_OR_EQUALS: return new Operators.GreaterOrEquals(line);
         case MODULO: return new Operators.Modulo(line);
         case MULTIPLY: return new Operators.Multiply(line);
         case DIVIDE: return new Operators.Divide(line);
         case SUBSTRACT: return new Operators.Substract(line);
         case POSITIVE: return new Operators.Positive(line);
         case NEGATIVE: return new Operators.Negative(line);
         // ADD needs ANY, so it passes the check above and the operand type picks the node:
         // INTEGER gives IntAdd and ARRAY gives ArrayAdd, while BOOLEAN falls to the default and
         // is rejected.
         case ADD:
            switch (operandType)
            {
               case INTEGER: return new Operators.IntAdd(line);
               case ARRAY: return new Operators.ArrayAdd(line);
               case ANY: return new Operators.Add(line);
               default: throw new ProgramParseException("incompatible type " + operandType + " for " + this, toks);
            }
         // AND, OR and EXCLUSIVE_OR pick integer, boolean or generic nodes in the same way.
         case AND:
            switch (operandType)
            {
               case INTEGER: return new Operators.IntAnd(line);
               case ANY: return new Operators.And(line);
               case BOOLEAN: return new Operators.BoolAnd(line);
               default: throw new ProgramParseException("incompatible type " + operandType + " for " + this, toks);
            }
         case OR:
            switch (operandType)
            {
               case INTEGER: return new Operators.IntOr(line);
               case ANY: return new Operators.Or(line);
               case BOOLEAN: return new Operators.BoolOr(line);
               default: throw new ProgramParseException("incompatible type " + operandType + " for " + this, toks);
            }
         case EXCLUSIVE_OR:
            switch (operandType)
            {
               case INTEGER: return new Operators.IntExclOr(line);
               case ANY: return new Operators.ExclOr(line);
               case BOOLEAN: return new Operators.BoolExclOr(line);
               default: throw new ProgramParseException("incompatible type " + operandType + " for " + this, toks);
            }
         case BINARY_NOT: return new Operators.IntNot(line);
         case SHIFT_LEFT: return new Operators.ShiftLeft(line);
         case SHIFT_RIGHT: return new Operators.ShiftRight(line);
         case CUT_AND: return new Operators.CutAnd(line);
         case CUT_OR: return new Operators.CutOr(line);
         // LIKE falls through to CLONE and builds the same node.
         case LIKE:
         case CLONE: return new Operators.Clone(line);
         case ISVOID: return new Operators.IsVoid(line);
         case ISBOOL: return new Operators.IsBool(line);
         case ISINT: return new Operators.IsInt(line);
         case ISVECT: return new Operators.IsVect(line);
         case ISFUNC: return new Operators.IsFunc(line);
         case ISOBJ: return new Operators.IsObj(line);
         case SIZEOF: return new Operators.Sizeof(line);
         // Every constant has a case above, so this fires only for a constant added without one.
         default: throw new IllegalStateException(name());
      }
   }
   
   /**
    * Only the two short-circuit operators, && and ||.
    */
   boolean isCut() { return this == CUT_AND || this == CUT_OR; }
}
