/*
 * Reads a comma-separated time-history file into header rows and numeric data rows, which are
 * read-only afterwards. The constructor reads the header rows in a fixed order through the parse
 * methods: an optional digits-only count line, then quantities, labels and units. These methods
 * share one BufferedReader and a one-element line counter, and every remaining line is then read
 * as a row of doubles. If the units row turns out to be numeric, the rows are reinterpreted as a
 * file with units and labels but no quantities row. Header lengths must agree, every data row must
 * have one value per label, and any failure surfaces as an IOException.
 */
package eltabex.io;

import static java.lang.String.format;
import static eltabex.Intl.intl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.Lists;
import thunderheadeng.util.theUtil;

public class TimeHistoryData {
  
  private List<String> d_labels   ;
  private List<String> d_quantities;
  private List<String> d_units;
  /**
   * One entry per data row, in file order, each holding that row's values; set only at the end of
   * the constructor.
   */
  private List<Double>[] d_values;
  /**
   * Kept so refresh can reread the same file.
   */
  private File d_tcFile;
    
  public TimeHistoryData(File tcFile) throws IOException {
    d_tcFile = tcFile;
    // Single-element array so the parse methods can advance a shared count of lines read; error
    // messages report its value as the current line number.
    int[] lineCounter = new int[1];
    BufferedReader in = new BufferedReader(new FileReader(tcFile));

    try {
      // NOTE: these methods expect properly formatted tc files. If they are not, then it 
      // probably wouldn't make sense for EltaBex to attempt to read them.      
      d_quantities = parseQuantities(in,lineCounter);
    } catch (Throwable t) {
      // The cause is discarded, so only the message tells which header row failed.
      throw new IOException(intl("Error reading quantities."));
    }
    
    try {
      d_labels = parseLabels(in,lineCounter);
    } catch (Throwable t) {
      throw new IOException(intl("Error reading labels."));
    }
        
    try {
      d_units = parseUnits(in,lineCounter);
    } catch (Throwable t) {
      throw new IOException(intl("Error reading units."));
    }

    List<List<Double>> values = new ArrayList<List<Double>>();
    
    // initialize
    int numColumns = d_labels.size();
    List<Double> firstDataRow = null;
    
    // Try to parse the units row as data. If it succeeds, the file had no
    // quantities row, so the rows read so far are shifted by one.
    // NOTE: handle units mislabeled as quantities here
    firstDataRow = convertToDataRow(d_units);
    // Example: rows 'm,s', 'Time,Temp', '0,20' are first parsed as quantities, labels and units;
    // '0,20' converts, so units become 'm,s', quantities become two empty strings and '0,20'
    // becomes the first data row.
    if (firstDataRow != null) {
      // the units are really the quantities!
      d_units = d_quantities;
      d_quantities = Lists.filled(d_labels.size(),"");
      values.add(firstDataRow);
    }

    // Checked after the reinterpretation, so a file without a quantities row only needs its units
    // and labels to match in length.
    if (d_labels.size() != d_quantities.size()) {
      throw new IOException(format(intl("The number of labels (%d) does not match the number of quantities (%d)."),d_labels.size(),d_quantities.size()));
    }
    if (d_quantities.size() != d_units.size()) {
      throw new IOException(format(intl("The number of quantities (%d) does not match the number of units (%d)."),d_quantities.size(),d_units.size()));
    }
    
    try {
      if (firstDataRow != null) {
        // we already have a data row from the units row
        validateDataRow(firstDataRow, numColumns, lineCounter);
      }
      // Reads until the reader reports that no more data is ready; each line is one data row.
      while (in.ready()) {
        List<Double> vals = parseValues(in, lineCounter);
        validateDataRow(vals, numColumns, lineCounter);
        values.add(vals);
      }
    } catch (Throwable t) {
      // Any parse or count failure in a data row is reported with the number of the last line
      // read; for the reinterpreted first row that is the units line.
      throw new IOException(format(intl("[Line %d] %s"),
          lineCounter[0],
          t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.getMessage()));
    }

    close(in);
    
    // NOTE: once created, read-only
    d_values = theUtil.toArray(values,List.class);
  }
  /**
   * lineCounter is unused here; the caller adds the line number when it wraps the exception.
   */
  private static void validateDataRow(List<Double> dataRow, int numColumns, int[] lineCounter) throws IOException {
    if (dataRow.size() != numColumns) {
      throw new IOException(format(intl("Invalid number of data values. Expected: %d, Found: %d"),numColumns,dataRow.size()));
    }
  }

  /**
   * Rereads the file into a new instance and leaves this one unchanged; the same IOExceptions can
   * arise.
   */
  public TimeHistoryData refresh() throws IOException {
    return new TimeHistoryData(d_tcFile);
  }
  
