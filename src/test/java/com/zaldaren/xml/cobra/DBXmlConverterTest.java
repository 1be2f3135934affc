/*
 * Tests DBXmlConverter against real SQLite files built in a JUnit temp folder: dumping a table to
 * a file, a string or a stream, paging a query result, quoting table names, passing on SQL errors,
 * retrying a locked database and running main in a child JVM. Each test builds its database
 * through db, whose third row has a NULL name, so the XML can be checked for left-out elements.
 */
package com.zaldaren.xml.cobra;

import static org.junit.jupiter.api.Assertions.*;

import com.zaldaren.QueryInfo.QyResult.GenericResultStruct;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBXmlConverterTest {

	@TempDir
	Path dir;

	/** a db of table (id, name) with rows 0..rows-1; row 2 has a NULL name */
	private String db(String file, String table, int rows) throws SQLException {
		String path = dir.resolve(file).toString();
		// Doubles embedded quotes and wraps the name in quotes, so a"b becomes "a""b" as an SQL
		// identifier.
		String quoted = "\"" + table.replace("\"", "\"\"") + "\"";
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + path)){
			c.createStatement().execute("create table " + quoted + "(id integer, name text)");
			PreparedStatement ins = c.prepareStatement("insert into " + quoted + " values(?, ?)");
			for(int i=0;i<rows;i++){
				ins.setInt(1, i);
				ins.setString(2, i == 2 ? null : "n" + i);
				ins.execute();
			}
		}
		return path;
	}

	@Test
	void dumpsTableToFileAcrossPagesWithoutNullElements() throws Exception {
		File xml = dir.resolve("out.xml").toFile();
		DBXmlConverter.dumpDBTableToXMLFile(db("t.db", "t", 23), "t", xml);
		String s = Files.readString(xml.toPath());
		// Splitting on "<ROW " gives one more piece than there are rows, so 23 rows yield 24
		// pieces.
		assertEquals(23, s.split("<ROW ").length - 1);
		assertTrue(s.contains("<ROW idx=\"12\"><id>12</id><name>n12</name></ROW>"));
		// Row 2's NULL name produces no name element at all.
		assertTrue(s.contains("<ROW idx=\"2\"><id>2</id></ROW>"));
		assertTrue(s.contains("<ROW idx=\"22\">"));

		File none = dir.resolve("none.xml").toFile();
		DBXmlConverter.dumpDBTableToXMLFile(dir.resolve("missing.db").toString(), "t", none);
		// A missing database must leave no output file behind.
		assertFalse(none.exists());
	}

	@Test
	void dumpsTableToStringAndNullForMissingDb() throws Exception {
		String s = DBXmlConverter.dumpDBTableToXMLString(db("t.db", "t", 3), "t");
		assertTrue(s.contains("<DATA><ROW idx=\"0\"><id>0</id><name>n0</name></ROW>"), s);
		assertNull(DBXmlConverter.dumpDBTableToXMLString(dir.resolve("missing.db").toString(), "t"));
	}

	@Test
	void dumpsToOutputAndReturnsTheSameXml() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String s = DBXmlConverter.dumpDBTableToXMLOutput(db("t.db", "t", 3), "t", out);
		assertTrue(s.contains("<ROW idx=\"2\">"));
		assertEquals(s, out.toString("UTF-8"));
	}

	@Test
	void queryResultBecomesOnePageInTheGivenEncoding() throws Exception {
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + db("t.db", "t", 31))){
			GenericResultStruct gsr = new GenericResultStruct(c.createStatement().executeQuery("select * from t limit 10 offset 30"), 10, 0L);
			// A total of 31, an offset of 30 and 10 per page give totalpage 4 and count 1: the
			// single row 30, indexed i=0 within its page.
			String s = DBXmlConverter.GRstToXMLString(gsr, 31, 30, 10, "ISO-8859-1");
			assertTrue(s.contains("encoding=\"ISO-8859-1\""), s);
			assertTrue(s.contains("<DATA count=\"1\" itemperpage=\"10\" startoffset=\"30\" totalcount=\"31\" totalpage=\"4\"><ROW i=\"0\"><id>30</id><name>n30</name></ROW></DATA>"), s);
		}
	}

	@Test
	void tableNameWithQuoteIsDumpedNotInjected() throws Exception {
		String s = DBXmlConverter.dumpDBTableToXMLString(db("q.db", "a\"b", 1), "a\"b");
		assertTrue(s.contains("<name>n0</name>"), s);
	}

	@Test
	void otherSqlErrorIsThrown() throws Exception {
		String path = db("t.db", "t", 1);
		// An unknown table must surface as SQLException, unlike a missing file, which gives null.
		assertThrows(SQLException.class, () -> DBXmlConverter.dumpDBTableToXMLString(path, "nosuch"));
	}

	@Test
	void lockedDbIsRetriedUntilReleased() throws Exception {
		String path = db("t.db", "t", 3);
		Connection lock = DriverManager.getConnection("jdbc:sqlite:" + path);
		Statement st = lock.createStatement();
		// The exclusive transaction blocks the dump until the release thread commits after 3.5
		// seconds.
		st.execute("begin exclusive");
		// held past the driver's own 3 s busy wait, so the dump's retry must carry it
		Thread release = new Thread(() -> {
			try{ Thread.sleep(3500); st.execute("commit"); lock.close(); }catch(Exception ex){ throw new RuntimeException(ex); }
		});
		release.start();
		String s = DBXmlConverter.dumpDBTableToXMLString(path, "t");
		release.join();
		assertTrue(s.contains("<ROW idx=\"2\">"), s);
	}

	@Test
	void mainDumpsClicklogInItsFolder() throws Exception {
		Files.createDirectory(dir.resolve("bak"));
		db("bak/clicklog.db", "clicklog", 2);
		// Runs main in a separate JVM whose working folder is the temp dir, since main is expected
		// to find bak/clicklog.db relative to it and to write bak/.clicklog.xml beside it.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), DBXmlConverter.class.getName()).directory(dir.toFile()).inheritIO().start();
		assertEquals(0, p.waitFor());
		assertTrue(Files.readString(dir.resolve("bak/.clicklog.xml")).contains("<ROW idx=\"1\"><id>1</id><name>n1</name></ROW>"));
	}
}
