/*
 * Parses one SQL text (SELECT, INSERT, UPDATE or DELETE) into a reusable object and builds its
 * query plan once, so each later run only creates an iterator. The constructor reads tokens left
 * to right and fills the table map before parsing any operand, because column names are resolved
 * against that map. For SELECT the column list is buffered until FROM has been read. WHERE
 * predicates are parsed into AND/OR trees, and these trees plus the ORDER BY columns go to the
 * QueryPlanBuilder. At run time operands become ValueRefs and predicates become RecordMatchers for
 * a given QueryContext, with type converters inserted where data types are incompatible.
 */
package dcdb.core;

import dcdb.DatabaseException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An SQL statement. 
 */
public class Statement {
	
	/**
	 * Set once from the first token through Enum.valueOf, which is case-sensitive, so only the
	 * upper-case keywords are accepted.
	 */
	final Type type;
	
	static public enum Type {
		SELECT,
		INSERT,
		UPDATE,
		DELETE,
	}
	
	/**
	 * Qualified names such as "x.col" look up x here, and unqualified names search every entry.
	 * When an alias is given, only the alias is stored, not the real table name.
	 */
	final Map<String, Table> tables; // key is the table alias or the table's name
	
	private final QueryPlan plan;
	
	/**
	 * Parallel arrays: operand i supplies the value for column i. Both are null for SELECT and
	 * DELETE.
	 */
	final Column[] updateColumns;
	final Operand[] updateOperands;
	final Operand[] selectColumns;
	/**
	 * Only filled for INSERT and UPDATE, from the indexes of every column being written.
	 */
	final Set<Index> updateIndexes; // set of indexes on updated columns
	final boolean selectForUpdate;
	
	/**
	 * Shared by all parseOperand calls on this statement. It is incremented before use, so the
	 * first "?" becomes "$1", the second "$2", and so on, in order of appearance.
	 */
	private int unnamedBindVarCount;

