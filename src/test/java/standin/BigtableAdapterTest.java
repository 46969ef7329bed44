/*
 * Drives the Bigtable adapter's table and row operations through Host, against the one local
 * server that Host.startStandIn starts. Each test uses its own table name, so tests that share the
 * server don't collide. tableWithRows builds a common fixture with CreateTable and then PutRow,
 * and later calls read it back through GetRow, Scan and ListTables. Results are checked as XML
 * text fragments, and the exit code and the status line in error output tell success from refusal.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Bigtable adapter's operations through the host program, on Google's Bigtable emulator. */
class BigtableAdapterTest {
    /**
     * PutRow input: r1 gets c1=v1 and c2=v2, and r2 gets only c1=w1; PutRow must echo this text
     * unchanged.
     */
    static final String ROWS = "<Result><Row rowKey=\"r1\"><Attribute columnName=\"c1\" value=\"v1\"/><Attribute columnName=\"c2\" value=\"v2\"/></Row>"
            + "<Row rowKey=\"r2\"><Attribute columnName=\"c1\" value=\"w1\"/></Row></Result>";

    @BeforeAll
    static void startEmulator() throws Exception {
        Host.startStandIn();
    }

    /**
     * Puts the fixed connection parameters and the table name first, then appends the test's own
     * parameters.
     */
    static Host bigtable(String table, String operation, String... parameters) throws Exception {
        return Host.run(List.of(AdapterHostTest.BIGTABLE, operation, "serviceAccountFile=" + Host.KEY,
                "projectID=project", "instanceID=instance", "tableName=" + table), parameters);
    }

    // A table with family cf and rows r1 (c1, c2) and r2 (c1).
    static void tableWithRows(String table) throws Exception {
        // CreateTable must run first, because PutRow writes into family cf of this table.
        assertEquals(0, bigtable(table, "CreateTable", "columnFamilyName=cf").exit());
        Path input = Files.writeString(Files.createTempFile("rows", ".xml"), ROWS);
        Host put = bigtable(table, "PutRow", "columnFamilyName=cf", "--input=" + input);
        assertEquals(ROWS, put.out());
        assertEquals(0, put.exit(), put.err());
    }

    @Test
    void createTableListsTableWithFamily() throws Exception {
        assertEquals(0, bigtable("created", "CreateTable", "columnFamilyName=cf").exit());
        Host list = bigtable("created", "ListTables");
        assertTrue(list.out().contains("<Table status=\"Enabled\" name=\"created\"><ColumnFamily>cf</ColumnFamily></Table>"), list.out());
    }

    @Test
    void putRowThenGetRowListsItsColumns() throws Exception {
        tableWithRows("rows");
        Host get = bigtable("rows", "GetRow", "rowKey=r1");
        // GetRow's output spells the attribute ColumName, unlike Scan's columnName, and lists r1's
        // columns in the order c1, c2.
        assertTrue(get.out().endsWith("<Result><Row rowKey=\"r1\"><RowColumn value=\"v1\" ColumName=\"c1\"/>"
                + "<RowColumn value=\"v2\" ColumName=\"c2\"/></Row></Result>"), get.out());
        // A row that doesn't exist is not an error: the answer names the key inside a RowColumn
        // element and the exit code stays 0.
        get = bigtable("rows", "GetRow", "rowKey=zz");
        assertTrue(get.out().contains("<RowColumn>The Row(zz) do not exist</RowColumn>"), get.out());
        assertEquals(0, get.exit());
    }

    @Test
    void scanListsRowsInRangeAndColumn() throws Exception {
        tableWithRows("scanned");
        String all = bigtable("scanned", "Scan").out();
        assertTrue(all.contains("<Column FamilyName=\"cf\"><Row rowKey=\"r1\">"), all);
        assertTrue(all.contains("<Row rowKey=\"r2\"><Attribute timeStamp="), all);
        // The range from r2 to r3 must hold r2's cell w1 but nothing of r1, which sorts below the
        // start key.
        String range = bigtable("scanned", "Scan", "startRow=r2", "stopRow=r3").out();
        assertFalse(range.contains("r1"), range);
        assertTrue(range.contains("value=\"w1\" columnName=\"c1\""), range);
        // Restricted to column cf:c2, only r1 matches, since r2 holds c1 alone; scanMaxVersions
        // and scanCached are passed along as well.
        String column = bigtable("scanned", "Scan", "columnFamilyName=cf", "columnName=c2", "scanMaxVersions=1", "scanCached=10").out();
        assertTrue(column.contains("value=\"v2\" columnName=\"c2\""), column);
        assertFalse(column.contains("c1") || column.contains("r2"), column);
    }

    @Test
    void enableTableThatIsEnabledAnswersSo() throws Exception {
        bigtable("enabled", "CreateTable", "columnFamilyName=cf");
        Host enable = bigtable("enabled", "EnableTable");
        // Enabling a table that is already enabled answers with exactly this text, yet error
        // output says Status: 0 and the exit code is 0.
        assertEquals("The Tableenabledis already Enable", enable.out());
        assertTrue(enable.err().contains("Status: 0"), enable.err());
        assertEquals(0, enable.exit());
    }

    @Test
    void disableTable() throws Exception {
        bigtable("disabled", "CreateTable", "columnFamilyName=cf");
        Host disable = bigtable("disabled", "DisableTable");
        // On success DisableTable prints nothing and reports Status: OK.
        assertEquals("", disable.out());
        assertTrue(disable.err().contains("Status: OK"), disable.err());
    }

    @Test
    void deleteTakesColumnFamilyOrTable() throws Exception {
        tableWithRows("deleted");
        // With rowKey, family and column given, Delete removes one cell: r1 keeps c2 but loses c1.
        assertEquals(0, bigtable("deleted", "Delete", "rowKey=r1", "columnFamilyName=cf", "columnName=c1").exit());
        String row = bigtable("deleted", "GetRow", "rowKey=r1").out();
        assertTrue(row.contains("ColumName=\"c2\"") && !row.contains("ColumName=\"c1\""), row);
        // Without columnName, Delete removes the row's whole family; r2 had only cf, so r2
        // disappears from Scan.
        assertEquals(0, bigtable("deleted", "Delete", "rowKey=r2", "columnFamilyName=cf").exit());
        String scan = bigtable("deleted", "Scan").out();
        assertTrue(scan.contains("r1") && !scan.contains("r2"), scan);
        // With no parameters at all, Delete drops the whole table, and ListTables no longer names
        // it.
        assertEquals(0, bigtable("deleted", "Delete").exit());
        assertFalse(bigtable("deleted", "ListTables").out().contains("name=\"deleted\""));
    }

    @Test
    void missingParametersAnswerErrors() throws Exception {
        // None of these calls needs a table, since the table named any is never created.
        Host put = bigtable("any", "PutRow");
        assertEquals("ColumnFamilyName is required for this operation", put.out());
        assertEquals(1, put.exit());
        Host get = bigtable("any", "GetRow");
        assertEquals("RowKey parameters is mandatory for this operation", get.out());
        assertTrue(get.err().contains("Status: ERROR"), get.err());
        Host delete = bigtable("any", "Delete", "rowKey=r1", "columnName=c1");
        assertEquals("ColumnFamilyName is required for this operation", delete.out());
        assertTrue(delete.err().contains("Status: ERROR"), delete.err());
        // Giving the family without a row key is refused, although Delete with neither of them
        // dropped the whole table above.
        assertEquals("RowKey parameters is mandatory for this operation", bigtable("any", "Delete", "columnFamilyName=cf").out());
    }
}
