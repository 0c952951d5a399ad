/*
 * Holds one table of named constants, declared in a meta XML element. Values come from the first
 * sheet of an xls workbook, and the table writes them out as XML rows or as marshalled octets. The
 * constructor parses the declarations into consts. loadData fills data from the sheet and records
 * the file's modification time. saveXml and saveOctets then read both maps and filter each
 * constant by its export bit mask. loadData must run before the gen methods, or no sheet values
 * reach the output.
 */
package eldanix;

import eldanix.types.Type;
import eldanix.types.Variable;

import common.Octets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.AttributesImpl;

public class ConstTable
{
	/**
	 * One declared constant. An empty default attribute is stored as null. The type is resolved
	 * through Type.get, and a bad type name throws at once.
	 */
	public static class ConstData
	{
		public String name;
		public String defaultValue;
		public Type type;
		public int exportType;
		public String desc;
		
		public ConstData(Element element)
		{
			name = element.getAttribute("name");
			defaultValue = element.getAttribute("default");
			if(defaultValue.length() == 0)
				defaultValue = null;
			String typeStr = element.getAttribute("type");
			type = Type.get(typeStr, null, null);
			if(type == null)
				throw new RuntimeException("wrong const type : "+typeStr);
			// The export value is a bit mask. Each export check in this class tests it with &
			// against the requested export type.
			exportType = Variable.transExportType(element.getAttribute("export"));
			// A default is checked against the declared type while the meta file is parsed, so a
			// malformed default fails before any sheet is opened.
			if(defaultValue != null)
				type.accept(new FormatChecker(null, Arrays.asList(defaultValue)));
		}
	}
	
	/**
	 * Workbook path relative to the excel directory. An empty value means loadData reads nothing.
	 */
	private String excelFile;
	private String name;
	private Map<String, ConstData> consts = new HashMap<>();
	/**
	 * Sheet values keyed by the same names as consts. It holds only names that had a non-blank
	 * value cell.
	 */
	private Map<String, String> data = new HashMap<>();
	/**
	 * Newest modification time seen across loads. It stays 0 until a workbook is read.
	 */
	private long lastModified = 0;
	
