/*
 * Carries a parse error with its source name, line and, optionally, the offending input text, and
 * builds its message from them. The Tokenizer-based constructors read the source and line from the
 * tokenizer at construction time.
 */
package dcel;

public class ProgramParseException extends DCELException {
   private final String source;
   private final int line;
   private final String input;

   public ProgramParseException(String msg, String source, int line) {
      super(msg);
      this.source = source;
      this.line = line;
      this.input = null;
   }

   public ProgramParseException(String msg, String source, int line, String input) {
      super(msg);
      this.source = source;
      this.line = line;
      this.input = input;
   }

   public ProgramParseException(String msg, Tokenizer tok, String input) {
      this(msg, tok.getSource(), tok.line(), input);
   }

   public ProgramParseException(String msg, Tokenizer tok) {
      this(msg, tok.getSource(), tok.line());
   }

   public String getSource() {
      return source;
   }

   public int getLine() {
      return line;
   }

   public String getInput() {
      return input;
   }

   @Override
   public String getMessage() {
      return source + ":" + line + ": " + super.getMessage() + (input != null ? " [" + input + "]" : "");
   }
}
