/*
 * Checked exception declared by Driver.newDevice and IODriver.newChannel for configurations they
 * cannot use.
 */
package raltavio.io;

public class InvalidConfigurationException extends Exception {

  public InvalidConfigurationException(final String msg) {
    super(msg);
  }

}
