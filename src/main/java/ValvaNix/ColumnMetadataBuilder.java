/*
 * Declares getters and setters for a column's name, type info, metadata and column name list,
 * leaving how they combine to the implementing class.
 */
package ValvaNix;

import java.util.List;

public interface ColumnMetadataBuilder {
	public ConfigParser.TypeInfo getTypeInfo();

	public ColumnMetadata getMetadata();

	public void setColumnName(String columnName);

	public void setTypeInfo(ConfigParser.TypeInfo typeInfo);

	public void setMetadata(ColumnMetadata metaData);

	public void setColumnNames(List<String> columnNames);
}
