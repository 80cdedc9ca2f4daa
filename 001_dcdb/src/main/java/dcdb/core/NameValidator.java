/*
 * Checks object names and returns them upper-cased. A valid name is non-empty, does not start with
 * a digit, uses only A to Z, 0 to 9 and underscore, and is not one of the listed keywords.
 */
package dcdb.core;

import dcdb.DatabaseException;

import java.util.Locale;

public class NameValidator {
  public enum Keyword {
    SELECT, DELETE, UPDATE, INSERT,
    WHERE, ORDER, BY, AS, IN, NEXT,
    VALUE, VALUES, FOR, GROUP, HAVING,

    CREATE, TABLE, ALTER, DROP, INDEX, UNIQUE,

    FROM,
    SET,
  }

  public String validateName(String name) throws DatabaseException {
    if (name.length() == 0)
      throw DBAppException.invalidName(name);

    name = name.toUpperCase(Locale.ROOT);

    char c1 = name.charAt(0);
    if (c1 >= '0' && c1 <= '9')
      throw DBAppException.invalidName(name);

    for (char c : name.toCharArray()) {
      if (!(c >= 'A' && c <= 'Z') && c != '_'
          && !(c >= '0' && c <= '9'))
        throw DBAppException.invalidName(name);
    }

    Keyword kw;
    try {
      // The match runs on the upper-cased name, so "select" becomes "SELECT" and is rejected,
      // while "my_table2" is returned as "MY_TABLE2".
      kw = Keyword.valueOf(name);
    } catch (IllegalArgumentException ex) {
      kw = null;
    }
    if (kw != null)
      throw DBAppException.invalidName(name);

    return name;
  }
}
