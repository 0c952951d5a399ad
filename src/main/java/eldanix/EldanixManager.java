/*
 * Loads meta XML files into shared name-keyed maps of tables, beans, enums and const tables, then
 * drives every later stage over those maps. The expected order is loadMeta, prepare and check.
 * Then loadData and checkData fill and verify the data. Finally genCode, genXml and genOctets
 * write sources or data files. genCode writes one source file per exported type, in the java, cs
 * or as language, plus a manager class for java and cs. genXml and genOctets hand each table and
 * const table the normalized directories. All state lives in the single eager instance, so a
 * second loadMeta call adds to the earlier results.
 */
package eldanix;

import eldanix.java.ManagerGen;
import eldanix.types.Bean;
import eldanix.types.TypeEnum;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EldanixManager : singleton
 */
public class EldanixManager
{
	private static final EldanixManager instance = new EldanixManager();
	
	public static EldanixManager getInstance()
	{
		return instance;
	}
	
	/**
	 * Fully qualified class name taken from a root manager attribute. At most one file may set it,
	 * and loadMeta requires it in the end.
	 */
	private String manager;
	
	/**
	 * Tables, beans, enums and const tables keyed by full name. Each one is filled only by
	 * loadMeta.
	 */
	private Map<String, Table> tables = new HashMap<String, Table>();
	private Map<String, Bean> beans = new HashMap<String, Bean>();
	private Map<String, TypeEnum> enums = new HashMap<String, TypeEnum>();
	private Map<String, ConstTable> constTables = new HashMap<String, ConstTable>();
	
	/**
	 * Works through a queue that starts with path. Each import found is appended as an absolute
	 * path and parsed after every file already queued.
	 */
	public void loadMeta(String path) throws Exception
	{
		List<String> files = new LinkedList<String>();
		files.add(path);
		
		while(!files.isEmpty())
		{
			loadMeta(files.remove(0), files);
		}
		// Checked only after every file is parsed, because any imported file may carry the manager
		// attribute.
		if(manager == null || manager.length() == 0)
			throw new RuntimeException("must have a manager");
	}
	