	/**
	 * Parse a statement and create a reusable object for querying.
	 */
	public Statement( Database database, String stmt, QueryPlanBuilder planBuilder ) throws DatabaseException {
		tables = new HashMap<String, Table>();

		// splits the statement into tokens
		StatementTokenizer tokens = new StatementTokenizer( stmt );

		String word = tokens.require(); // not missing
		
		// parse the operation
		try {
			// An unknown first word throws IllegalArgumentException, which is rethrown as a
			// statement error naming that word.
			this.type = Statement.Type.valueOf(word);
		}
		catch ( IllegalArgumentException ex ) {
			throw DBAppException.unexpectedStatementPart(tokens.last());
		}
		
		Column[] updateColumns;
		Operand[] updateOperands;
		boolean haveWhere = false;
		// Accepted form: DELETE FROM t [[AS] alias] [WHERE ...]. The loop stops at WHERE, so the
		// WHERE token is already consumed when predicates are parsed.
		if ( this.type == Type.DELETE ) {
			// there is always exactly one table
			tokens.require( "FROM" ); // not missing
			String tableName = tokens.require(); // not missing
			Table table = database.getTable( tableName );

			// maybe there is a table alias
			boolean haveShortName = false;
			while ( tokens.hasNext() ) {
				word = tokens.next();
				if ( "WHERE".equals( word ) ) {
					haveWhere = true;
					break;
				}
				// Only one alias is allowed; any further non-WHERE word, as in "DELETE FROM t x
				// y", is rejected.
				if ( haveShortName )
					throw DBAppException.unexpectedStatementPart(word);
				if ( "AS".equals( word ) ) {
					word = tokens.require();
					if ( "WHERE".equals( word ) )
						throw DBAppException.unexpectedStatementPart(word);
					tables.put( word, table );
					haveShortName = true;
					continue;
				}
				tables.put( word, table );
				haveShortName = true;
			}
			// Without an alias the table is keyed by the name as written in the statement.
			if ( ! haveShortName ) // use the full length name
				tables.put( tableName, table );
			
			this.updateColumns = null;
			this.updateOperands = null;
			selectColumns = null;
			updateIndexes = null;
		}
		else if ( this.type == Type.UPDATE ) {
			// Accepted form: UPDATE t [[AS] alias] SET c = v, ... [WHERE ...]. Any word after the
			// table name other than SET is taken as the alias.
			String tableName = tokens.require(); // not missing
			Table table = database.getTable( tableName );
			
			word = tokens.require(); // not missing
			if ( "AS".equals( word ) ) {
				word = tokens.require(); // not missing
				if ( "SET".equals( word ) )
					throw DBAppException.unexpectedStatementPart(word); // invalid table name
			}
			if ( ! "SET".equals( word ) ) {
				tables.put( word, table );
				word = tokens.require();
			}
			else
				tables.put( tableName, table ); // no table alias
			if ( ! "SET".equals( word ) )
				throw DBAppException.unexpectedStatementPart(word);
			
			updateColumns = new Column[0];
			updateOperands = new Operand[0];
			// The first assignment must not start with a comma and every later one must. For "SET
			// a = 1, b = 2" this gives columns [a, b] and operands [1, 2].
			while ( tokens.hasNext() ) {
				word = tokens.next();
				if ( "WHERE".equals( word ) ) {
					haveWhere = true;
					break;
				}
				if ( "," .equals( word ) ) {
					if ( updateColumns.length == 0 ) // no column yet
						throw DBAppException.unexpectedStatementPart(word);
					word = tokens.require(); // not missing
				}
				else if ( updateColumns.length > 0 ) // more than one
					throw DBAppException.unexpectedStatementPart(word);
				// The target is parsed as an operand so it is resolved like any column reference;
				// a constant, bind variable or NULL target is rejected below.
				Operand op = parseOperand( word, tokens );
				if ( op instanceof Statement.ColumnOperand ) {
					Column col = ((Statement.ColumnOperand) op).column;
					updateColumns = append( updateColumns, col );
					tokens.require( "=" ); // not missing
					// The value is parsed with the column's data type, so a literal is converted
					// to that type once, here at parse time.
					updateOperands = append( updateOperands, parseOperand( tokens.require(), tokens, col.dataType ) ); // not missing
				}
				else
					throw DBAppException.invalidStatement("update target not column");
			}
			
			this.updateColumns = updateColumns;
			this.updateOperands = updateOperands;
			this.selectColumns = null;
			
			// which indexes to update
			updateIndexes = new HashSet<Index>();
			// Each column's indexes are added into one shared set.
			for ( Column c : updateColumns )
				table.getColumnIndexes( c, updateIndexes );
		}
		else {
			Statement.Operand[] selectColumns = null;
			
			// Accepted form: INSERT INTO t [(c1, c2, ...)] VALUES (v1, v2, ...). No alias is
			// possible, so columns resolve only against the table name.
			if ( this.type == Statement.Type.INSERT ) {
				tokens.require( "INTO" );
				String tableName = tokens.require(); // not missing
				Table table = database.getTable( tableName );
				tables.put( tableName, table );
				
				String openOrValues = tokens.require( "(", "VALUES" );
				// require returns whichever of the allowed tokens it found. A "(" means an
				// explicit column list follows, and that list must itself be followed by VALUES.
				if ( "(".equals( openOrValues ) ) {
					updateColumns = new Column[0];
					while( true ) {
						word = tokens.require(); // not missing
						if ( ")".equals( word ) )
							break;
						if ( "," .equals( word ) ) {
							if ( updateColumns.length == 0 ) // no column yet
								throw DBAppException.unexpectedStatementPart(word);
							word = tokens.require(); // not missing
						}
						else if ( updateColumns.length > 0 ) // more than one
							throw DBAppException.unexpectedStatementPart(word);
						updateColumns = append( updateColumns, table.getColumn(word) );
					}
					tokens.require( "VALUES" );
				}
				else
					updateColumns = Arrays.copyOf( table.columns, table.columns.length );
				
				tokens.require( "(" );
				updateOperands = new Statement.Operand[0];
				while( true ) {
					word = tokens.require(); // not missing
					if ( ")".equals( word ) )
						break;
					if ( "," .equals( word ) ) {
						if ( updateOperands.length == 0 ) // no value yet
							throw DBAppException.unexpectedStatementPart(word);
						word = tokens.require(); // not missing
					}
					else if ( updateOperands.length > 0 ) // more than one
						throw DBAppException.unexpectedStatementPart(word);
					// The current length of updateOperands is the position of the value being
					// added, so value i is converted to the type of column i.
					updateOperands = append( updateOperands, parseOperand( word, tokens, updateColumns[updateOperands.length].dataType ) );
				}
				
				// For example "(a, b) VALUES (1)" leaves one operand for two columns and fails
				// here.
				if ( updateOperands.length != updateColumns.length )
					throw DBAppException.invalidStatement("column and value count mismatch");
				this.updateColumns = updateColumns;
				this.updateOperands = updateOperands;
				this.selectColumns = null;
				
				// which indexes to update
				updateIndexes = new HashSet<Index>();
				for ( Column c : updateColumns )
					table.getColumnIndexes( c, updateIndexes );
			}
			else {
				/// the rest is a SELECT
				
				// we need to process the FROM part first, but the SELECT comes first in the statement...
				StringBuilder selectBuf = new StringBuilder( 64 );
				while ( true ) {
					word = tokens.require(); // not missing
					if ( "FROM".equals( word ) )
						break;
					selectBuf.append(word); // copy in order
					selectBuf.append(' '); // separate words
				}
				
				// there may be multiple tables separated by ","
				while ( tokens.hasNext() ) {
					word = tokens.next();
					if ( "WHERE".equals( word ) ) {
						haveWhere = true;
						break;
					}
					// ORDER and FOR only end the table list once a table has been read; before
					// that they would be taken as a table name.
					if ( ! tables.isEmpty() && ( "ORDER".equals( word ) || "FOR".equals( word ) ) ) {
						tokens.rewind(); // not consumed
						break;
					}
					if ( "," .equals( word ) ) {
						if ( tables.isEmpty() ) // no table yet
							throw DBAppException.unexpectedStatementPart(word);
						word = tokens.require(); // not missing
					}
					else if ( ! tables.isEmpty() ) // more than one
						throw DBAppException.unexpectedStatementPart(word);
					Table table = database.getTable(word); // not missing
					// With no alias the key is the table's own name as returned by the Database,
					// not the spelling in the statement.
					String tableAlias = table.name;
					if ( tokens.hasNext() ) {
						word = tokens.next();
						// WHERE, comma, ORDER and FOR are pushed back with rewind so the outer
						// loop can handle them; any other word is the alias, optionally preceded
						// by AS.
						if ( "WHERE".equals( word ) )
							tokens.rewind();
						else if ( "," .equals( word ) )
							tokens.rewind();
						else if ( "ORDER".equals( word ) || "FOR".equals( word ) )
							tokens.rewind();
						else {
							if ( "AS".equals( word ) )
								word = tokens.require(); // not missing
							tableAlias = word;
						}
					}
					tables.put( tableAlias, table );
				}
				// With more than one table the statement is rejected.
				if ( tables.size() > 1 ) // TODO: join
					throw DBAppException.invalidStatement("joins not supported yet");
				
				// now parse the select columns part
				StatementTokenizer selectTokens = new StatementTokenizer( selectBuf.toString() );
				selectColumns = new Statement.Operand[0];
				// The first select column takes no comma and each later one requires a leading
				// comma. The loop ends when the buffered tokens run out, so at least one column is
				// required.
				while ( true ) {
					if ( selectColumns.length > 0 )
						selectTokens.require(",");
					selectColumns = append( selectColumns, parseOperand(selectTokens.require(),selectTokens) );
					if ( ! selectTokens.hasNext() )
						break;
				}

				this.updateColumns = null;
				this.updateOperands = null;
				this.selectColumns = selectColumns;
				updateIndexes = null;
			}
		}
		
		PredicateListPart predicates;
		// The WHERE keyword was consumed by the branches above, so parsing starts at the first
		// predicate. false marks the top level, which may end at the end of input, ORDER or FOR.
		if ( haveWhere ) // we already read the WHERE token
			predicates = parsePredicates( tokens, false );
		else
			predicates = null;

		SortColumn[] sortColumns = null;
		// parseOrderBy rewinds and returns null when the next token is not ORDER, so a following
		// FOR UPDATE is still available below.
		if ( this.type == Type.SELECT && tokens.hasNext() ) 
			sortColumns = parseOrderBy( tokens );
		
		// An INSERT does not use the planner; it gets a fixed plan that runs once.
		if ( this.type == Statement.Type.INSERT )
			plan = QueryPlan.DummyOnce.INSTANCE;
		else
			plan = planBuilder.buildQueryPlan(tables, predicates, sortColumns);
		
		// select for update
		if ( this.type == Statement.Type.SELECT && tokens.hasNext() ) {
			tokens.require( "FOR" );
			tokens.require( "UPDATE" );
			this.selectForUpdate = true;
		}
		else
			this.selectForUpdate = false;
		
		tokens.requireEnd(); // the end is reached
	}

