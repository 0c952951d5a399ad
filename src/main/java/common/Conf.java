/*
 * Reads an INI-style text file once, in the constructor, into in-memory maps that the getters then
 * read. Each line is trimmed; blank lines and lines starting with # are skipped. A [name] line
 * sets the current group for every following line. Any other line must be key=value and goes into
 * that group, or into the ungrouped map if no header has been seen yet. The typed getters all go
 * through getProperty(group, name): the variants without a default let parse failures escape, and
 * the variants with a default fall back instead.
 */
package common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 配置文件类
 */
public final class Conf {

	/**
	 * Keys that appear before any [group] header line.
	 */
	Map<String, String> properties = new HashMap<String, String>();
	/**
	 * Maps a group name to its keys; a group's map is created on its first key, so a header with
	 * no keys leaves no entry here.
	 */
	Map<String, Map<String, String>> groups = new HashMap<String, Map<String, String>>();

	/*
	 * 获取一个配置文件中的键值对
	 * &param filePath 路径文件名
	 * */
	public Conf(String filePath) throws Exception {
		FileReader fr = new FileReader(filePath);//读取文件流
		BufferedReader br = new BufferedReader(fr);
		try {
			String groupName = null;
			String line = null;
			while ((line = br.readLine()) != null) {//按行读取
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {//忽略掉注释和空行
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) {//解析组
					groupName = line.substring(1, line.length() - 1);
					continue;
				}
				int indexOfEqualsSign = line.indexOf('=');//以“=”为分割
				// Splits at the first '=', so a value may itself contain '='; "=x" (empty key) and
				// "a=" (nothing after '=') are rejected, and so is "a= " because trimming turns it
				// into "a=".
				if (indexOfEqualsSign <= 0 || indexOfEqualsSign == line.length() - 1) {//需要比较的值,必须用“=”隔开，否则抛出异常
					throw new RuntimeException("wrong line: " + line);
				}
				String key = line.substring(0, indexOfEqualsSign).trim();
				String value = line.substring(indexOfEqualsSign + 1).trim();
				if (groupName != null) {
					Map<String, String> groupProps = groups.get(groupName);
					if (groupProps == null) {
						groupProps = new HashMap<String, String>();
						groups.put(groupName, groupProps);
					}
					// A non-null result from put means the key was already set in this group; a
					// header repeated later in the file merges into the same map, so keys must be
					// unique across both sections.
					if (groupProps.put(key, value) != null) {
						throw new RuntimeException("duplicated line: " + line);
					}
				} else {
					if (properties.put(key, value) != null) {
						throw new RuntimeException("duplicated line: " + line);
					}
				}
			}
		} finally {
			// A malformed or duplicated line throws; the file is closed all the same.
			br.close();
		}
	}
	
	/*
	 * 传入一个键名，返回其值
	 * &param name 配置文件的键名
	 * &return 存入键值
	 * */
	public String getProperty(String name) {
		return properties.get(name);
	}
	
	/*
	 * 传入组名和键名，返回键值
	 * &param group 组
	 * &param name 键名
	 * &return 存在返回键值，否则null
	 * */
	public String getProperty(String group, String name) {
		Map<String, String> groupProps = groups.get(group);
		return groupProps == null ? null : groupProps.get(name);
	}
	
	//获取制定组键名的int值，不存在就抛出异常
	public int getIntProperty(String group, String name) {
		// A missing key passes null to parseInt, which throws NumberFormatException.
		return Integer.parseInt(getProperty(group, name));
	}

	//获取制定组键名的long值，不存在就抛出异常
	public long getLongProperty(String group, String name) {
		return Long.parseLong(getProperty(group, name));
	}
	
	//获取制定组键名的float值，不存在就抛出异常
	public float getFloatProperty(String group, String name) {
		// A missing key passes null to Float.parseFloat, which throws NullPointerException.
		return Float.parseFloat(getProperty(group, name));
	}
	
	//获取制定组键名的boolean值
	public boolean getBooleanProperty(String group, String name) {
		// A missing key or any text other than "true", in any letter case, yields false.
		return Boolean.parseBoolean(getProperty(group, name));
	}
	
	//获取制定组键名的int值，不存在返回默认值
	public int getIntProperty(String group, String name, int defaultValue) {
		// The catch covers both a missing key and a malformed value, so "abc" returns defaultValue
		// as well.
		try {
			return Integer.parseInt(getProperty(group, name));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	//获取制定组键名的long值，不存在就返回默认值
	public long getLongProperty(String group, String name, long defaultValue) {
		try {
			return Long.parseLong(getProperty(group, name));
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	//获取制定组键名的float值，不存在就返回默认值
	public float getFloatProperty(String group, String name, float defaultValue) {
		try {
			return Float.parseFloat(getProperty(group, name));
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	//获取制定组键名的boolean值
	public boolean getBooleanProperty(String group, String name, Boolean defaultValue) {
		// Only a missing key falls back to the default; a present value that is not "true" gives
		// false. The Boolean default is unboxed on return, so it must be non-null whenever the key
		// is absent.
		String value = getProperty(group, name);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

}
