/*
 * Describes one data table, declared by an XML element, whose rows are loaded from the first sheet
 * of one or more Excel files, then validated and exported as XML or as a binary .oc file. The
 * calls depend on each other in order: prepare resolves the optional parent and finds the key,
 * loadData fills the row map keyed by the first column, checkData and check validate rows and key
 * ranges, and genXml or genOctets write the output. Columns are laid out in getVariables order,
 * with parent variables first. Every walk over a row advances a running column offset by each
 * variable's column count, which keeps the slices aligned.
 */
package eldanix;

import eldanix.types.Bean;
import eldanix.types.Type;
import eldanix.types.Variable;

import common.Octets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.w3c.dom.Element;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 对于每张数据表的描述, file属性为对应Excel文件名, parent为其父Bean或者父
 * 表, 例如:<br>
 * 
 * <pre>
 * &lt;table name = &quot;ActorRestoreAll&quot; parent = &quot;commonCfg.Gray&quot;
 *  file = &quot;Actor.xls&quot; &gt;<br/>
 *  &lt;var name = &quot;id&quot; type=&quot;int&quot; key=&quot;true&quot; range=&quot;[100,
 *  200]&quot;/&gt<br/>
 *  &lt;var name = &quot;cd&quot; type=&quot;int&quot;/&gt;<br/>
 * &lt;/table&gt;
 * </pre>
 * 
 */
public class Table extends Bean {
	/**
	 * Holds the trimmed names from the comma-separated file attribute. Because this is a HashSet,
	 * duplicate names collapse and the load order across several files is unspecified, so row
	 * order in data need not follow the attribute.
	 */
	protected Set<String> excelFiles = new HashSet<String>();
	protected KeyVariable key;
	/**
	 * Qualified name of the parent type as written, or an empty string when there is none.
	 */
	protected String parent;
	protected Bean parentBean;
	// 保存excel数据, key是excel文件第一列也就是table主键
	protected Map<String, List<String>> data = new LinkedHashMap<String, List<String>>(); 
	/**
	 * Newest modification time among the loaded Excel files. It stays 0 until loadData runs, and a
	 * value of 0 disables copying it onto the output files.
	 */
	protected long lastModified = 0;
	
	public Table(Element element) {
		super(element);
		try {
			// description keeps the whole file attribute and appears in error messages.
			description = element.getAttribute("file");
			String[] fileNames = description.split(",");
			for(String fileName : fileNames){
				excelFiles.add(fileName.trim());	
			}		
			parent = element.getAttribute("parent").trim();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while reading the attributes is rethrown as a RuntimeException that
			// names the table.
			throw new RuntimeException("parse " + name + " failed");
		}
	}
	
	/**
	 * Counts the columns that all variables occupy by letting a ColCounter visit this table.
	 */
	public int getColNum() {
		ColCounter counter = new ColCounter();
		accept(counter);
		return counter.getColNum();
	}
	
	public void setLastModified(long time) {
		this.lastModified = time;
	}
	
	public void genXml(String excelDir, String outputDir, int exportType, boolean preservelastmodified) throws Exception {
		try {
			// Prints which table failed before rethrowing, so the caller sees both the table name
			// and the original exception.
			saveXml(outputDir, exportType, preservelastmodified);
		} catch (Exception e) {
			System.out.println("gen table : " + name + " failed");
			throw e;
		}
	}

	public void genOctets(String excelDir, String outputDir, int exportType, boolean preservelastmodified)
	throws Exception {
		try {
			saveOctets(outputDir, exportType, preservelastmodified);
		} catch (Exception e) {
			System.out.println("gen table : " + name + " failed");
			throw e;
		}
	}

	public boolean checkKeyExists(String key) {
		return data.containsKey(key);
	}

	public Bean getParent() {
		return parentBean;
	}

	public KeyVariable getKey() {
		return key;
	}
	
	/**
	 * With a parent, this returns a new map holding the parent's variables first and then this
	 * table's own. That order fixes the column layout of every row and decides which variable
	 * checkKey treats as first.
	 */
	@Override
	public Map<String, Variable> getVariables() {
		if (parentBean == null)
			return variables;
		Map<String, Variable> vars = new LinkedHashMap<String, Variable>();
		vars.putAll(parentBean.getVariables());
		vars.putAll(variables);
		return vars;
	}