	/**
	 * Parses one meta file into the shared maps. Tables, beans, enums and const tables share one
	 * name space, checked against the kinds tested on each line. A table, bean or enum may not
	 * reuse a const table name; the type registry rejects the other repeats among those three. A
	 * const table may not reuse any of the three.
	 */
	private void loadMeta(String path, List<String> files) throws Exception
	{
		File metaFile = new File(path);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		// no external entities or external DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = factory.newDocumentBuilder().parse(metaFile);
		Element root = doc.getDocumentElement();
		if(root.hasAttribute("manager"))
		{
			// A second file carrying the attribute fails, even when it repeats the same name.
			if(manager != null)
				throw new RuntimeException("only can have one manager");
			else
				manager = root.getAttribute("manager");
		}
		NodeList nodeList = root.getChildNodes();
		for(int i = 0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			if(node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			
			if(node.getNodeName().equalsIgnoreCase("table"))
			{
				Table table = new Table((Element) node);
				// put returns the earlier mapping, so a non-null result means a second table with
				// this name.
				if(constTables.containsKey(table.getName()) || tables.put(table.getName(), table) != null)
					throw new RuntimeException("duplicate table name : "+table.getName());					
			}
			else if(node.getNodeName().equalsIgnoreCase("bean"))
			{
				Bean bean = new Bean((Element)node);
				if(tables.containsKey(bean.getName()) || constTables.containsKey(bean.getName()) || beans.put(bean.getName(), bean) != null)
					throw new RuntimeException("duplicate bean name : "+bean.getName());
			}
			else if(node.getNodeName().equalsIgnoreCase("enum"))
			{
				TypeEnum e = new TypeEnum((Element)node);
				if(tables.containsKey(e.getName()) || beans.containsKey(e.getName()) || constTables.containsKey(e.getName()) || enums.put(e.getName(), e) != null)
					throw new RuntimeException("duplicate enum name : "+e.getName());
			}
			else if(node.getNodeName().equalsIgnoreCase("const_table"))
			{
				ConstTable constTable = new ConstTable((Element)node);
				if(tables.containsKey(constTable.getName()) || beans.containsKey(constTable.getName()) || enums.containsKey(constTable.getName()) || constTables.put(constTable.getName(), constTable) != null)
					throw new RuntimeException("duplicate const table name : "+constTable.getName());
			}
			else if(node.getNodeName().equalsIgnoreCase("import"))
			{
				String importFile = ((Element)node).getAttribute("file");
				// The import path is resolved against the importing file's directory. For example,
				// meta/a.xml importing sub/b.xml queues the absolute path of meta/sub/b.xml.
				files.add(new File(metaFile.getParentFile(), importFile).getAbsolutePath());
			}
			else
			{
				// Any other element name stops loading.
				throw new RuntimeException("unkown element : "+node.getNodeName());
			}
		}
	}
	
	public Table getTable(String name)
	{
		return tables.get(name);
	}
	
	public Map<String, Table> getTables()
	{
		return this.tables;
	}
	
	/**
	 * Prepares all tables before any bean. A failure is printed, and the loop goes on to the next
	 * entry, so one broken entry does not hide errors in the rest.
	 */
	public void prepare()
	{
		for(Map.Entry<String, Table> entry : tables.entrySet())
		{
			try
			{
				entry.getValue().prepare();
			}
			catch(Exception e)
			{
				System.out.println("parse table "+entry.getKey()+" failed");
				e.printStackTrace();
			}
		}
		for(Map.Entry<String, Bean> entry : beans.entrySet())
		{
			try
			{
				entry.getValue().prepare();
			}
			catch(Exception e)
			{
				System.out.println("parse bean "+entry.getKey()+" failed");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Unlike prepare, this catches nothing: the first failing table or bean stops the check.
	 */
	public void check()
	{
		for(Map.Entry<String, Table> entry : tables.entrySet())
		{
			entry.getValue().check();
		}
		for(Map.Entry<String, Bean> entry : beans.entrySet())
		{
			entry.getValue().check();
		}
	}

	/**
	 * The language is matched case-insensitively against java, cs and as, and any other value
	 * writes nothing. Each output path is dir plus the type name with dots turned into folders, so
	 * cfg.item.Sword becomes cfg/item/Sword.java under dir.
	 */
	public void genCode(String lang, String dir, int exportType)
		throws Exception
	{
		dir = Utils.normalizeDirName(dir);
		
		if(lang.equalsIgnoreCase("java"))
		{
			// table
			for(Map.Entry<String, Table> entry : tables.entrySet())
			{
				Table table = entry.getValue();
				// Tables and beans are skipped when needExport is false. Const tables are skipped
				// when none of their consts match the mask.
				if(!table.needExport(exportType))
					continue;
				
				String path = dir + table.getName().replace('.', '/') + ".java";
				File file = new File(path);
				file.getParentFile().mkdirs();
				PrintStream ps = new PrintStream(file);
				new eldanix.java.TableGen(ps, table, exportType).gen();
				ps.flush();
				ps.close();
			}
	
			// bean
			for(Map.Entry<String, Bean> entry : beans.entrySet())
			{
				Bean bean = entry.getValue();
				if(!bean.needExport(exportType))
					continue;
				
				String path = dir + bean.getName().replace('.', '/') + ".java";
				File file = new File(path);
				file.getParentFile().mkdirs();
				PrintStream ps = new PrintStream(file);
				new eldanix.java.BeanGen(ps, bean, exportType).gen();
				ps.flush();
				ps.close();
			}
			
			// constTable
			for(Map.Entry<String, ConstTable> entry : constTables.entrySet())
			{
				ConstTable constTable = entry.getValue();
				if(constTable.getExportNum(exportType) == 0)
					continue;
				
				String path = dir + constTable.getName().replace('.', '/') + ".java";
				File file = new File(path);
				file.getParentFile().mkdirs();
				PrintStream ps = new PrintStream(file);
				new eldanix.java.ConstTableGen(ps, constTable, exportType).gen();
				ps.flush();
				ps.close();
			}
			
			// enum
			for(Map.Entry<String, TypeEnum> entry : enums.entrySet())
			{
				TypeEnum e = entry.getValue();
				String path = dir + e.getName().replace('.', '/') + ".java";
				File file = new File(path);
				file.getParentFile().mkdirs();
				PrintStream ps = new PrintStream(file);
				new eldanix.java.EnumGen(ps, e).gen();
				ps.flush();
				ps.close();				
			}
			
			// manager
			String path = dir + manager.replace('.', '/') +".java";
			File file = new File(path);
			file.getParentFile().mkdirs();
			PrintStream ps = new PrintStream(file);
			new ManagerGen(manager, tables, constTables, exportType, ps).gen();
			ps.flush();
			ps.close();				
		}
		else if(lang.equalsIgnoreCase("cs"))
		{
			// table
			for(Map.Entry<String, Table> entry : tables.entrySet())
			{
				Table table = entry.getValue();
				if(!table.needExport(exportType))
					continue;
				
				String path = dir + table.getName().replace('.', '/') + ".cs";
				File file = new File(path);
				file.getParentFile().mkdirs();
				PrintStream ps = new PrintStream(file);
				new eldanix.cs.TableGen(ps, table, exportType).gen();
				ps.flush();
				ps.close();
			}
	
			// bean
			for(Map.Entry<String, Bean> entry : beans.entrySet())
			{
				Bean bean = entry.getValue();
				if(!bean.needExport(exportType))
					continue;
				
				String path = dir + bean.getName().replace('.', '/') + ".cs";
				File file = new File(path);
				file.getParentFile().mkdirs();
				PrintStream ps = new PrintStream(file);
				new eldanix.cs.BeanGen(ps, bean, exportType).gen();
				ps.flush();
				ps.close();
			}
			
			// constTable
			for(Map.Entry<String, ConstTable> entry : constTables.entrySet())
			{
				ConstTable constTable = entry.getValue();
				if(constTable.getExportNum(exportType) == 0)
					continue;
				
				String path = dir + constTable.getName().replace('.', '/') + ".cs";
				File file = new File(path);
				file.getParentFile().mkdirs();
				PrintStream ps = new PrintStream(file);
				new eldanix.cs.ConstTableGen(ps, constTable, exportType).gen();
				ps.flush();
				ps.close();
			}
			
			// enum
			for(Map.Entry<String, TypeEnum> entry : enums.entrySet())
			{
				TypeEnum e = entry.getValue();
				String path = dir + e.getName().replace('.', '/') + ".cs";
				File file = new File(path);
				file.getParentFile().mkdirs();
				PrintStream ps = new PrintStream(file);
				new eldanix.cs.EnumGen(ps, e).gen();
				ps.flush();
				ps.close();				
			}
			
			// manager
			String path = dir + manager.replace('.', '/') + ".cs";
			File file = new File(path);
			file.getParentFile().mkdirs();
			PrintStream ps = new PrintStream(file);
			new eldanix.cs.ManagerGen(manager, tables, constTables, exportType, ps).gen();
			ps.flush();
			ps.close();				
		}
		else if(lang.equalsIgnoreCase("as"))
		{
			// table
			for(Map.Entry<String, Table> entry : tables.entrySet())
			{
				Table table = entry.getValue();
				if(!table.needExport(exportType))
					continue;
				
				String path = dir + table.getName().replace('.', '/') + ".as";
				File file = new File(path);
				file.getParentFile().mkdirs();
				PrintStream ps = new PrintStream(file);
				new eldanix.as.TableGen(ps, table, exportType).gen();
				ps.flush();
				ps.close();
			}
	
			// bean
			for(Map.Entry<String, Bean> entry : beans.entrySet())
			{
				Bean bean = entry.getValue();
				if(!bean.needExport(exportType))
					continue;
				
				String path = dir + bean.getName().replace('.', '/') + ".as";
				File file = new File(path);
				file.getParentFile().mkdirs();
				PrintStream ps = new PrintStream(file);
				new eldanix.as.BeanGen(ps, bean, exportType).gen();
				ps.flush();
				ps.close();
			}
			
			// constTable
			for(Map.Entry<String, ConstTable> entry : constTables.entrySet())
			{
				ConstTable constTable = entry.getValue();
				if(constTable.getExportNum(exportType) == 0)
					continue;
				
				String path = dir + constTable.getName().replace('.', '/') + ".as";
				File file = new File(path);
				file.getParentFile().mkdirs();
				PrintStream ps = new PrintStream(file);
				new eldanix.as.ConstTableGen(ps, constTable, exportType).gen();
				ps.flush();
				ps.close();
			}
			
			// enum
			for(Map.Entry<String, TypeEnum> entry : enums.entrySet())
			{
				TypeEnum e = entry.getValue();
				String path = dir + e.getName().replace('.', '/') + ".as";
				File file = new File(path);
				file.getParentFile().mkdirs();
				PrintStream ps = new PrintStream(file);
				new eldanix.as.EnumGen(ps, e).gen();
				ps.flush();
				ps.close();				
			}
		}
	}
	
	/**
	 * Both directories are normalized once here, before being passed on. Tables are written before
	 * const tables.
	 */
	public void genXml(String inputDir, String outputDir, int exportType, boolean preservelastmodified)
		throws Exception
	{
		inputDir = Utils.normalizeDirName(inputDir);
		outputDir = Utils.normalizeDirName(outputDir);
		
		for(Map.Entry<String, Table> entry : tables.entrySet())
		{
			Table table = entry.getValue();
			table.genXml(inputDir, outputDir, exportType, preservelastmodified);
		}
		
		for(Map.Entry<String, ConstTable> entry : constTables.entrySet())
		{
			ConstTable constTable = entry.getValue();
			constTable.genXml(inputDir, outputDir, exportType, preservelastmodified);
		}
	}
	
	/**
	 * Each table and const table writes its own file, and each uses the same export mask.
	 */
	public void genOctets(String inputDir, String outputDir, int exportType, boolean preservelastmodified)
	throws Exception
	{
		inputDir = Utils.normalizeDirName(inputDir);
		outputDir = Utils.normalizeDirName(outputDir);
		
		for(Map.Entry<String, Table> entry : tables.entrySet())
		{
			Table table = entry.getValue();
			table.genOctets(inputDir, outputDir, exportType, preservelastmodified);
		}
		
		for(Map.Entry<String, ConstTable> entry : constTables.entrySet())
		{
			ConstTable constTable = entry.getValue();
			constTable.genOctets(inputDir, outputDir, exportType, preservelastmodified);
		}
	}
	
	/**
	 * inputDir is passed on as given. ConstTable.loadData normalizes it itself before joining it
	 * with its file name.
	 */
	public void loadData(String inputDir)
	throws Exception
	{
		for(Map.Entry<String, Table> entry: tables.entrySet())
		{
			final Table table = entry.getValue();
			table.loadData(inputDir);
		}
		for(Map.Entry<String, ConstTable> entry: constTables.entrySet())
		{
			final ConstTable table = entry.getValue();
			table.loadData(inputDir);
		}
	}
	
	/**
	 * Tables are checked before const tables, and the first exception stops the remaining checks.
	 */
	public void checkData()
	throws Exception
	{
		for(Map.Entry<String, Table> entry : tables.entrySet())
		{
			final Table table = entry.getValue();
			table.checkData();
		}
		for(Map.Entry<String, ConstTable> entry : constTables.entrySet())
		{
			final ConstTable table = entry.getValue();
			table.checkData();
		}
	}
}
