/*
 * ORMLite table of ringtones: a database-assigned integer id plus a ring name column and a ring
 * file path column.
 */
package com.talmerio.morning.mode;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 本文件是铃声的数据库表文件
 */
@DatabaseTable(tableName = "RingTable")
public class RingTable {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField(columnName = "ringname")
	private String ringname;
	@DatabaseField(columnName = "ringpath")
	private String ringpath;
}