	public Map<String, Variable> getSelfVariables() {
		return variables;
	}

	public Range getKeyRange() {
		return key.getRange();
	}

	public boolean isKeyGlobal() {
		return key.isGlobal();
	}

	@Override
    public void prepare() {
		super.prepare();
		// parentBean.prepare also runs when the parent is itself a Table, and that re-runs the
		// parent's checkKey. This is why checkKey resets key before it searches.
		if (!parent.isEmpty()) {
			Type parentType = Type.get(parent, null, null);
			if (parentType instanceof Bean || parentType instanceof Table)
				parentBean = (Bean) parentType;
			else
				throw new RuntimeException("parent of table MUST be a bean");
			parentBean.prepare();
			// An own variable with the same name as a parent variable would overwrite it in
			// getVariables and shift the columns, so the program exits instead.
			for (Variable var : variables.values()) {
				if (parentBean.checkVariableExists(var.getName()))
					Utils.logAndExit(String.format("[%s]变量名字%s重复", name
						, var.getName()));
			}
		}
		checkKey();
	}
	
	/**
	 * Tables with global keys must have disjoint key ranges. Tables sharing the same parent are
	 * exempt from this check; two tables without a parent share none.
	 */
	@Override
	public void check() {
		// For example, two global tables with ranges [100,200] and [150,300] cause an exit below,
		// unless both tables name the same non-null parent.
		if (!isKeyGlobal())
			return;
		for (Map.Entry<String, Table> entry : EldanixManager.getInstance().getTables().entrySet()) {
			if (!entry.getValue().isKeyGlobal())
				continue;
			if (entry.getValue() == this) 
				continue;
			if (getParent() != null && entry.getValue().getParent() == getParent())
				continue;
			if (entry.getValue().getKeyRange().intersect(getKeyRange())) {
				Utils.logAndExit(String.format("[%s]键值范围与表%s冲突", 
						name, entry.getKey()));
			}
		}
	}

	@Override
	public boolean needExport(int exportType) {
		// Export happens only when getExportNum reports more than one for this export type.
		return getExportNum(exportType) > 1;
	}

	private void checkKeyRange(int key) {
		if (!this.key.getRange().between(key)) { 
			Utils.logAndExit(String.format("[%s][%s]键值%s不在区间%s", name
				, description, key, this.key.getRange().toString()));
		}
	}

