/*
 * Unchecked exception type with no members of its own.
 */
package dcel;

public class EvalException extends RuntimeException
{
}
