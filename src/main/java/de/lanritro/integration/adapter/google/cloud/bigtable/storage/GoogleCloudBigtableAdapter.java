package de.lanritro.integration.adapter.google.cloud.bigtable.storage;

import com.google.bigtable.repackaged.com.google.api.client.util.Strings;
import com.google.bigtable.repackaged.io.grpc.StatusRuntimeException;
import com.google.cloud.bigtable.hbase.BigtableConfiguration;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.httpclient.util.TimeoutController;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IIT adapter for Google Cloud BigTable, accessed through the HBase client API.
 * <p>
 * - Adapter description with the following attributes as: a displayName, category, description, configurationBeanClass and version.
 * -init(): stores the status object of the adapter.
 * -cleanup(): nothing to clean up.
 * -ConfigurationBean: inner class holding the adapter parameters with their getter/setter methods.
 * <p>
 * - doAdapter operations: Operations are things the adapter can do. It can be called from the script to do a certain operation.
 * <p>
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        displayName = "Google Cloud BigTable Connector",
        category = "Big Data",
        description = "Unified storage Table for developers and companies",
        configurationBeanClass = GoogleCloudBigtableAdapter.ConfigurationBean.class,
        version = "1.0.0"
)

public class GoogleCloudBigtableAdapter implements Adapter{


    /**
     * The status of the adapter, set to error when an operation fails.
     */
    private Status status;

    /**
     * The configuration bean with the user input.
     */
    private final GoogleCloudBigtableAdapter.ConfigurationBean config = new GoogleCloudBigtableAdapter.ConfigurationBean();

    /**
     * The Logger to log errors and infos.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(GoogleCloudBigtableAdapter.class);
    /**
     * Declare all the names of Elements and Attributes used in writing a XML Document for the input and output.
     */
    private static final String RESULT = "Result";
    /**
     * Element and attribute names for the input and output XML. ROWKEY, COLUMNNAME and VALUE are
     * also read from the PutRow input, so renaming them changes the accepted input format as well.
     */
    private static final String ROW = "Row";
    private static final String ATTRIBUTE = "Attribute";
    private static final String ROWKEY = "rowKey";
    private static final String COLUMNNAME = "columnName";
    private static final String COLUMN = "Column";
    private static final String COLUMNFAMILYNAME = "ColumnFamily";
    private static final String VALUE = "value";
    private static final String ROWCOLUMN = "RowColumn";
    private static final String LISTTABLE = "ListTables";
    private static final String TABLE = "Table";

    /**
     * The ###createTable operation### creates the configured table with the configured column family.
     *
     * @param input an X4D
     * @return If it success, unmodified X4Documents. Or
     * in case of any error, a X4Document containing an error message from Hbase client error..
     */
    @AdapterOperation(name = "CreateTable")
    public X4Document doCreateTable(X4Document input) {
        // The family is checked before a connection is opened, so a missing parameter costs no
        // round trip. The error document is returned in place of the input.
        if (requiredColumnFamilyName()) {
            return setErrorStatusAndDocumentError("ColumnFamilyName is required for this operation");
        } else {
            // Try-with-resources closes the connection when the operation ends. Each operation
            // opens and closes its own connection, and none is kept between calls.
            try (Connection connection = createConnection()) {
                createTable(connection);
                return input;
            } catch (IOException e) {
                return setErrorStatusAndDocumentError(e.getMessage());

            }
        }

    }

    /**
     * The ###PutOperation### reads an XML input whose root element contains one child element per row.
     * Each row element carries the row key and contains child elements with two attributes:
     * the first attribute represents the column name and the second contains the value of this column.
     * The structure of the XML input as follows:
     * <Result>
     * <item rowKey="">
     * <attribute value=" " columnName=" "/>
     * </item>
     * </Result>
     *
     * @param input an X4D
     * @return If it success, unmodified X4Document. Or
     * in case of any error, a X4Document containing an error message.
     */
    @AdapterOperation(name = "PutRow")
    public X4Document doPutRow(X4Document input) {
        // The family is checked before connecting, because putAttributeValue writes every column
        // into this one family.
        if (requiredColumnFamilyName()) {
            return setErrorStatusAndDocumentError("ColumnFamilyName is required for this operation");
        } else {
            try (Connection connection = createConnection()) {
                putRow(input, connection);
                return input;
            } catch (IOException | DocumentException e) {
                return setErrorStatusAndDocumentError(e.getMessage());
            }
        }
    }