	public void loadData(String excelDir) throws Exception {
		// 获取表格填的列数
		int colNum = getColNum(); 
		for(String excelFile : excelFiles){
			try {
				File file = new File(Utils.normalizeDirName(excelDir) + excelFile);
	
				if (!file.exists())
					Utils.logAndExit(String.format("[%s]文件%s不存在.", name, excelFile)); 
	
				FileInputStream fis = new FileInputStream(file);
				HSSFWorkbook workbook = new HSSFWorkbook(fis);
				HSSFSheet sheet = workbook.getSheetAt(0); 
	
	
				// getLastCellNum is one past the last cell index. A header row filled from A to E
				// gives 5, which passes for any colNum up to 5.
				if (colNum > sheet.getRow(0).getLastCellNum())
					Utils.logAndExit(String.format("[%s][%s]列数应该大于等于%d", name, excelFile, colNum)); 
	
				HSSFFormulaEvaluator evaluator = new HSSFFormulaEvaluator(workbook);
				HSSFDataFormatter formatter = new HSSFDataFormatter();
	
				int rowNum = sheet.getLastRowNum() + 1;
				// 从第二行开始
				for (int i = 1; i < rowNum; i++) { 
					HSSFRow row = sheet.getRow(i);
					if (row == null)
						continue;
					// 跳过空行
					HSSFCell cell = row.getCell(0); 
					// A row counts as empty when its first cell, the key column, is missing or
					// prints as an empty string. Such rows are skipped without looking at the
					// other cells.
					if (cell == null || cell.toString().isEmpty())
						continue;
					List<String> cols = new ArrayList<String>(colNum);
					for (int j = 0; j < colNum; j++) {
						try {
							cell = row.getCell(j); 
							// Missing cells inside a row become empty strings, so every row list
							// holds exactly colNum entries.
							if (cell == null) {
								cols.add("");
								continue;
							}
							// evaluateInCell replaces the formula with its result, so the switch
							// below sees the result's type instead of FORMULA.
							if (cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA)
								evaluator.evaluateInCell(cell); 
							// 数字用格式化后的显示值, 布尔值和其他类型按字符串取值
							String cellStr = null;
	
							switch(cell.getCellType()){
								case HSSFCell.CELL_TYPE_NUMERIC:
								// The formatter returns the text as Excel displays it, so a cell
								// shown as 12 yields "12" rather than "12.0".
								cellStr = formatter.formatCellValue(cell);
								break;
								case HSSFCell.CELL_TYPE_BOOLEAN:
								cellStr=String.valueOf(cell.getBooleanCellValue());
								break;
								default:
								cellStr = String.valueOf(cell.getRichStringCellValue());
								break;
							}	
	
							cols.add(cellStr.trim());
	
						} catch (Exception e) {
							e.printStackTrace(); 
							// Row and column are reported 1-based to match Excel's own numbering.
							Utils.logAndExit(String.format("[%s][%s]解析%d行%d列出错", name, excelFile, i + 1, j + 1));
						}
					}
	
					if (cols.size() < colNum)
						Utils.logAndExit(String.format("[%s][%s]行%s的列数应该大于等于%d", name, excelFile, cols.get(0), colNum)); 
					// data is shared by all files of the table, so a key repeated in a different
					// file of the same table also exits here.
					if (data.put(cols.get(0), cols) != null)
						Utils.logAndExit(String.format("[%s][%s]键值%s重复", name, excelFile, cols.get(0)));
				}	
				fis.close();
				// Keeps the newest time across all files, so one changed file is enough to move
				// the timestamp copied onto the outputs.
				if (file.lastModified() > lastModified)
					lastModified = file.lastModified(); 
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logAndExit(String.format("[%s][%s]加载失败", name, excelFile));	
			} 
		}
		// Keys are passed to the parent only after all files are loaded, and the parent forwards
		// them up its own chain.
		if (parentBean != null)
			parentBean.addChildrenKeys(data.keySet());
	}

	public void checkData() throws Exception {
		for (Map.Entry<String, List<String>> entry : data.entrySet()) {
			// Global keys are parsed as integers. A non-numeric key throws NumberFormatException
			// out of checkData.
			if (isKeyGlobal())
				checkKeyRange(Integer.valueOf(entry.getKey()));
			List<String> cols = entry.getValue();
			int colStart = 0;
			for (Variable var : getVariables().values()) {
				int colNum = var.getColNum();
				// Example: with id taking 1 column, a bean pos taking 2 and cd taking 1, the
				// slices are [0,1), [1,3) and [3,4).
				List<String> varCols = cols.subList(colStart, colStart + colNum);
				try {
					FormatChecker valueChecker = new FormatChecker(var, varCols); 
					valueChecker.check();
				} catch (Exception e) {
					Utils.logAndExit("[%s][%s][key=%s]变量%s格式错误: [%s]", name, description
						, entry.getKey(), var.getName(), e.getMessage()); 
				}
				try {
					// References are checked only after the format check passes, and each failure
					// exits with the key and the variable name.
					ReferenceChecker referenceChecker = new ReferenceChecker(var, varCols);
					referenceChecker.check();
				} catch (Exception e) {
					Utils.logAndExit(String.format("[%s][%s][key=%s]变量%s引用错误.",name,
							description, entry.getKey(), var.getName()));
				}
				colStart += colNum;
			}
		}
	}

	@Override
	public void addChildrenKeys(Collection<String> keys) {
		// Forwarding upward means each ancestor collects the keys of all descendant tables, not
		// only those of its direct children.
		childrenDataKeys.addAll(keys);
		if (parentBean != null)
			parentBean.addChildrenKeys(keys);
	}