	/**
	 * Returns a new array one element longer, so callers must keep the returned reference.
	 */
	private <T> T[] append( T[] array, T value ) {
		array = Arrays.copyOf( array, array.length + 1 );
		array[array.length-1] = value;
		return array;
	}

	/**
	 * Builds an AND/OR tree in which AND binds more strongly than OR. orParts holds the OR terms
	 * that come before an AND run. Tracing "a=1 OR b=2 AND c=3": the list [a] becomes [a, b] under
	 * OR; then AND moves [a] to orParts and leaves [b], which grows to [b, c]; at the end the
	 * result is OR(a, AND(b, c)). When sub is true the list must close with ")".
	 */
	private PredicateListPart parsePredicates(StatementTokenizer tokens, boolean sub) throws DatabaseException {
		PredicateListPart[] predicates = new PredicateListPart[0];
		PredicateList.Operator commonOp = null;
		PredicateListPart[] orParts = null; // OR parts preceding the current AND group
		while ( true ) {
			// Once at least one part exists, each further part must be preceded by AND or OR. A
			// list can end only at the end of input, at ")" inside a group, or at ORDER or FOR.
			if ( predicates.length > 0 ) {
				if ( ! tokens.hasNext() ) {
					if ( sub )
						throw DBAppException.incompleteStatement();
					// end of predicates reached
					break;
				}

				String word = tokens.next();
				if ( ")".equals( word ) ) {
					if ( ! sub )
						throw DBAppException.unexpectedStatementPart(")");
					// the closing parenthesis ends the sub list
					break;
				}
				else if ( "ORDER".equals( word ) || "FOR".equals( word ) ) {
					if ( sub )
						throw DBAppException.unexpectedStatementPart("ORDER");
					// not consumed
					tokens.rewind();
					break;
				}
				else {
					PredicateList.Operator newOp;
					if ( "AND".equals( word ) )
						newOp = PredicateList.Operator.AND;
					else if ( "OR".equals( word ) )
						newOp = PredicateList.Operator.OR;
					else
						throw DBAppException.unexpectedStatementPart(word);
					if ( commonOp == null )
						commonOp = newOp;
					else if ( commonOp != newOp ) {
						// Switching to AND moves every part except the last into orParts, because
						// the last part is the first operand of the new AND group.
						if ( newOp == PredicateList.Operator.AND ) {
							// AND binds stronger: the last part starts an AND group
							orParts = Arrays.copyOf( predicates, predicates.length - 1 );
							predicates = new PredicateListPart[] { predicates[predicates.length-1] };
						}
						else {
							// Switching back to OR closes the current group into one list and
							// appends it to any earlier OR terms. For "a AND b OR c" this gives
							// [AND(a, b)], which then grows to [AND(a, b), c].
							PredicateList list = new PredicateList( commonOp, predicates );
							predicates = (orParts != null) ? append( orParts, list ) : new PredicateListPart[] { list };
							orParts = null;
						}
						commonOp = newOp;
					}
					// otherwise do nothing and continue with expression...
				}
			}
			// take sub list or single predicate
			String word = tokens.require();
			// A parenthesized group is parsed recursively up to its ")". An AND group is merged
			// into an enclosing AND level, or into a level with no operator yet, so "(a AND b) AND
			// c" becomes AND(a, b, c); any other group is kept as one part.
			if ( "(".equals( word ) ) {
				PredicateListPart sub2 = parsePredicates( tokens, true );
				if ( sub2 instanceof Statement.PredicateList ) {
					// check if we have the same operator on the same level
					Statement.PredicateList list = (Statement.PredicateList) sub2;
					if ( commonOp == null && list.op == PredicateList.Operator.AND ) {
						predicates = list.parts;
						commonOp = list.op;
					}
					else if ( commonOp == list.op && list.op == PredicateList.Operator.AND )
						for ( PredicateListPart part : list.parts )
							predicates = append( predicates, part );
					else
						predicates = append( predicates, sub2 );
				}
				else
					predicates = append( predicates, sub2 );
			}
			else
				predicates = append( predicates, parsePredicate(word,tokens) );
		}
		
		// Closes a trailing AND group under the pending OR terms.
		if ( orParts != null ) {
			predicates = append( orParts, new PredicateList( commonOp, predicates ) );
			commonOp = PredicateList.Operator.OR;
		}
		// The loop always adds at least one part before it can stop, so predicates[0] exists. A
		// single predicate is returned unwrapped.
		return (predicates.length > 1) ? new PredicateList( commonOp, predicates ) : predicates[0];
	}
	