    /**
     * The ##listTable operation## lists all tables with their status, name and column families.
     * The result of this operation is framed in a Document object.
     *
     * @param input input an X4D
     * @return If it success, a X4Document with result and table. Or
     * in case of any error, a X4Document containing an error message.
     */
    @AdapterOperation(name = "ListTables")
    public X4Document doListTables(X4Document input) {
        try (Connection connection = createConnection()) {
            // The dom4j document is wrapped as an X4Document. A failure to list tables becomes an
            // error document.
            return X4DocumentFactory.createX4Document(listTable(input, connection));
        } catch (IOException | DocumentException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * The ###GetRow operation#### Get a specific row in the table
     * The result of this operation is framed in a Document object
     * The structure of the output XML file as follows:
     * <Result>
     * <Row rowKey=" ">
     * <RowColumn value=" " ColumName=" " />
     * </Row>
     * </Result>
     *
     * @param input an X4D
     * @return If it success, a X4Document with result and row with its columns. Or
     * in case error, a X4Document containing an error message.
     */
    @AdapterOperation(name = "GetRow")
    public X4Document doGetRow(X4Document input) {
        // The row key is checked before connecting, because the Get and the output element both
        // use it.
        if (Strings.isNullOrEmpty(config.getRowKey())) {
            return setErrorStatusAndDocumentError("RowKey parameters is mandatory for this operation");
        }
        try (Connection connection = createConnection()) {
            // StatusRuntimeException is caught here as well, because Bigtable gRPC errors on a Get
            // can arrive unchecked rather than as IOException.
            return X4DocumentFactory.createX4Document(getRow(connection));
        } catch (StatusRuntimeException | IOException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * The ###Scan Operation#### reads multiple rows of the table, restricted by the optional scan parameters.
     * The structure of the output XML file as follows:
     * <Column FamilyName=" ">
     * <Row rowKey=" ">
     * <Attribute timeStamp=" " value=" " columnName=" " />
     * </Row>
     * </Column>
     *
     * @param input an X4D
     * @return If it success, a X4Document with the scanned rows. Or
     * in case of an error, an X4Document containing an error message from Google Cloud Api repository error.
     */
    @AdapterOperation(name = "Scan")
    public X4Document doScan(X4Document input) {
        try (Connection connection = createConnection()) {
            return X4DocumentFactory.createX4Document(scan(connection));
        } catch (IOException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * The ###enableTable Operation#### enables the configured table if it is not enabled yet.
     *
     * @param input an X4D
     * @return If it success, unmodified X4Documents. Or
     * in case of an error, an X4Document containing an error message from Google Cloud Api repository error.
     */
    @AdapterOperation(name = "EnableTable")
    public X4Document doEnableTable(X4Document input) {
        // IOExceptions from the state check or the admin call become an error document with the
        // error status set.
        try (Connection connection = createConnection()) {
            return enableTable(input, connection);
        } catch (IOException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * The ###DisableTable Operation#### disables the configured table if it is not disabled yet.
     *
     * @param input an X4D
     * @return If it success, unmodified X4Documents. Or
     * in case of any error, an X4Document containing an error message from IOException, ExecutionException and TimeoutException error. .
     */
    @AdapterOperation(name = "DisableTable")
    public X4Document doDisableTable(X4Document input) {
        // This catch also covers ExecutionException and TimeoutException, because disableTable
        // declares them.
        try (Connection connection = createConnection()) {
            return disableTable(input, connection);
        } catch (IOException | ExecutionException | TimeoutController.TimeoutException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * The ###Delete Operation#### deletes a column of a row if a column name is given, otherwise a column family
     * of a row if a column family name is given, otherwise the full table.
     *
     * @param input an X4D
     * @return If it success, unmodified X4Documents. Or
     * in case of an error, an X4Document containing an error message from Google Cloud Api repository error.
     */
    @AdapterOperation(name = "Delete")
    public X4Document doDelete(X4Document input) {
        // The exact target of the delete depends on which optional parameters are set, as decided
        // in delete. A column needs its family, and a column or family needs its row.
        if (!requiredColumnName() && requiredColumnFamilyName()) {
            return setErrorStatusAndDocumentError("ColumnFamilyName is required for this operation");
        }
        if (!requiredColumnFamilyName() && Strings.isNullOrEmpty(config.getRowKey())) {
            return setErrorStatusAndDocumentError("RowKey parameters is mandatory for this operation");
        }
        try (Connection connection = createConnection()) {
            delete(connection);
            return input;
        } catch (IOException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * Creates the Connection used for the request from an operation, built from a Configuration object
     * with the projectID, instanceID and serviceAccountFile given in the IIT console input.
     *
     * @return Connection
     */
    private Connection createConnection() {
        // Bigtable configuration for the project and instance, authenticated with the service account key file
        Configuration configuration = BigtableConfiguration.configure(config.getProjectID(), config.getInstanceID());
        // The key file path must be set before connect, because connect builds the connection from
        // this Configuration.
        configuration.set("google.bigtable.auth.json.keyfile", config.getServiceAccountFile());
        return BigtableConfiguration.connect(configuration);
    }

    /**
     * Creates a TableDescriptor which contains the table and family name.
     * To create the table the following steps is done:
     * Create a ColumnFamilyDescriptor from the family name.
     * Create a TableDescriptor with the table name and this column family.
     * Create the table with the Admin object of the connection.
     *
     * @param connection the currentConnection used for the request from adapter for showing the table
     * @throws IOException if errors occur
     */
    private void createTable(Connection connection) throws IOException {
        // Bytes.toBytes encodes the family name as UTF-8. For example, "cf" becomes the two bytes
        // of its characters. The table is created with exactly this one family.
        TableDescriptor descriptor = TableDescriptorBuilder.newBuilder(TableName.valueOf(config.getTableName()))
                .setColumnFamily(ColumnFamilyDescriptorBuilder.of(Bytes.toBytes(config.getColumnFamilyName()))).build();
        connection.getAdmin().createTable(descriptor);
    }

    /**
     * Writes an XML document listing every table with its status, name and column families.
     *
     * @param connection to the server to list the tables
     * @param input      the input document
     * @return Document
     * @throws IOException if errors occur
     */
    private Document listTable(X4Document input, Connection connection) throws IOException, DocumentException {
        // The output has the shape Result, then ListTables, then one Table element per table
        // descriptor.
        Document document = DocumentFactory.getInstance().createDocument();
        Element listItemElement = DocumentFactory.getInstance().createElement(RESULT);
        Element itemElement = DocumentFactory.getInstance().createElement(LISTTABLE);
        List<TableDescriptor> listTableDescriptor = connection.getAdmin().listTableDescriptors();
        listTableDescriptor.forEach(e -> {
            Element table = DocumentFactory.getInstance().createElement(TABLE);
            try {
                // If the status lookup throws, the error text is written into this table element
                // and the listing carries on with the next table. One failure does not abort the
                // whole operation.
                table.addAttribute("status", connection.getAdmin().isTableEnabled(e.getTableName()) ? "Enabled" : "Disabled").addAttribute("name", e.getTableName().getNameAsString());
            } catch (IOException e1) {
                table.addText(e1.getMessage());
            }
            writeTableAttributesXML(e, table);
            itemElement.add(table);
        });
        listItemElement.add(itemElement);
        document.add(listItemElement);
        return document;
    }

    /**
     * Write Column Family elements of a table into the XML file, one element per family name.
     *
     * @param tabledescriptor descriptor of the table whose column families are written
     * @param table           contains the current Element Table name
     */
    private void writeTableAttributesXML(TableDescriptor tabledescriptor, Element table) {
        // One ColumnFamily element is written per family, in the order the descriptor returns
        // them.
        for (int i = 0; i < tabledescriptor.getColumnFamilies().length; i++) {
            Element family = DocumentFactory.getInstance().createElement(COLUMNFAMILYNAME);
            family.addText(Bytes.toString(tabledescriptor.getColumnFamilies()[i].getName()));
            table.add(family);
        }
    }


    /**
     * Iterates the child elements of the input root element, each representing a row,
     * and puts their column values into the configured column family.
     *
     * @param connection to the server to put a row
     * @param input      Data stream contains the rows to put
     */
    private void putRow(X4Document input, Connection connection) throws DocumentException {
        // Every child of the root element is treated as a row, whatever its element name. Only the
        // rowKey attribute is read from it. Each row's own children supply columnName and value.
        List<Element> rowElements = input.getAsDocument().getRootElement().elements();
        rowElements.forEach(rowElement -> {
            //Create a Put object for the row key of this row.
            Put put = new Put(Bytes.toBytes(rowElement.attributeValue(ROWKEY)));
            putAttributeValue(connection, rowElement, put);
        });
    }

    /**
     * Adds the column values of the current row element to the put and writes it to the table.
     *
     * @param connection connection to the server to a row
     * @param rowElement current row element
     * @param put        related row to add values to current column Element
     */
    private void putAttributeValue(Connection connection, Element rowElement, Put put) {
        // Every column of the row goes into the one configured column family. The input cannot
        // name a family per column, which is why doPutRow requires columnFamilyName.
        List<Element> attributeElements = rowElement.elements();
        attributeElements.forEach(e -> {
            put.addColumn(Bytes.toBytes(config.getColumnFamilyName()), Bytes.toBytes(e.attributeValue(COLUMNNAME)), Bytes.toBytes(e.attributeValue(VALUE)));
            putRowKeyElement(connection, put);
        });
    }

    /**
     * Puts the data into the table using the client {@link Put} object.
     * An error is logged and set on the status instead of being thrown.
     *
     * @param connection to the server to put a row
     * @param put        related row to add values to current column Element
     */
    private void putRowKeyElement(Connection connection, Put put) {
        // A failed put is logged and marks the status as error, but no exception is thrown. The
        // remaining rows are still written, and doPutRow still returns its input unchanged.
        try {
            getTable(connection).put(put);
        } catch (IOException e1) {
            setErrorStatus(e1.getMessage());
        }
    }

    /**
     * <p>Get the row of the configured row key from the table, using the {@link Get} class.
     * If the row does not exist, an element saying so is written instead of the columns.<p>
     *
     * @param connection the currentConnection used for the request from adapter
     * @throws IOException if errors occur
     */
    private Document getRow(Connection connection) throws IOException {
        // The output has the shape Result, then Row with the rowKey attribute, then either one
        // RowColumn per cell or a single message element.
        Document document = DocumentFactory.getInstance().createDocument();
        Element listItemElement = DocumentFactory.getInstance().createElement(RESULT);
        Element itemElement = DocumentFactory.getInstance().createElement(ROW);
        itemElement.addAttribute(ROWKEY, config.getRowKey());
        // HBase's Result.listCells returns null, not an empty list, when the row has no cells. A
        // missing row therefore takes the else branch and yields the "do not exist" element.
        List<Cell> rowList = returnResultRow(connection).listCells();
        if (rowList != null) {
            return writeXmlDocument(document, listItemElement, itemElement, rowList);
        } else {
            return writeErrorXml(document, listItemElement, itemElement);

        }
    }

    /**
     * Write a temp error message . It contains followings parameters:
     *
     * @param document        to list all Element in the temp list
     * @param listItemElement contains to list the current attribute Element
     * @param itemElement     contains the current ROW
     * @return document the input
     */
    private Document writeErrorXml(Document document, Element listItemElement, Element itemElement) {
        // This message element has no attributes, so consumers can tell it apart from a real
        // column by the missing value attribute.
        itemElement.addElement(ROWCOLUMN).setText("The Row(" + config.getRowKey() + ") do not exist");
        listItemElement.add(itemElement);
        document.add(listItemElement);
        return document;
    }

    /**
     * Write each column of the row in the Xml Structure. It contains followings parameters:
     *
     * @param document        to list all Element in the temp list
     * @param listItemElement contains to list the current attribute Element
     * @param itemElement     contains the current ROW
     * @param rowList         cells of the current row
     * @return document the input
     */
    private Document writeXmlDocument(Document document, Element listItemElement, Element itemElement, List<Cell> rowList) {
        // One RowColumn element is written per cell returned by the Get, in the order of the list.
        rowList.forEach(e -> itemElement.addElement(ROWCOLUMN).addAttribute(VALUE, Bytes.toString(CellUtil.cloneValue(e)))
                .addAttribute("ColumName", Bytes.toString(CellUtil.cloneQualifier(e))));
        listItemElement.add(itemElement);
        document.add(listItemElement);
        return document;
    }

    /**
     * Returned result row of current row key value
     * Get a single row from a table, using the {@link Get} class.
     *
     * @param connection the currentConnection used for the request from adapter
     */
    private Result returnResultRow(Connection connection) throws IOException {
        // A Get without column restrictions returns every family and column stored for the row
        // key.
        return getTable(connection).get(new Get(Bytes.toBytes(config.getRowKey())));
    }

    /**
     * <p>Scan the table using an instance of the Scan object<br>
     * Reads multiple rows at once by using a {@link Scan}. <p>
     * The Table instance is taken from the Connection using the {@link TableName} factory,
     * and the returned {@link ResultScanner} is written to the output document.
     *
     * @param connection to the server to scan a column family name
     * @return Document
     */
    private Document scan(Connection connection) throws IOException {
        // A single Column element holds one Row child per scanned result.
        Document document = DocumentFactory.getInstance().createDocument();
        Element itemElement = DocumentFactory.getInstance().createElement(COLUMN);
        // get a Table instance from our Connection using our TableName factory.
        Table table = connection.getTable(TableName.valueOf(Bytes.toBytes(config.getTableName())));
        // The scan settings come only from the configuration bean. The input document is not read.
        Scan scan = createScanInstance();
        // obtain a scanner over the table; both are closed once the output is written
        try (table; ResultScanner scanner = table.getScanner(scan)) {
            return writeScanXMLOutput(scanner, document, itemElement);
        }
    }

    /**
     * Creates the Scan for the table; without optional parameters it grabs all columns and rows.
     *
     * @return Scan a scan instance restricted by every optional scan parameter that is set
     */
    private Scan createScanInstance() {
        //Start with a Scan over the whole table.
        Scan scan = new Scan();
        // The row range is applied only when both startRow and stopRow are set. Setting just one
        // of them leaves the scan over the whole table.
        if (!Strings.isNullOrEmpty(config.getStartRow()) && !Strings.isNullOrEmpty(config.getStopRow())) {
            scan.setStartRow(Bytes.toBytes(config.getStartRow()));
            scan.setStopRow(Bytes.toBytes(config.getStopRow()));
        }
        // The int scan parameters use 0 to mean "not set", so 0 can never be passed through to the
        // Scan. For example, scanCached 100 asks for 100 rows per round trip, while scanCached 0
        // keeps the client default.
        if (config.getScanCached() != 0) {
            scan.setCaching(config.getScanCached());
        }
        // The HBase maximum result size is counted in bytes, not rows.
        if (config.getScanResultSize() != 0) {
            scan.setMaxResultSize(config.getScanResultSize());
        }
        if (!Strings.isNullOrEmpty(config.getColumnFamilyName())) {
            scan.addFamily(Bytes.toBytes(config.getColumnFamilyName()));
        }
        // A column name is honoured only together with a family name. Without columnFamilyName,
        // columnName is ignored and the scan covers all families.
        if (!Strings.isNullOrEmpty(config.getColumnFamilyName()) && !Strings.isNullOrEmpty(config.getColumnName())) {
            scan.addColumn(Bytes.toBytes(config.getColumnFamilyName()), Bytes.toBytes(config.getColumnName()));
        }
        // scanTimestamp is an int parameter, so only timestamps that fit in an int can be given
        // here, and 0 cannot be requested.
        if (config.getScanTimestamp() != 0) {
            scan.setTimestamp(config.getScanTimestamp());
        }
        if (config.getScanMaxVersions() != 0) {
            scan.setMaxVersions(config.getScanMaxVersions());
        }
        // Applied either way, so false disables server-side block caching.
        scan.setCacheBlocks(config.isScanCacheBlocks());
        return scan;
    }


    /**
     * Write the Scan XML output for all attribute. It contains followings parameters:
     *
     * @param scanner     for scan the entire Table
     * @param document    to list all Element in the temp list
     * @param itemElement contains to list the current attribute Element
     * @return document done input
     */
    private Document writeScanXMLOutput(ResultScanner scanner, Document document, Element itemElement) {
        // Each Result from the scanner adds one Row element to the shared Column element.
        scanner.forEach(e -> {
            List<Cell> list = e.listCells();
            itemElement.addAttribute("FamilyName", Bytes.toString(CellUtil.cloneFamily(list.get(0))));
            writeItemElement(itemElement, list);
        });
        document.add(itemElement);
        return document;
    }

    /**
     * Write Item element for the output XML file. It contains followings parameters:
     *
     * @param itemElement contains the current ROW
     * @param list        list of cells for each current row key value
     */
    private void writeItemElement(Element itemElement, List<Cell> list) {
        Element row = DocumentFactory.getInstance().createElement(ROW);
        row.addAttribute(ROWKEY, Bytes.toString(CellUtil.cloneRow(list.get(0))));
        writeAttributeElement(list, row);
        itemElement.add(row);
    }

    /**
     * Write attribute element into item ROW. It contains followings parameters:
     *
     * @param list list of cells for each current row key value
     * @param row  contains the current ROW key value
     */
    private void writeAttributeElement(List<Cell> list, Element row) {
        // One Attribute element is written per cell, carrying its timestamp, value and column
        // name.
        list.forEach(cell -> {
            Element attribute = DocumentFactory.getInstance().createElement(ATTRIBUTE);
            attribute.addAttribute("timeStamp", String.valueOf(cell.getTimestamp()))
                    .addAttribute(VALUE, Bytes.toString(CellUtil.cloneValue(cell)))
                    .addAttribute(COLUMNNAME, Bytes.toString(CellUtil.cloneQualifier(cell)));
            row.add(attribute);
        });
    }

    /**
     * Enables the configured table through the Admin object if it is not enabled yet;
     * otherwise returns a message that the table is already enabled.
     *
     * @param input       the input Data that set on the pipeline
     * @param connection  the currentConnection used for the request from adapter
     * @return input document done, or the message document
     * @throws IOException if errors occur
     */
    private X4Document enableTable(X4Document input, Connection connection) throws IOException {
        // The state is checked first so that the admin call happens only when the table is
        // actually disabled.
        if (!checkIsEnabledTable(connection)) {
            connection.getAdmin().enableTable(TableName.valueOf(config.getTableName()));
            return input;
        }
        // When the table is already enabled, a plain message document is returned instead of the
        // input, and setError is not called.
        status.setStatus(0);
        return X4DocumentFactory.createX4Document("The Table" + config.getTableName() + "is already Enable", StandardCharsets.UTF_8.name(), null);
    }

    /**
     * Disables the configured table through the Admin object if it is not disabled yet;
     * otherwise returns a message that the table is already disabled.
     *
     * @param input      the input Data that set to the pipeline
     * @param connection the currentConnection used for the request from adapter
     * @return input document done, or the message document
     * @throws IOException if errors occur
     */
    private X4Document disableTable(X4Document input, Connection connection) throws IOException, ExecutionException, TimeoutController.TimeoutException {
        // The state is checked first so that the admin call happens only when the table is not
        // already disabled.
        if (!checkIsDisabledTable(connection)) {
            connection.getAdmin().disableTable(TableName.valueOf(config.getTableName()));
            return input;
        }
        // When the table is already disabled, a plain message document is returned instead of the
        // input, and setError is not called.
        status.setStatus(0);
        return X4DocumentFactory.createX4Document("The Table" + config.getTableName() + "is already Disable", StandardCharsets.UTF_8.name(), null);
    }

    /**
     * To check whether the configured Table is enabled or not
     *
     * @param connection the currentConnection used for the request from adapter
     * @return <code>true</code> if table is enabled, <code>false</code> otherwise
     */
    private boolean checkIsEnabledTable(Connection connection) throws IOException {
        return connection.getAdmin().isTableEnabled(TableName.valueOf(config.getTableName()));
    }

    /**
     * To check whether the configured Table is disabled or not
     *
     * @param connection the currentConnection used for the request from adapter
     * @return <code>true</code> if table is disabled, <code>false</code> otherwise
     */
    private boolean checkIsDisabledTable(Connection connection) throws IOException {
        return connection.getAdmin().isTableDisabled(TableName.valueOf(config.getTableName()));
    }

    /**
     * Delete the column or family column or table<br>
     * If the column name is filled in, the column is deleted; otherwise, if the column family name is filled in,
     * the column family is deleted; otherwise the table is deleted.<br>
     *
     * @param connection the currentConnection used for the request from adapter
     * @throws IOException if errors occur
     */
    private void delete(Connection connection) throws IOException {
        if (!requiredColumnName()) {
            deleteColumn(connection);
        } else if (requiredColumnName() && !requiredColumnFamilyName()) {
            deleteFamilyColumn(connection);
        } else {
            deleteTable(connection);
        }
    }

    /**
     * Delete all versions of a column for the configured row by using the {@link Delete}
     *
     * @param connection the currentConnection used for the request from adapter
     * @throws IOException if errors occur
     */
    private void deleteColumn(Connection connection) throws IOException {
        // addColumns, with an s, removes every version of the column in this row, not only the
        // latest one. The row key must be set, because the Delete is built from it.
        Delete delete = new Delete(Bytes.toBytes(config.getRowKey()));
        delete.addColumns(Bytes.toBytes(config.getColumnFamilyName()), Bytes.toBytes(config.getColumnName()));
        getTable(connection).delete(delete);
    }

    /**
     * Delete an entire column family within the configured row by using the {@link Delete}
     *
     * @param connection the currentConnection used for the request from adapter
     * @throws IOException if errors occur
     */
    private void deleteFamilyColumn(Connection connection) throws IOException {
        // This removes all columns of the family, but only within the configured row. The family
        // itself stays in the table schema.
        Delete delete = new Delete(Bytes.toBytes(config.getRowKey()));
        delete.addFamily(Bytes.toBytes(config.getColumnFamilyName()));
        getTable(connection).delete(delete);
    }

    /**
     * To delete the Table<br>
     * Before we can delete a Table by using deleteTable(), we disable the table from the connection.
     *
     * @param connection the currentConnection used for the request from adapter
     * @throws IOException if errors occur
     */
    private void deleteTable(Connection connection) throws IOException {
        // The table is disabled first because the HBase admin API deletes only disabled tables.
        // Disabling is skipped when the table is not enabled, so the call runs only when a state
        // change is needed.
        Admin admin = connection.getAdmin();
        if (checkIsEnabledTable(connection)) {
            admin.disableTable(getTable(connection).getName());
        }
        admin.deleteTable(getTable(connection).getName());
    }

    /**
     * Return the configured Table from the connection.
     *
     * @param connection the currentConnection used for the request from adapter
     * @throws IOException if errors occur
     */
    private Table getTable(Connection connection) throws IOException {
        // A fresh Table handle is obtained from the connection on every call.
        return connection.getTable(TableName.valueOf(config.getTableName()));
    }

    /**
     * Checks whether the columnFamilyName parameter is missing.
     *
     * @return true if the columnFamilyName is null or empty
     */
    private boolean requiredColumnFamilyName() {
        // Used both to reject operations that need a family and to pick the branch in delete.
        return Strings.isNullOrEmpty(config.getColumnFamilyName());
    }

    /**
     * Returns true when columnName is null or empty. The name follows the family check, so true
     * means the parameter is missing.
     */
    private boolean requiredColumnName() {
        return Strings.isNullOrEmpty(config.getColumnName());
    }

    /**
     * Method for setting error status and creating an X4 Document with the error message.
     *
     * @param aMessageError for writing error message.
     * @return an X4D containing the error message
     */
    private X4Document setErrorStatusAndDocumentError(String aMessageError) {
        // The message is logged and flagged on the status before the document is built. Callers
        // then receive the message text as the output document instead of their input.
        setErrorStatus(aMessageError);
        return X4DocumentFactory.createX4Document(aMessageError, StandardCharsets.UTF_8.name(), null);
    }

    /**
     * Logs the error message and sets the adapter status to error.
     *
     * @param message writing the e.message error message.
     */
    private void setErrorStatus(String message) {
        LOGGER.error(message);
        status.setError();
    }

    /**
     * Initializes the adapter with its status.
     *
     * @param aStatus         a Status where adapter status can be set in case of an error.
     * @param aAdapterErrorId the id of the action
     * @throws AdapterException throws an AdapterException
     */
    public void init(Status aStatus, long aAdapterErrorId) throws AdapterException {
        // Every error path calls status.setError(), so init must run before any operation,
        // otherwise an error ends in a NullPointerException.
        this.status = aStatus;
    }

    /**
     * Returns the configuration bean used by this adapter.
     *
     * @return the configuration bean with the getter/setter and parameters
     */
    public Object getConfigurationBean() {
        return config;
    }

    /**
     * Nothing to clean up.
     *
     * @throws AdapterException throws an AdapterException
     */
    public void cleanup() throws AdapterException {
    }


    /**
     * Bean with the adapter parameters shown to the IIT user in the configuration of the adapter.
     */
    public static class ConfigurationBean {

        /**
         * The four parameters marked optional = false are needed by every operation to build the
         * connection and address the table.
         */
        @AdapterParameter(displayName = "serviceAccountFile",
                dataType = AdapterParameterDataType.STRING,
                description = "Path of the JSON file with the needed credentials to authenticate to the Google Cloud accoun",
                optional = false)
        private String serviceAccountFile;
        @AdapterParameter(displayName = "projectID",
                dataType = AdapterParameterDataType.STRING,
                description = "Id of the project",
                optional = false)
        private String projectID;
        @AdapterParameter(displayName = "instanceID",
                dataType = AdapterParameterDataType.STRING,
                description = "Id of the instance",
                optional = false)
        private String instanceID;
        @AdapterParameter(displayName = "tableName",
                dataType = AdapterParameterDataType.STRING,
                description = "Name of the table",
                optional = false)
        private String tableName;
        /**
         * The following parameters are optional, since not every operation
         * uses them.
         */
        @AdapterParameter(displayName = "columnFamilyName",
                dataType = AdapterParameterDataType.STRING,
                description = "Family name of the column",
                optional = true)
        private String columnFamilyName;
        /**
         * Required by GetRow and by both row-level deletes, and not read by the other operations.
         */
        @AdapterParameter(displayName = "rowKey",
                dataType = AdapterParameterDataType.STRING,
                description = "Row Key of the row",
                optional = true)
        private String rowKey;
        @AdapterParameter(displayName = "columnName",
                dataType = AdapterParameterDataType.STRING,
                description = "Name of the column",
                optional = true)
        private String columnName;
        /**
         * Used only when stopRow is set as well.
         */
        @AdapterParameter(displayName = "startRow",
                dataType = AdapterParameterDataType.STRING,
                description = "Using for scan operation to start scan row key of the row",
                optional = true)
        private String startRow;
        /**
         * Used only when startRow is set as well.
         */
        @AdapterParameter(displayName = "stopRow",
                dataType = AdapterParameterDataType.STRING,
                description = "Using for scan operation to stop scan row key of the row",
                optional = true)
        private String stopRow;
        /**
         * An int field, so an unset value is 0, which the scan treats as "keep the default".
         */
        @AdapterParameter(displayName = "scanResultSize",
                dataType = AdapterParameterDataType.INTEGER,
                description = "Specify a maximum result size for scan output operation",
                optional = true)
        private int scanResultSize;
        /**
         * 0 leaves the number of versions at the scan default.
         */
        @AdapterParameter(displayName = "scanMaxVersions",
                dataType = AdapterParameterDataType.INTEGER,
                description = "Specify a maximum result size to limit the number of versions of each column for scan output operation",
                optional = true)
        private int scanMaxVersions;
        @AdapterParameter(displayName = "scanCached",
                dataType = AdapterParameterDataType.INTEGER,
                description = "Sets flag modify scanner caching for just this scan.",
                optional = true)
        private int scanCached;
        @AdapterParameter(displayName = "scanTimestamp",
                dataType = AdapterParameterDataType.INTEGER,
                description = "Specify a timestamp to retrieve columns with a specific timestamp",
                optional = true)
        private int scanTimestamp;
        /**
         * The scan always applies this flag, so false disables server-side block caching.
         */
        @AdapterParameter(displayName = "scanCacheBlocks",
                dataType = AdapterParameterDataType.BOOLEAN,
                description = "Specify a cacheBlocks to explicitly disable server-side block caching for this scan.",
                optional = true,
                defaultValue = "false")
        private boolean scanCacheBlocks;

        public String getServiceAccountFile() {
            return serviceAccountFile;
        }

        public void setServiceAccountFile(String serviceAccountFile) {
            this.serviceAccountFile = serviceAccountFile;
        }

        public String getProjectID() {
            return projectID;
        }

        public void setProjectID(String projectID) {
            this.projectID = projectID;
        }

        public String getInstanceID() {
            return instanceID;
        }

        public void setInstanceID(String instanceID) {
            this.instanceID = instanceID;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public String getColumnFamilyName() {
            return columnFamilyName;
        }

        public void setColumnFamilyName(String columnFamilyName) {
            this.columnFamilyName = columnFamilyName;
        }

        public String getRowKey() {
            return rowKey;
        }

        public void setRowKey(String rowKey) {
            this.rowKey = rowKey;
        }

        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public String getStartRow() {
            return startRow;
        }

        public void setStartRow(String startRow) {
            this.startRow = startRow;
        }

        public String getStopRow() {
            return stopRow;
        }

        public void setStopRow(String stopRow) {
            this.stopRow = stopRow;
        }

        public int getScanResultSize() {
            return scanResultSize;
        }

        public void setScanResultSize(int scanResultSize) {
            this.scanResultSize = scanResultSize;
        }

        public int getScanTimestamp() {
            return scanTimestamp;
        }

        public void setScanTimestamp(int scanTimestamp) {
            this.scanTimestamp = scanTimestamp;
        }

        public int getScanMaxVersions() {
            return scanMaxVersions;
        }

        public void setScanMaxVersions(int scanMaxVersions) {
            this.scanMaxVersions = scanMaxVersions;
        }

        public int getScanCached() {
            return scanCached;
        }

        public void setScanCached(int scanCached) {
            this.scanCached = scanCached;
        }

        public boolean isScanCacheBlocks() {
            return scanCacheBlocks;
        }

        public void setScanCacheBlocks(boolean scanCacheBlocks) {
            this.scanCacheBlocks = scanCacheBlocks;
        }
    }
}
