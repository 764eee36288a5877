/*
 * Pairs SQL text with the step that binds its arguments to an SqlProgram.
 */
package app.ui;

public interface SqlQuery {
	String getSql();

	void bindTo(SqlProgram program);
}