	/**
	 * "x IS NULL" maps to EQUAL and "x IS NOT NULL" to NOT_EQUAL, each compared against the NULL
	 * operand.
	 */
	private Predicate parsePredicate( String word, StatementTokenizer tokens ) throws DatabaseException {
		Operand left = parseOperand(word,tokens);
		word = tokens.require();
		if ( "IS".equals(word) ) {
			word = tokens.require( "NOT", "NULL" );
			Statement.Operator op;
			if ( "NOT".equals(word) ) {
				op = Statement.Operator.NOT_EQUAL;
				tokens.require( "NULL" );
			}
			else // "NULL".equals(word)
				op = Statement.Operator.EQUAL;
			return new Predicate( left, op, Statement.NullOperand.INSTANCE );
		}

		Statement.Operator op;
		if ( "=".equals(word) || "==".equals(word) )
			op = Statement.Operator.EQUAL;
		else if ( "!=".equals(word) || "<>".equals(word) || "><".equals(word) )
			op = Statement.Operator.NOT_EQUAL;
		else if ( "<".equals(word) )
			op = Statement.Operator.LESS;
		else if ( ">".equals(word) )
			op = Statement.Operator.GREATER;
		else if ( "<=".equals(word) )
			op = Statement.Operator.LESS_OR_EQUAL;
		else if ( ">=".equals(word) )
			op = Statement.Operator.GREATER_OR_EQUAL;
		else
			throw DBAppException.unexpectedStatementPart(word);
		// The right side gets no target type here; any conversion happens later in
		// Predicate.createMatcher.
		Operand right = parseOperand(tokens.require(),tokens); // not missing
		return new Predicate( left, op, right );
	}
	
