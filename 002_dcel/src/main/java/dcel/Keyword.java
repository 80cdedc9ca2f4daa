/*
 * Reserved words of the language. A static map built from values() turns source words into
 * constants, and toString gives the word back, which Operator uses for its word tokens.
 */
package dcel;

import java.util.HashMap;

enum Keyword
{
   BLOCK("block"),
   BREAK("break"),
   CLONE("clone"),
   ELSE("else"),
   EXIT("exit"),
   EXISTS("exists"),
   EXTEND("extend"),
   FALSE("false"),
   FINAL("final"),
   FUNC("func"),
   IF("if"),
   IN("in"),
   ISBOOL("isbool"),
   ISFUNC("isfunc"),
   ISINT("isint"),
   ISOBJ("isobj"),
   ISVECT("isvect"),
   ISVOID("isvoid"),
   LIKE("like"),
   LISTLOOP("listloop"),
   LOCAL("local"),
   LOOP("loop"),
   NEW("new"),
   OBJECT("object"),
   PRIVATE("private"),
   RETURN("return"),
   SIZEOF("sizeof"),
   THIS("this"),
   THISFUNC("thisfunc"),
   TRUE("true"),
   VOID("void"),
   VOIDLOOP("voidloop"),
   
   BOOLEAN("boolean"),
   INTEGER("integer"),
   ARRAY("array"),
   
   FOREACH("foreach");
   
   private static final HashMap<String, Keyword> words;
   /**
    * Each constant is keyed by its word, so a lookup costs one hash access.
    */
   static
   {
      words = new HashMap<String, Keyword>();
      for (Keyword kw : Keyword.values())
         words.put(kw.word, kw);
   }
   
   private final String word;
   
   private Keyword(String word)
   {
      this.word = word;
   }
   
   /**
    * Returns null for any word that is not reserved.
    */
   static Keyword getKeyword(String word) { return words.get(word); }
   
   @Override
   public String toString() { return word; }
}
