/*
 * Command-line entry point that parses options, then loads and checks the meta file through the
 * EldanixManager singleton. It then generates code and, if asked, loads, checks and exports the
 * table data. The steps run in a fixed order: meta load, prepare, check, code generation, data
 * load and check, then XML and octets output. Each step prints a finished line, and any error
 * propagates out of main as an exception.
 */
package eldanix;

import eldanix.types.Variable;

public final class Main {
	private static String inputDir = null; // 输入目录
	private static String javaCodeOutputDir = null; // java代码输出目录
	private static String asCodeOutputDir = null; // as代码输出目录
	private static String csCodeOutputDir = null; // cs代码输出目录
	private static String serverXmlDir = null; // 服务器xml数据输出目录
	private static String clientXmlDir = null; // 客户端xml数据输出目录
	private static String clientOctetsDir = null; // 客户端二进制数据输出目录
	private static String serverOctetsDir = null; // 服务器二进制数据输出目录
	private static boolean checkData = false; // 检查全部数据
	/**
	 * Passed through unchanged to genXml and genOctets.
	 */
	private static boolean preservelastmodified = false;
	
	public static void main(String[] args) throws Exception {
		String metaFile = null;
		// Options that take a value read it with args[++i], which also skips it. A trailing option
		// with no value throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < args.length; ++i) {
			
			if (args[i].equalsIgnoreCase("-excel")) {
				inputDir = args[++i];				
			} else if (args[i].equalsIgnoreCase("-java")) {
				javaCodeOutputDir = args[++i];
			} else if (args[i].equalsIgnoreCase("-as")) {
				asCodeOutputDir = args[++i];
			} else if (args[i].equalsIgnoreCase("-cs")) {
				csCodeOutputDir = args[++i];
			} else if (args[i].equalsIgnoreCase("-server")) {
				serverXmlDir = args[++i];
			} else if (args[i].equalsIgnoreCase("-client")) {
				clientXmlDir = args[++i];
			} else if (args[i].equalsIgnoreCase("-client_octets")) {
				clientOctetsDir = args[++i];
			} else if (args[i].equalsIgnoreCase("-server_octets")) {
				serverOctetsDir = args[++i];
			} else if (args[i].equalsIgnoreCase("-check")) {
				checkData = true;
			} else if (args[i].equalsIgnoreCase("-preservelastmodified")) {
				preservelastmodified = true;
			} else if (args[i].equalsIgnoreCase("-h") || args[i].equalsIgnoreCase("-help")) {
				usage();
			} else {
				// Any argument that matches no option is taken as the meta file; when there are
				// several, the last one wins.
				metaFile = args[i];
			}
		}
		
		// The meta file is always required, even for -check alone.
		if (metaFile == null) {
			usage();
		}
		// 要生成xml或二进制数据就必须有数据输入目录
		if (serverXmlDir != null || clientXmlDir != null || serverOctetsDir != null || clientOctetsDir != null) {
			if (inputDir == null) {
				usage();
			}
		}
		
		if (checkData) {
			if (inputDir == null) {
				usage();
			}
		}
		
		// prepare and check run after loadMeta and before any code generation or data loading.
		EldanixManager.getInstance().loadMeta(metaFile);
		EldanixManager.getInstance().prepare();
		EldanixManager.getInstance().check();
		System.out.println("parse meta finished");
		
		if (javaCodeOutputDir != null) {
			// Java code is for the server; as and cs code is for the client.
			EldanixManager.getInstance().genCode("java", javaCodeOutputDir, Variable.EXPORT_TYPE_SERVER);
			System.out.println("gen java code finished");
		}
		
		if (asCodeOutputDir != null) {
			EldanixManager.getInstance().genCode("as", asCodeOutputDir, Variable.EXPORT_TYPE_CLIENT);
			System.out.println("gen as code finished");
		}
		
		if (csCodeOutputDir != null) {
			EldanixManager.getInstance().genCode("cs", csCodeOutputDir, Variable.EXPORT_TYPE_CLIENT);
			System.out.println("gen cs code finished");
		}
		
		// Data output needs data that has been loaded and checked, so any output directory turns
		// the data check on even without -check.
		if (serverXmlDir != null || clientXmlDir != null || serverOctetsDir != null || clientOctetsDir != null) {
			checkData = true;
		}
		
		if (checkData) {
			EldanixManager.getInstance().loadData(inputDir);
			System.out.println("load data finished");
			EldanixManager.getInstance().checkData();
			System.out.println("check data finished");			
		}

		if (serverXmlDir != null) {
			// inputDir is non-null here, because the earlier validation calls usage() whenever an
			// output directory is set without it.
			EldanixManager.getInstance().genXml(inputDir, serverXmlDir, Variable.EXPORT_TYPE_SERVER, preservelastmodified);
			System.out.println("gen server xml finished");			
		}
		
		if (clientXmlDir != null) {
			EldanixManager.getInstance().genXml(inputDir, clientXmlDir, Variable.EXPORT_TYPE_CLIENT, preservelastmodified);
			System.out.println("gen client xml finished");
		}
		
		if (serverOctetsDir != null) {
			EldanixManager.getInstance().genOctets(inputDir, serverOctetsDir, Variable.EXPORT_TYPE_SERVER, preservelastmodified);
			System.out.println("gen server octets finished");
		}
		
		if (clientOctetsDir != null) {
			EldanixManager.getInstance().genOctets(inputDir, clientOctetsDir, Variable.EXPORT_TYPE_CLIENT, preservelastmodified);
			System.out.println("gen client octets finished");
		}
		
		System.out.println("all ok");
	}
	
	private static void usage() {
		System.out.println("Usage: java -jar eldanix.jar [options] metaFile");
		System.out.println("      -excel           excel directory");
		System.out.println("      -java            java code output directory");
		System.out.println("      -as              as code output directory");
		System.out.println("      -server          server xml output directory");
		System.out.println("      -client          client xml output directory");
		System.out.println("      -server_octets   server octets output directory");
		System.out.println("      -client_octets   client octets output directory");
		System.out.println("      -check           check all data");
		System.out.println("      -h|-help         this help");
		// Exits the JVM with status 1, so main never continues past a call to usage().
		Runtime.getRuntime().exit(1);
	}
	
}