	private Operand parseOperand(String word, StatementTokenizer tokens ) throws DatabaseException {
		return parseOperand( word, tokens, null );
	}
	
	/**
	 * The kind of operand is chosen from the first character of the token. If dt is given,
	 * literals are converted to that type immediately.
	 */
	private Operand parseOperand(String word, StatementTokenizer tokens, DataTypeImpl dt ) throws DatabaseException {
		if ( word.startsWith( "'" ) ) { // String
			// The surrounding quotes are stripped: "'abc'" gives "abc", which is converted from a
			// VarChar of length 3 when dt is given.
			Object v = word.substring( 1, word.length() - 1 );
			if ( dt != null )
				v = dt.convert( v, new DataTypeImpl.VarChar( word.length() - 2 ) );
			return new Statement.ConstantOperand( v );
		}
		// A token starting with a sign or digit is a number: "+5" gives Long 5, "-3" gives Long
		// -3, and "1.5" gives a BigDecimal. When dt is given, BigInt is passed as the source type.
		if ( word.startsWith( "-" ) || word.startsWith( "+" ) || Character.isDigit( word.charAt( 0 ) ) ) {
			if ( word.startsWith( "+" ) )
				word = word.substring( 1 );
			Object v;
			if ( word.contains( "." ) )
				v = new BigDecimal(word); // floating point number
			else
				v = Long.valueOf(word);
			if ( dt != null )
				v = dt.convert( v, DataTypeImpl.BigInt.INSTANCE );
			return new Statement.ConstantOperand( v );
		}
		if ( word.startsWith( ":" ) )
			return new Statement.BindVariableOperand( word.substring(1) );
		// "?" becomes a bind variable named "$" plus the running count; ":name" uses the name
		// without the colon.
		if ( "?".equals( word ) )
			return new Statement.BindVariableOperand( "$" + (++unnamedBindVarCount) );
		if ( "NULL".equals( word ) )
			return Statement.NullOperand.INSTANCE;
		// Accepted form: NEXT VALUE FOR seq. The sequence is looked up only when a value reference
		// is created.
		if ( "NEXT".equals( word ) ) {
			tokens.require( "VALUE" );
			tokens.require( "FOR" );
			return new Statement.SequenceOperand( tokens.require() );
		}
		// possibly a column name
		Column column;
		String tableName;
		int dotIndex = word.indexOf( "." );
		if ( dotIndex == -1 ) {
			// try to identify the column by only the column name
			column = null;
			tableName = null;
			// The tables are searched in HashMap iteration order, and the first table that has the
			// column wins. The error message names the first table in the map.
			for ( Map.Entry<String, Table> entry : tables.entrySet() ) {
				column = entry.getValue().columnMap.get( word );
				if ( column != null ) {
					tableName = entry.getKey();
					break;
				}
			}
			if ( column == null )
				throw DBAppException.unknownColumn(tables.values().iterator().next().name,word);
			// else: do nothing, tableName was set
		}
		else {
			// there is a table qualifier
			tableName = word.substring( 0, dotIndex );
			String columnName = word.substring( dotIndex + 1 );
			// The qualifier must be a key of the map, meaning the alias when one was given.
			Table table = tables.get( tableName );
			if ( table == null )
				throw DBAppException.unknownColumn(tableName,columnName);
			column = table.getColumn(columnName);
		}
		return new Statement.ColumnOperand( tableName, column );
	}
	
