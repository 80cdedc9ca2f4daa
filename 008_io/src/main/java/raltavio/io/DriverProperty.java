package raltavio.io;

/**
 * Definiert eine Treibereigenschaft, also v.a. die Parameter, die zur Erzeugung eines
 * Device benötigt werden.
 * 
 *
 */
public class DriverProperty {

  /**
   * Der Name der Eigenschaft. Kein Mehrsprachenschlüssel.
   */
  private final String id;
  /**
   * Der Typ der Eigenschaft.
   */
  private final Class<?> type;
  /**
   * The bounds only matter for Integer properties. The other constructors set the range from 0 to
   * Integer.MAX_VALUE.
   */
  private final int minValue;
  private final int maxValue;

  /**
   * Erzeugt eine Eigenschaft vom Typ {@link String}.
   * 
   * @param id Der Schlüssel der Eigenschaft.
   */
  public DriverProperty(final String id) {
    this.id = id;
    this.type = String.class;
    this.minValue = 0;
    this.maxValue = Integer.MAX_VALUE;
  }

  /**
   * The type is stored as given, but min and max stay 0 and Integer.MAX_VALUE even for
   * Integer.class.
   */
  public DriverProperty(final String id, final Class<?> type) {
    this.id = id;
    this.type = type;
    this.minValue = 0;
    this.maxValue = Integer.MAX_VALUE;
  }

  public DriverProperty(final String id, final int min, final int max) {
    this.id = id;
    this.type = Integer.class;
    this.minValue = min;
    this.maxValue = max;
  }

  /**
   * Equality and hash use only the id. Two properties with the same id but a different type or
   * range therefore count as one key in a set or map.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof DriverProperty)
      return id.equals(((DriverProperty) obj).id);
    else
      return false;
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  /**
   * Gibt den Namen der Eigenschaft zurück. Dies ist kein Mehrsprachentext.
   */
  public String getId() {
    return id;
  }

  /**
   * Gibt den Typ der Eigenschaft zurück.
   */
  public Class<?> getType() {
    return type;
  }

  public int getMinValue() {
    return minValue;
  }

  public int getMaxValue() {
    return maxValue;
  }

  /**
   * Überprüft einen String auf Validität der Eingabe für die Eigenschaft.
   * 
   * @param value Der Eingabenstring.
   * @return <tt>true</tt> - der Eingabenstring kann gesetzt werden; <tt>false</tt> - der
   *         Eingabenstring kann nicht akzeptiert werden.
   */
  public boolean validate(final String value) {
    // akzeptiert derzeit jeden Wert
    return true;
  }
}
