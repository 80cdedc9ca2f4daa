package dcdb.core;

import dcdb.ColumnType;
import dcdb.DataType;
import dcdb.DatabaseException;

import java.util.EnumMap;
import java.util.Map;

/**
 * <p/> Factory for DataTypeImpl classes.
 */
public abstract class DataTypeFactory {
	/** Data type factories. */
	private static final Map<DataType, DataTypeFactory> FACTORIES;

	static {
		// Every DataType constant gets a factory here, so the lookup below finds one for any
		// non-null type.
		FACTORIES = new EnumMap<DataType, DataTypeFactory>(DataType.class);
		FACTORIES.put(DataType.INTEGER, new IntFactory());
		FACTORIES.put(DataType.BIGINT, new BigIntFactory());
		FACTORIES.put(DataType.TIMESTAMP, new DateFactory());
		FACTORIES.put(DataType.CHAR, new CharFactory());
		FACTORIES.put(DataType.VARCHAR, new VarCharFactory());
	}

	/**
	 * <p/> Create data type instance with the descriptor.
	 * @param type data type descriptor
	 * @return data type implementation instance
	 * @throws DatabaseException on invalid data type descriptor
	 */
	public static DataTypeImpl getInstance(ColumnType type) throws DatabaseException {
		// A ColumnType built with no parameters passes an empty array, never null.
		return getInstance(type.getDataType(), type.getParameters());
	}

	/**
	 * <p/> Create data type instance with the descriptor.
	 * @param type data type descriptor
	 * @param parameters optional type parameters
	 * @return data type implementation instance
	 * @throws DatabaseException on invalid data type descriptor
	 */
	public static DataTypeImpl getInstance(DataType type, int... parameters) throws DatabaseException {
		// A null type finds no factory, and the call then fails with a NullPointerException.
		return FACTORIES.get(type).getInstance(parameters);
	}

	/**
	 * <p/> Create data type instance with the descriptor.
	 * @param parameters generic type parameters
	 * @return data type implementation instance
	 * @throws DatabaseException on invalid data type descriptor
	 */
	public abstract DataTypeImpl getInstance(int... parameters) throws DatabaseException;

	/**
	 * <p/> Integer type factory.
	 */
	public static class IntFactory extends DataTypeFactory {
		@Override
		public DataTypeImpl getInstance(int... parameters) throws DatabaseException {
			// Fixed-size types take no parameters; any parameter is rejected.
			if (parameters.length == 0) {
				// A shared singleton, so isCompatible's identity check treats every INTEGER as the
				// same type.
				return DataTypeImpl.Int.INSTANCE;
			}
			throw DBAppException.invalidParameters("INT");
		}
	}

	/**
	 * <p/> BigInt type factory.
	 */
	public static class BigIntFactory extends DataTypeFactory {
		@Override
		public DataTypeImpl getInstance(int... parameters) throws DatabaseException {
			if (parameters.length == 0) {
				return DataTypeImpl.BigInt.INSTANCE;
			}
			throw DBAppException.invalidParameters("BIGINT");
		}
	}

	/**
	 * <p/> Date type factory.
	 */
	public static class DateFactory extends DataTypeFactory {
		@Override
		public DataTypeImpl getInstance(int... parameters) throws DatabaseException {
			if (parameters.length == 0) {
				return DataTypeImpl.Date.INSTANCE;
			}
			throw DBAppException.invalidParameters("TIMESTAMP");
		}
	}

	/**
	 * <p/> Char type factory.
	 */
	public static class CharFactory extends DataTypeFactory {
		@Override
		public DataTypeImpl getInstance(int... parameters) throws DatabaseException {
			// Exactly one parameter, the maximum length. Each call builds a new instance, so
			// isCompatible is overridden for character types.
			if (parameters.length == 1) {
				return new DataTypeImpl.Char(parameters[0]);
			}
			throw DBAppException.invalidParameters("CHAR");
		}
	}

	/**
	 * <p/> VarChar type factory.
	 */
	public static class VarCharFactory extends DataTypeFactory {
		@Override
		public DataTypeImpl getInstance(int... parameters) throws DatabaseException {
			if (parameters.length == 1) {
				return new DataTypeImpl.VarChar(parameters[0]);
			}
			throw DBAppException.invalidParameters("VARCHAR");
		}
	}
}
