/*
 * Turns the rows of a SQLite table into an XML DOM with a DATA root, one ROW element per row and
 * one child element per non-null column, then returns or writes it as a file, string or stream.
 * The static block loads the SQLite JDBC driver before any connection is opened. The private dump
 * method reads the table in chunks of 10 rows using limit/offset and retries chunks that fail with
 * a lock error; the three public dump methods only differ in where the result goes.
 * GRstToXMLString renders an already fetched result and adds paging attributes to the root.
 */
package com.zaldaren.xml.cobra;

import com.zaldaren.QueryInfo.QyResult.GenericResultStruct;
import com.zaldaren.io.file.FileUtil;
import com.zaldaren.util.Log.LogRec;
import com.zaldaren.util.Log.LogStruct;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DBXmlConverter {


	static{
		// Loading the driver class by name lets DriverManager resolve jdbc:sqlite URLs; a failure
		// is only logged, so later getConnection calls fail instead.
		try {
			Class.forName("org.sqlite.JDBC");
		}
		catch (java.lang.ClassNotFoundException ex) {
			// Resolve this exception here and continue to load the library
			LogRec.log(new LogStruct(com.zaldaren.db.sqlite.SQLiteAdaptor.class,"ERROR","SQLite Class not found!!!!!!!!!!"));
			LogRec.log(new LogStruct(com.zaldaren.db.sqlite.SQLiteAdaptor.class,"ERROR",ex));
		}
	}
	
	/**
	 * Nothing is written when the database file is missing; serialization IOExceptions are printed
	 * and swallowed, while SQLExceptions reach the caller.
	 */
	public static void dumpDBTableToXMLFile(String dbpath, String tablename, File xmlfile) throws SQLException {
		Document doc = dumpDBTableToXML(dbpath, tablename);
		if(doc!=null){
			try{
				DOMSerializer.serialize(doc, xmlfile, "UTF-8");
			}catch(IOException ex){
				ex.printStackTrace();
			}
		}
	}

	public static String dumpDBTableToXMLString(String dbpath, String tablename) throws SQLException {
		Document doc = dumpDBTableToXML(dbpath, tablename);
		if(doc!=null){
			return XElement.toXMLString(doc, "UTF-8");
		}
		else{
			return null;
		}
	}
	
	/**
	 * The string is built first and the same document is then serialized to the stream, so the
	 * string is returned only if writing succeeded; otherwise the result is null.
	 */
	public static String dumpDBTableToXMLOutput(String dbpath, String tablename, OutputStream output) throws SQLException {
		Document doc = dumpDBTableToXML(dbpath, tablename);
		if(doc!=null){
			String result = XElement.toXMLString(doc, "UTF-8");
			try{
				DOMSerializer.serialize(doc, output, "UTF-8");
				return result;
			}
			catch(IOException ex){
				ex.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	private static Document dumpDBTableToXML(String dbpath, String tablename) throws SQLException {

		if(!FileUtil.exists(dbpath)){
			return null;
		}
		
		Connection conn = null;
		PreparedStatement stat = null;
		//the table name is quoted as an identifier so it cannot inject SQL
		StringBuilder pstmt = new StringBuilder("select * from ".concat("\"" + tablename.replace("\"", "\"\"") + "\""));
		// Length of the bare select, so each pass can cut the query back to it before appending a
		// new limit/offset clause.
		int pstmtolen = pstmt.length();
		String[] colnames=null;
		XElement dom  = new XElement("DATA","UTF-8");
		// Counts lock retries over the whole dump and is never reset between chunks.
		int redotimes = 0;

		try{
			conn = DriverManager.getConnection("jdbc:sqlite:".concat(dbpath));
			int startoffset = 0;
			final int maxlen = 10;
			Element curRow;
			while(true){
				// First pass runs "... limit 10 offset 0", the second "... limit 10 offset 10",
				// and so on.
				pstmt.delete(pstmtolen, pstmt.length());
				pstmt.append(" limit ").append(maxlen).append(" offset ").append(startoffset);
				try{
					stat = conn.prepareStatement(pstmt.toString());
					ResultSet rs = stat.executeQuery();
					GenericResultStruct gsr = new GenericResultStruct(rs, maxlen,0L);
					// Column names come from the first chunk only and are reused for every later
					// chunk.
					if(colnames==null){
						colnames = gsr.getAllColumnName();
					}
					int colcount = colnames.length;
					int rstsize = gsr.ResultSize;//this is the actually result size it will be < maxlen if data is exhausted
					for(int r=0;r<rstsize;r++){
						curRow = dom.addElement("ROW",null,null,null,false);//<ROW>
						dom.moveCursorToNode(curRow);
						// idx is the absolute row number: row 3 of the chunk at offset 20 gets idx
						// 23.
						dom.setAttribute("idx",Integer.toString(startoffset+r));//<ROW idx=r>
						for(int c=0;c<colcount;c++){
							Object rowval = gsr.getResult(colnames[c],r);
							if(rowval != null)//avoid null txt node
								dom.addElement(colnames[c],null,null,rowval.toString(),true);//<ROW idx=r><colcn><txtnode/></colcn></ROW>
						}
						// Returning the cursor to the root makes the next ROW a sibling rather
						// than a child of this one.
						dom.moveCursorToRoot();
					}
					startoffset+=maxlen;//query next chunk that aligns with maxlen
					// With exactly 20 rows, the third query returns 0 rows and the loop ends after
					// that empty pass.
					if(rstsize<maxlen){//if the actual result set less than maxlen, we know the data is exhausted
						break;
					}
				}catch(SQLException se){
					// On a lock error the thread sleeps 100 ms and the same chunk is queried
					// again, since startoffset advances only after a chunk succeeds; the 101st
					// lock failure is rethrown.
					if(se.getMessage().toLowerCase().contains("locked")){
						try{Thread.sleep(100);}catch(InterruptedException ex){}
						if(++redotimes>100)	
							throw se;
						continue;
					}
					else{
						throw se;
					}
				}finally{
					// stat is closed after every chunk, including failed ones, before the next
					// prepareStatement reassigns it.
					if(stat!=null){
						try{stat.close();	}catch(SQLException ex){	ex.printStackTrace(); }
					}
				}
			}
		}finally{
			// Catching Exception also covers conn being null when getConnection itself threw.
			try{conn.close();	}catch(Exception ex){	ex.printStackTrace(); }
		}
		return dom.doc;
	}

	/**
	 * Attribute names that GRstToXMLString puts on the DATA root.
	 */
	public static final String StartOffset = "startoffset";
	public static final String Count = "count";
	public static final String ItemPerPage = "itemperpage";
	public static final String TotalCount  = "totalcount";
	public static final String TotalPage  = "totalpage";


	public static String GRstToXMLString(GenericResultStruct gsr,int totalcount,int start,int perpage){
		return GRstToXMLString(gsr,totalcount,start,perpage,"UTF-8");
	}

	/**
	 * Only Count is taken from gsr; totalcount, start and perpage are written as given, and
	 * perpage must be nonzero or the division throws ArithmeticException.
	 */
	public static String GRstToXMLString(GenericResultStruct gsr,int totalcount,int start,int perpage,String encoding){
		XElement dom  = new XElement("DATA",encoding);

		dom.setAttribute(TotalCount, Integer.toString(totalcount));
		dom.setAttribute(StartOffset, Integer.toString(start));
		dom.setAttribute(ItemPerPage, Integer.toString(perpage));
		dom.setAttribute(Count, Integer.toString(gsr.ResultSize));
		// With totalcount 25 and perpage 10: 25/10 is 2 and the remainder 5 adds one, giving 3; a
		// totalcount of 0 gives 0.
		dom.setAttribute(TotalPage, Integer.toString(totalcount/perpage+(totalcount%perpage>0?1:0)));// e.g. count
		//perpage 10, totalcount is 30 , startoffset is 10, this is total page == 3
		//since we might retrive at the last page which is not fully populated, there fore, it is totalcount/pageouputCount plus 1
		//if remainder > 0 !!!
		
		String[] colnames = gsr.getAllColumnName();
		
		int colcount = colnames.length;
		int rstsize = gsr.ResultSize;//this is the actual result size

		Element curRow;
		
		for(int r=0;r<rstsize;r++){
			curRow = dom.addElement("ROW",null,null,null,false);//<ROW>
			dom.moveCursorToNode(curRow);
			// Unlike idx in the table dump, i counts from 0 within this result and is not shifted
			// by start.
			dom.setAttribute("i",Integer.toString(r));//<ROW i="1">
			for(int c=0;c<colcount;c++){
				// A null value produces no element, whereas an empty string still produces an
				// empty element.
				if(gsr.getResult(colnames[c],r) == null)
					continue;
				dom.addElement(colnames[c],null,null,gsr.getResult(colnames[c],r).toString(),true);//<ROW i="1"><colcn>rstval</colcn></ROW>
			}
			dom.moveCursorToRoot();
		}

		return XElement.toXMLString(dom.doc,encoding);
	}

	public static void main(String[] args){
		try{
			testdumptable();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private static void testdumptable()throws Exception{
			dumpDBTableToXMLFile("./bak/clicklog.db","clicklog",new File("./bak/.clicklog.xml"));
	}

}
