package dcel;

final class Names
{
   private Names() {}
   
   /** A name starts with a letter or '_' and goes on with letters, digits and '_'; keywords and word operators are no names when checked. */
   static boolean isValidName(String name, boolean checkKeywords)
   {
      if (name == null || name.isEmpty())
         return false;
      // Character.isLetter accepts non-ASCII letters too.
      if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_')
         return false;
      for (int i = 1; i < name.length(); i++)
      {
         char c = name.charAt(i);
         if (!Character.isLetterOrDigit(c) && c != '_')
            return false;
      }
      // With checkKeywords false, keywords and word operators pass as names.
      if (checkKeywords && (Keyword.getKeyword(name) != null || Operator.getOperatorForWord(name) != null))
         return false;
      return true;
   }
}
