// Stand-in for the platform's SQL parameter: a value with its java.sql.Types code, bound by position.
package kd.bos.dataentity;

public class SqlParameter {

	private final String name;
	private final int type;
	private final Object value;

	public SqlParameter(String name, int type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}