	private void saveOctets(String outputDir, int exportType, boolean lastmodified) {
		try {
			if (!needExport(exportType)) {
				return;
			}
			Octets oc = new Octets();
			for (Map.Entry<String, List<String>> entry : data.entrySet()) {
				int colStart = 0;
				for (Variable var : getVariables().values()) {
					// Variables not exported for this type write nothing, but colStart still
					// advances below so that later variables read their own columns.
					if ((var.getExportType() & exportType) != 0) {
						var.getType().accept(new MarshalField(entry.getValue()
								, colStart, var.getSize(), exportType, oc));
					}
					colStart += var.getColNum();
				}
			}
			// outputDir is concatenated as is here, so it must already end with a separator.
			// saveXml normalizes it instead.
			File file = new File(outputDir + name + ".oc");
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(oc.getBytes(), 0, oc.size());
			fos.flush();
			fos.close();
			// The time is copied only if the caller asks for it and at least one Excel file set a
			// non-zero time.
			if (lastmodified && lastModified > 0) {
				file.setLastModified(lastModified);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("transform " + name + " failed");
		}
	}

	private void saveXml(String outputDir, int exportType, boolean lastmodified) {
		try {
			if (!needExport(exportType)) {
				return;
			}
			// Maps each column index to the attribute name exported from it, in variable order.
			// For example, id in column 0 and a list items of two ints in columns 1 and 2 give
			// "id", "items-v0" and "items-v1".
			Map<Integer, String> colNames = new LinkedHashMap<Integer, String>();
			int colStart = 0;
			for (Variable var : getVariables().values()) {
				if ((var.getExportType() & exportType) != 0) {
					var.getType().accept(new XmlAttributeName("", var.getName()
							, var.getSize(), exportType, colStart, colNames));
				}
				colStart += var.getColNum();
			}
			outputDir = Utils.normalizeDirName(outputDir);
			SAXTransformerFactory sff = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			TransformerHandler th = sff.newTransformerHandler();
			Transformer transformer = th.getTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			File file = new File(outputDir + name + ".xml");
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			th.setResult(new StreamResult(fos));
			th.startDocument();
			AttributesImpl attr = new AttributesImpl();
			th.startElement("", "", "root", attr);

			for (Map.Entry<String, List<String>> entry : data.entrySet()) {
				// The newline and tab are written by hand before each row, so every row lands on
				// its own indented line.
				th.characters("\n\t".toCharArray(), 0, 2);
				attr.clear();
				List<String> cols = entry.getValue();
				for (Map.Entry<Integer, String> col : colNames.entrySet()) {
					// Each row becomes one empty row element. Its attributes are the selected
					// cells, in the insertion order of colNames.
					attr.addAttribute("", "", col.getValue(), "", cols.get(col.getKey()));
				}
				th.startElement("", "", "row", attr);
				th.endElement("", "", "row");
			}

			th.endElement("", "", "root");
			th.endDocument();

			fos.flush();
			fos.close();
			// 设置时间
			if (lastmodified && lastModified > 0) {
				file.setLastModified(lastModified);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("transform " + name + " failed");
		}
	}

	private void checkKey() {
		try {
			// only one key can exist, it must be the first variable and of basic type. A parent table
			// is prepared again by each child, so the key is found anew each time.
			key = null;
			// first stays true only while the first variable is being inspected.
			boolean first = true;
			Map<String, Variable> variables = getVariables();
			for (Variable var : variables.values()) {
				if (!(var instanceof KeyVariable)) {
					// The first variable must be the key, and with a parent that first variable is
					// the parent's first one. Non-key variables after the first are accepted.
					if (first)
						throw new RuntimeException("key MUST be the first variable ");
					first = false;
					continue;
				}
				first = false;
				if (key != null)
					throw new RuntimeException("only can have one key");
				key = (KeyVariable) var;
			}
			if (key == null)
				throw new RuntimeException("must have a key");
			if (!key.getType().isBasicType()) {
				throw new RuntimeException("key MUST be basic type");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Errors from the checks above are printed and rethrown as a parse failure that names
			// the table.
			throw new RuntimeException("parse " + name + " failed");
		}
	}

}
