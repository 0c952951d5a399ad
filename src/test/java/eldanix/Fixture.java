package eldanix;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * A folder of meta files and .xls data, and runs of eldanix.Main on it in a child JVM, as users
 * run it: Main ends the JVM and the type registry is one per JVM.
 */
final class Fixture {
	final Path dir;

	Fixture(Path dir) {
		this.dir = dir;
	}

	Path write(String name, String text) throws IOException {
		Path path = dir.resolve(name);
		Files.createDirectories(path.getParent());
		return Files.writeString(path, text);
	}

	/**
	 * Writes the rows into the first sheet; cells are split on '|'. Below the header, numbers
	 * become numeric cells and "=..." a formula; an empty cell is left out.
	 */
	Path xls(String name, String... rows) throws IOException {
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet sheet = workbook.createSheet("data");
		for (int r = 0; r < rows.length; r++) {
			HSSFRow row = sheet.createRow(r);
			String[] cells = rows[r].split("\\|", -1);
			for (int c = 0; c < cells.length; c++) {
				String value = cells[c];
				if (value.isEmpty())
					continue;
				HSSFCell cell = row.createCell(c);
				if (value.startsWith("="))
					cell.setCellFormula(value.substring(1));
				else if (r > 0 && value.matches("-?\\d+(\\.\\d+)?"))
					cell.setCellValue(Double.parseDouble(value));
				else
					cell.setCellValue(value);
			}
		}
		Path path = dir.resolve(name);
		try (OutputStream os = Files.newOutputStream(path)) {
			workbook.write(os);
		}
		return path;
	}

	/** Runs Main with the given arguments in this folder; the output holds stdout and stderr. */
	Result run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8",
				"-cp", System.getProperty("java.class.path"), "eldanix.Main"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Result(process.waitFor(), out);
	}

	String read(String name) throws IOException {
		return Files.readString(dir.resolve(name));
	}

	record Result(int status, String out) {
	}
}
