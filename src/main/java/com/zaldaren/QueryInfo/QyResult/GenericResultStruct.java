package com.zaldaren.QueryInfo.QyResult;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rows of a query result, read into memory by column name. */
public class GenericResultStruct {

	/** number of rows actually read, below maxlen when the data ran out */
	public int ResultSize;
	private String[] colnames;
	private List<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();

	/** Reads at most maxlen rows of rs. The last argument is unused; callers pass 0L. */
	public GenericResultStruct(ResultSet rs, int maxlen, long unused) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		colnames = new String[meta.getColumnCount()];
		for(int c=0;c<colnames.length;c++){
			colnames[c] = meta.getColumnLabel(c+1);
		}
		while(ResultSize<maxlen && rs.next()){
			Map<String,Object> row = new HashMap<String,Object>();
			for(int c=0;c<colnames.length;c++){
				row.put(colnames[c], rs.getObject(c+1));
			}
			rows.add(row);
			ResultSize++;
		}
	}

	public String[] getAllColumnName(){
		return colnames;
	}

	/** value of the column in the given row, null for SQL NULL */
	public Object getResult(String colname, int row){
		return rows.get(row).get(colname);
	}
}