  /**
   * Returns null as soon as any field is not a number, an empty field included, so a row of text
   * headers yields null.
   */
  private List<Double> convertToDataRow(List<String> row) {
    List<Double> dataRow = new ArrayList<Double>(row.size());
    try {
      for (String s : row) {
        dataRow.add(new Double(s));
      }
      return dataRow;
    } catch (NumberFormatException nfe) {
      return null;
    }
  }

  /**
   * A failed close is printed and ignored so that a completed read is kept.
   */
  private void close(BufferedReader in) {
    try {
      in.close();
    } catch (Throwable t) {
      t.printStackTrace();
      // don't halt
    }
  }
  
  public List<String> getLabels() {
    return d_labels;
  }

  public List<String> getQuantities() {
    return d_quantities;
  }

  public List<String> getUnits() {
    return d_units;
  }

  /**
   * Despite the parameter name, the index selects a data row, since d_values holds one list per
   * row read.
   */
  public List<Double> getValues(int column) {
    return d_values[column];
  }

  /**
   * Number of data rows, not the number of values per row.
   */
  public int getNumValues() {
    return d_values.length;
  }
  
  private int parseNTC(BufferedReader in, int[] lineCounter) throws IOException {
    String ntcLine = in.readLine();
    ntcLine = ntcLine.replaceAll(" ",""); // OK if missing spaces
    int ntc = Integer.parseInt(ntcLine);
    lineCounter[0]++;      
    return ntc;
  }

  /**
   * Digits only, so a sign, decimal point or empty string never matches.
   */
  private boolean isUINT(String s) {
    return s.matches("\\d+");
  }

  private List<String> parseLabels(BufferedReader in, int[] lineCounter) throws IOException {
    List<String> labels = new ArrayList<String>();

    String line = in.readLine();    
    lineCounter[0]++;      
    // Fields are split by CSVLineParser and each one is trimmed.
    for(String s : (List<String>) (List) CSVLineParser.parse(line, ",", "''\"\"")) {
      labels.add(s.trim());
    }

    return labels;
  }
    

  private List<String> parseQuantities(BufferedReader in, int[] lineCounter) throws IOException {
    List<String> quantities = new ArrayList<String>();

    String line = in.readLine();    
    lineCounter[0]++;      
    // Spaces are removed before the test, so a line such as ' 12 ' counts as a leading count line
    // and is skipped.
    if (isUINT(line.replaceAll(" ",""))) {
      // leading count line; the quantities follow on the next line
      line = in.readLine();
      lineCounter[0]++;
    }

    line = line.trim();
    // Returning the commas as tokens lets leading or consecutive commas produce empty fields:
    // 'a,,b' gives tokens a , , b and the list [a, '', b], while ',a' gives ['', a].
    StringTokenizer st = new StringTokenizer(line,",",true);
    String lastToken = null;
    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();
      if (lastToken == null && token.equals(",")) {
        quantities.add("");
      } else if (lastToken == null && !token.equals(",")){
        quantities.add(token);
      } else if (lastToken.equals(",") && token.equals(",")) {
        quantities.add("");
      } else if (lastToken.equals(",") && !token.equals(",")) {
        quantities.add(token);        
      } else if (!lastToken.equals(",") && token.equals(",")) {
        // do nothing, the add will occur next itr.        
      }
      lastToken = token;
    }
    // A trailing comma leaves one more empty field, so 'abc,' gives [abc, ''].
    if (lastToken.equals(",")) {
      // special case of "abc,"
      quantities.add("");
    }
    return quantities;
  }

  private List<String> parseUnits(BufferedReader in, int[] lineCounter) throws IOException {
    // expecting length of labels to be reflected by length of units
    List<String> units = new ArrayList<String>();

    String line = in.readLine();    
    lineCounter[0]++;      
    
    // The -1 limit keeps trailing empty fields, so 'm,s,' gives three units, the last one empty.
    String[] unitArray = line.split(",", -1);
    for (int i = 0; i < unitArray.length; i++) {
      units.add(unitArray[i].trim());
    }
    
    return units;
  }

  private List<Double> parseValues(BufferedReader in, int[] lineCounter) throws IOException {
    List<Double> values = new ArrayList<Double>();

    String line = in.readLine();    
    // All spaces are removed, so ' 1.5 , 2' parses as 1.5 and 2.
    line = line.replaceAll(" ",""); // OK if missing spaces
    lineCounter[0]++;      
    
    // Without a limit, trailing empty fields are dropped, so '1,2,' yields two values; an empty
    // field in the middle fails in the Double constructor instead.
    String[] stringValues = line.split(",");
    
    for (int i = 0; i < stringValues.length; i++) {
      values.add(new Double(stringValues[i]));
    }
    
    return values;
  }
  
}