	/**
	 * Called only while tokens remain. Each item may be followed by ASC or DESC; ASC is the
	 * default, and a different word is pushed back. The loop continues while a comma follows, and
	 * the first non-comma token is rewound for the FOR UPDATE check.
	 */
	private SortColumn[] parseOrderBy( StatementTokenizer tokens ) throws DatabaseException {
		String first = tokens.require();
		if ( ! "ORDER".equals(first) ) {
			tokens.rewind();
			return null;
		}
		tokens.require("BY"); // not missing
		
		SortColumn[] sortColumns = new SortColumn[0]; // there must be at least one element
		String word;
		do {
			Operand op = parseOperand( tokens.require(), tokens );
			Direction dir;
			if ( tokens.hasNext() ) {
				String dirWord = tokens.next();
				if ( "ASC".equals(dirWord) )
					dir = Direction.ASC;
				else if ( "DESC".equals(dirWord) )
					dir = Direction.DESC;
				else {
					tokens.rewind();
					dir = Direction.ASC;
				}
			}
			else
				dir = Direction.ASC;
			sortColumns = append( sortColumns, new SortColumn(op,dir) );
			if ( ! tokens.hasNext() )
				return sortColumns;
			word = tokens.next();
		}
		while ( "," .equals( word ) );
		tokens.rewind();
		return sortColumns;
	}

	/**
	 * The plan was built once in the constructor; each call returns a new iterator bound to the
	 * given context.
	 */
	public QueryIterator createIterator(QueryContext context) throws DatabaseException {
		return plan.createIterator(context);
	}

	public String getPlanDescription() {
		StringBuilder buf = new StringBuilder();
		plan.toString(buf,"");
		return buf.toString();
	}

	static public enum Operator {
		EQUAL,
		NOT_EQUAL,
		GREATER,
		LESS,
		GREATER_OR_EQUAL,
		LESS_OR_EQUAL,
	}

	/**
	 * The two-argument form wraps the reference in a converter only when its type is known and not
	 * compatible with the target type. A null type, as for NULL, passes through unchanged.
	 */
	static public abstract class Operand {
		
		abstract public ValueRef createValueRef(QueryContext qc) throws DatabaseException;

		// wraps the value in a converter if its type is not compatible with the target type
		public ValueRef createValueRef(QueryContext qc, DataTypeImpl targetType ) throws DatabaseException {
			ValueRef vr = createValueRef( qc );
			DataTypeImpl dt = vr.getDataType();
			if ( dt != null && ! targetType.isCompatible(dt) )
				return new ConvValueRef(vr,targetType);
			else
				return vr;
		}
		
	}
	
	/**
	 * Records the source type when it is constructed and converts on every get. A null value is
	 * returned as null without conversion.
	 */
	static public class ConvValueRef implements ValueRef {
		private final ValueRef v;
		private final DataTypeImpl dt;
		private final DataTypeImpl vdt;
		ConvValueRef(ValueRef v, DataTypeImpl dt ) {
			this.v = v;
			this.dt = dt;
			this.vdt = v.getDataType();
		}
		@Override
		public Object get() throws DatabaseException {
			Object vv = v.get();
			return (vv != null) ? dt.convert(vv,vdt) : null;
		}
		@Override
		public DataTypeImpl getDataType() {
			return dt;
		}
	}