	/**
	 * Any failure, such as a bad type, bad default or duplicate name, is printed and rethrown as
	 * one RuntimeException naming the table.
	 */
	public ConstTable(Element element) throws Exception
	{
		try
		{
			excelFile = element.getAttribute("file").trim();
			name = element.getAttribute("name");
			NodeList children = element.getChildNodes();
			for(int i = 0; i < children.getLength(); ++i)
			{
				Node node = children.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("const"))
				{
					ConstData data = new ConstData((Element)node);
					// put returns the earlier mapping, so a non-null result means a second const
					// with the same name.
					if(consts.put(data.name, data) != null)
						throw new RuntimeException("duplicate const : "+data.name);
				}
			}
		} catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException("parse "+name+" failed");
		}
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getSimpleClassName()
	{
		return Utils.getSimpleName(name);
	}
	
	public String getPackageName()
	{
		return Utils.getPackageName(name);
	}
	
	public Map<String, ConstData> getAllData()
	{
		return consts;
	}
	
	/**
	 * Counts consts whose mask shares at least one bit with exportType. With masks 1, 2 and 3 and
	 * exportType 2, the result is 2.
	 */
	public int getExportNum(int exportType)
	{
		int exportNum = 0;
		for(Map.Entry<String, ConstData> entry: consts.entrySet())
		{
			if((entry.getValue().exportType & exportType) == 0)
				continue;
			++exportNum;
		}
		return exportNum;
	}
	
	/**
	 * Writes only what loadData already stored in data.
	 */
	public void genXml(String excelDir, String outputDir, int exportType, boolean preservelastmodified)
		throws Exception
	{
		saveXml(outputDir, exportType, preservelastmodified);
	}
	
	public void genOctets(String excelDir, String outputDir, int exportType, boolean preservelastmodified)
	throws Exception
	{
		saveOctets(outputDir, exportType, preservelastmodified);
	}
	
	public void checkData()
	throws Exception
	{}
	
	public void loadData(String excelDir)
	throws Exception
	{
		// With no workbook, data stays empty. XML output then has no rows, and octets fall back to
		// defaults.
		if(excelFile.isEmpty())
			return;
		final File file = new File(Utils.normalizeDirName(excelDir) + excelFile);
		if(!file.exists())
			Utils.logAndExit(String.format("[%s]文件 %s 不存在.", name, excelFile));
		FileInputStream fis = new FileInputStream(file);

		final HSSFWorkbook workbook = new HSSFWorkbook(fis);
		final HSSFSheet sheet = workbook.getSheetAt(0);
		// Row 0 is a header, and it must have at least the name column and the value column.
		if(2 > sheet.getRow(0).getLastCellNum())
			Utils.logAndExit(String.format("[%s][%s]列数应该大于等于2", name, excelFile));
		final HSSFFormulaEvaluator evaluator = new HSSFFormulaEvaluator(workbook);
		final HSSFDataFormatter formatter = new HSSFDataFormatter();

		HSSFRow row;
		HSSFCell cell;
		String name;
		// getLastRowNum is zero-based, so adding 1 gives an exclusive bound. Starting i at 1 skips
		// the header.
		final int rowNum = sheet.getLastRowNum() + 1;
		for(int i = 1; i < rowNum; ++i)
		{
			row = sheet.getRow(i);
			if(row == null)
				continue;
			cell = row.getCell(0);
			if(cell == null)
				continue;
			// Rows with no name or no value are skipped, so a blank value cell leaves that const
			// to its default in octets output.
			name = getCellContent(cell, evaluator, formatter).trim();
			if(name.isEmpty())
				continue;
			cell = row.getCell(1);
			if(cell == null)
				continue;
			// check
			String value = getCellContent(cell, evaluator, formatter).trim();
			if(value.isEmpty())
				continue;
			// A name not declared in the meta file is fatal. The value is then checked against the
			// declared type, and a second row with the same name is fatal too.
			ConstData constData = consts.get(name);
			if(constData == null)
				Utils.logAndExit("[%s]错误的常量名%s", this.name, name);
			constData.type.accept(new FormatChecker(null, Arrays.asList(value)));
			// set
			if(data.put(name, value) != null)
				Utils.logAndExit("[%s]常量名%s重复", this.name, name);
		}
		fis.close();
		
		// Keeps the newest timestamp, so outputs can be stamped with the workbook's time.
		if(file.lastModified() > lastModified)
			lastModified = file.lastModified();
	}

	
	/**
	 * Turns a cell into text. Numbers are formatted as the sheet displays them, booleans become
	 * "true" or "false", and anything else comes from the rich string.
	 */
	private static String getCellContent(HSSFCell cell, HSSFFormulaEvaluator evaluator, HSSFDataFormatter formatter)
	{
		// evaluateInCell replaces the formula with its result and changes the cell type, so the
		// switch below sees the result's type.
		if(cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA)
			evaluator.evaluateInCell(cell);
		String cellStr = null;
		switch (cell.getCellType())
		{
		case HSSFCell.CELL_TYPE_NUMERIC:
			cellStr = formatter.formatCellValue(cell);
			break;
		case HSSFCell.CELL_TYPE_BOOLEAN:
			cellStr = String.valueOf(cell.getBooleanCellValue());
			break;
		default:
			cellStr = String.valueOf(cell.getRichStringCellValue());
		}
		return cellStr;
	}
	
	private void saveXml(String outputDir, int exportType, boolean preservelastmodified)
		throws Exception
	{
		// No file is written when no const matches the export mask at all.
		boolean needSave = false;
		for(Map.Entry<String, ConstData> entry : consts.entrySet())
		{
			if((entry.getValue().exportType & exportType) != 0)
			{
				needSave = true;
				break;
			}
		}
		if(!needSave)
			return;
		
		try
		{
			outputDir = Utils.normalizeDirName(outputDir);
			SAXTransformerFactory sff = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
			TransformerHandler th = sff.newTransformerHandler();
			
			Transformer t = th.getTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			
			// The file is named after the full table name, dots included, directly under
			// outputDir.
			File file = new File(outputDir + name + ".xml");
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			th.setResult(new StreamResult(fos));
			th.startDocument();
			AttributesImpl attr = new AttributesImpl();
			
	        th.startElement("", "", "root", attr);
	        
			for(Map.Entry<String, ConstData> entry : consts.entrySet())
			{
				// Consts without a sheet value are left out here, while saveOctets writes their
				// default instead.
				if((entry.getValue().exportType & exportType) == 0
						|| !data.containsKey(entry.getKey()))
					continue;
	            // Writes a newline and a tab before each row element to indent it under root.
	            th.characters("\n\t".toCharArray(), 0, 2);
        
	            attr.clear();
	            attr.addAttribute("", "", "name", "", entry.getValue().name);
	            attr.addAttribute("", "", "value", "", data.get(entry.getKey()));
	            th.startElement("", "", "row", attr);
	            th.endElement("", "", "row");
			}
	        
	        th.endElement("", "", "root");
			th.endDocument();
			fos.flush();
			fos.close();
			
			// A lastModified of 0 means no workbook was read, so the file keeps its own write
			// time.
			if(preservelastmodified && lastModified > 0)
				file.setLastModified(lastModified);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException("transform "+excelFile +" failed");
		}
	}
	
	private void saveOctets(String outputDir, int exportType, boolean preservelastmodified)
	throws Exception
	{
		boolean needSave = false;
		for(Map.Entry<String, ConstData> entry : consts.entrySet())
		{
			if((entry.getValue().exportType & exportType) != 0)
			{
				needSave = true;
				break;
			}
		}
		if(!needSave)
			return;
		
		try
		{
			Octets oc = new Octets();
			
			// Values are written with no names, one per exported const, in the iteration order of
			// consts.
			for(Map.Entry<String, ConstData> entry : consts.entrySet())
			{
				if((entry.getValue().exportType & exportType) == 0)
					continue;
				String value = data.get(entry.getKey());
				// A const missing from the sheet uses its declared default.
				if(value == null)
					value = entry.getValue().defaultValue;
				entry.getValue().type.accept(new MarshalField(Arrays.asList(value), 0, 1, exportType, oc));
			}
			
			// outputDir is not normalized here; genOctets in EldanixManager normalizes it first.
			File file = new File(outputDir + name + ".oc");
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(oc.getBytes(), 0, oc.size());
			fos.flush();
			fos.close();
			
			if(preservelastmodified && lastModified > 0)
				file.setLastModified(lastModified);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException("transform "+excelFile +" failed");
		}		
	}
}
