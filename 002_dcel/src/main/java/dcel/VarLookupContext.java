/*
 * Resolves variable names to parse locations and exposes the enclosing block.
 */
package dcel;

abstract class VarLookupContext {
	abstract CodeBlock getBlock();
	abstract VariableInfo.ParseLocation lookupVariable(String name, int scope);
	abstract VariableInfo.ParseLocation lookupVariable(String name);
}