	/**
	 * The value is fixed, so conversion to a target type is done once and returned as a new static
	 * reference instead of being wrapped.
	 */
	static public class ConstantOperand extends Operand {
		
		private final StaticValueRef value;

		public ConstantOperand( Object value ) {
			this.value = new StaticValueRef( value );
		}
		
		public ValueRef createValueRef(QueryContext qc) {
			return value;
		}
		
		public ValueRef createValueRef(QueryContext qc, DataTypeImpl targetType ) throws DatabaseException {
			DataTypeImpl dt = value.getDataType();
			if ( dt != null && ! targetType.isCompatible(value.getDataType()) ) {
				Object v = value.get(); // consts do not throw DatabaseException
				if ( v != null )
					return new StaticValueRef( targetType.convert(v,dt) );
			}
			return value;
		}
		
	}
	
	/**
	 * The variable is looked up by name in each QueryContext, so the same statement can run with
	 * different bindings.
	 */
	static public class BindVariableOperand extends Operand {
		
		private final String name;

		public BindVariableOperand( String name ) {
			this.name = name;
		}
		
		public ValueRef createValueRef(QueryContext qc) throws DatabaseException {
			return new BindVariableRef( qc.getBindVar( name ) );
		}
		
	}
	
	/**
	 * Fetches the record for this alias from the context; get then reads the column from whatever
	 * row that record currently holds.
	 */
	static public class ColumnOperand extends Operand {
		
		final String table; // the table alias or the full table name
		final Column column;

		public ColumnOperand( String table, Column column ) {
			this.table = table;
			this.column = column;
		}
		
		public ValueRef createValueRef(QueryContext qc) {
			return new ColumnValueRef( qc.getQueryRecord(table), column );
		}

	}
	
	/**
	 * A single shared instance that serves as its own value reference. Its null data type means no
	 * converter is ever added for it.
	 */
	static public class NullOperand extends Operand implements ValueRef {
		
		static final NullOperand INSTANCE = new NullOperand();

		public ValueRef createValueRef(QueryContext qc) {
			return this;
		}

		public Object get() {
			return null;
		}

		@Override
		public DataTypeImpl getDataType() {
			return null;
		}

	}
	
	/**
	 * The sequence is resolved through the context's cursor, transaction, session and database
	 * each time a value reference is created.
	 */
	static public class SequenceOperand extends Operand {
		
		private final String seqName;

		public SequenceOperand( String seqName ) {
			this.seqName = seqName;
		}
		
		public ValueRef createValueRef(QueryContext qc) throws DatabaseException {
			return new SequenceValueRef( qc.cursor.transaction.session.database.getSequence( seqName ) );
		}

	}
	
	/**
	 * The data type is derived from the Java class of the value. A String gives a VarChar of its
	 * length, while any other unlisted class, or null, gives null.
	 */
	static public class StaticValueRef implements ValueRef {
		private final Object value;
		public StaticValueRef( Object value ) {
			this.value = value;
		}
		public Object get() {
			return value;
		}
		@Override
		public DataTypeImpl getDataType() {
			if ( value instanceof String )
				return new DataTypeImpl.VarChar(((String) value).length());
			if ( value instanceof Long )
				return DataTypeImpl.BigInt.INSTANCE;
			if ( value instanceof Integer )
				return DataTypeImpl.Int.INSTANCE;
			if ( value instanceof Date )
				return dcdb.core.DataTypeImpl.Date.INSTANCE;
			// NULL
			return null;
		}
	}
	
	/**
	 * The type is computed from the variable's current value on each call, so it follows whatever
	 * value is bound at that moment.
	 */
	static public class BindVariableRef implements ValueRef {
		private final QueryContext.Var var;
		public BindVariableRef( QueryContext.Var var ) {
			this.var = var;
		}
		public Object get() {
			return var.value;
		}
		@Override
		public DataTypeImpl getDataType() {
			if ( var.value instanceof String )
				return new DataTypeImpl.VarChar(((String) var.value).length());
			if ( var.value instanceof Long )
				return DataTypeImpl.BigInt.INSTANCE;
			if ( var.value instanceof Integer )
				return DataTypeImpl.Int.INSTANCE;
			if ( var.value instanceof Date )
				return dcdb.core.DataTypeImpl.Date.INSTANCE;
			// NULL
			return null;
		}
	}
	
	/**
	 * The type comes from the column definition, not from the value read.
	 */
	static public class ColumnValueRef implements ValueRef {
		private final QueryRecord record;
		private final Column column;
		public ColumnValueRef( QueryRecord record, Column column ) {
			this.record = record;
			this.column = column;
		}
		public Object get() {
			return record.get(column);
		}
		@Override
		public DataTypeImpl getDataType() {
			return column.dataType;
		}
	}
	
	/**
	 * Each get advances the sequence, so two reads of the same reference return two different
	 * values.
	 */
	static public class SequenceValueRef implements ValueRef {
		private final Storage.Sequence seq;
		public SequenceValueRef( Storage.Sequence seq ) {
			this.seq = seq;
		}
		public Object get() {
			return seq.nextValue();
		}
		@Override
		public DataTypeImpl getDataType() {
			return dcdb.core.DataTypeImpl.BigInt.INSTANCE;
		}
	}
	
	/**
	 * l and r are the left and right sides of one comparison.
	 */
	static public class Predicate implements PredicateListPart {
		
		final Operand l;
		final Operator op;
		final Operand r;

		public Predicate( Operand left, Operator op, Operand right ) {
			this.l = left;
			this.op = op;
			this.r = right;
		}
		
		/**
		 * When both types are known and incompatible, the right side is brought to the left side's
		 * type. A constant is converted once; any other reference is wrapped in a ConvValueRef.
		 */
		public RecordMatcher createMatcher(QueryContext qc) throws DatabaseException {
			ValueRef lvr = l.createValueRef( qc );
			ValueRef rvr = r.createValueRef( qc );
			
			// insert a converter if necessary
			DataTypeImpl ldt = lvr.getDataType();
			DataTypeImpl rdt = rvr.getDataType();
			if ( ldt != null && rdt != null && ! ldt.isCompatible(rdt) ) {
				if ( rvr instanceof StaticValueRef ) {
					Object rv = rvr.get(); // consts do not throw DatabaseException
					if ( rv != null )
						rvr = new StaticValueRef( ldt.convert(rv,rdt) );
				}
				else
					rvr = new ConvValueRef( rvr, ldt );
			}
			return new RecordMatcher.SingleMatcher( lvr, op, rvr );
		}
		
	}
	
	/**
	 * Each part is either a single Predicate or a nested list.
	 */
	static public class PredicateList implements PredicateListPart {
		
		static public enum Operator { AND, OR }
		
		final Operator op;
		final PredicateListPart[] parts;
		
		/**
		 * Copies the list into an array and delegates to the array constructor.
		 */
		public PredicateList( Operator op, List<PredicateListPart> parts ) {
			this( op, parts.toArray( new PredicateListPart[parts.size()] ) );
		}
		
		public PredicateList( Operator op, PredicateListPart[] parts ) {
			this.op = op;
			this.parts = parts;
		}
		
		/**
		 * A one-part list returns its part's matcher directly. Otherwise any operator other than
		 * AND produces an OR matcher.
		 */
		public RecordMatcher createMatcher(QueryContext qc) throws DatabaseException {
			if ( parts.length == 1 ) // unnecessary list
				return parts[0].createMatcher( qc );
			
			RecordMatcher[] matchers = new RecordMatcher[parts.length];
			for ( int i = 0; i < matchers.length; ++i )
				matchers[i] = parts[i].createMatcher( qc );
			
			if ( op == Operator.AND )
				return new RecordMatcher.AndList( matchers );
			return new RecordMatcher.OrList( matchers );
		}
		
	}
	
	static public enum Direction {
		
		ASC,
		DESC

	}
	
	/**
	 * One ORDER BY item: the operand to sort by and its direction.
	 */
	static public class SortColumn {
		
		final Operand op;
		final Direction direction;
		
		SortColumn( Operand op, Direction dir ) {
			this.op = op;
			this.direction = dir;
		}
		
	}
	
	static public interface PredicateListPart {
		
		RecordMatcher createMatcher( QueryContext qc ) throws DatabaseException;
		
	}
	
	/**
	 * getDataType returns null for a NULL value.
	 */
	static public interface ValueRef {
		
		DataTypeImpl getDataType();
		
		Object get() throws DatabaseException;
		
	}

}
