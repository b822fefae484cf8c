package com.zallador.utf.profiler.session;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the coverage report data of a session as JSON files.
 */
public class ProfilerSessionWriter {
	/**
	 * HTML escaping is off, so characters like < and = stay literal in the JSON.
	 */
	private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	/**
	 * Makes the data folder with its tests and packages folders, and the report page beside it.
	 * @return whether the data folder is a writable folder
	 */
	public boolean createHtmlReportLayout(String dir) {
		File dataDir = new File(dir);
		// mkdirs also creates the data folder itself, and a failure shows only in the returned
		// value.
		new File(dataDir, "tests").mkdirs();
		new File(dataDir, "packages").mkdirs();
		try (InputStream in = getClass().getResourceAsStream("index.html")) {
			// The page goes into the data folder's parent, beside it, and an existing page is
			// overwritten.
			Files.copy(in, new File(dataDir.getAbsoluteFile().getParentFile(), "index.html").toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed page copy is printed and does not change the result.
		return dataDir.isDirectory() && dataDir.canWrite();
	}

	public void writeStreamsToJSONFile(Object data, String file) throws IOException {
		try (Writer writer = Files.newBufferedWriter(Paths.get(file))) {
			gson.toJson(toJson(data), writer);
		}
	}

	/**
	 * Writes tests/&lt;uuid&gt;.json for each test case, holding its part of the coverage.
	 */
	public void splitPersistExecutionModel(IData coverage, List<SessionInfo.TestDescription> descriptions, String dir) throws IOException {
		for (SessionInfo.TestDescription description : descriptions) {
			for (String uuid : description.getTestCaseUuids()) {
				// A test without coverage still gets a file, holding an empty object.
				Object testCoverage = coverage == null ? null : IDataUtil.get(coverage.getCursor(), uuid);
				writeStreamsToJSONFile(testCoverage == null ? new LinkedHashMap<String, Object>() : testCoverage,
						dir + File.separator + "tests" + File.separator + uuid + ".json");
			}
		}
	}

	/**
	 * Writes packages/&lt;name&gt;.json for each top-level entry.
	 */
	public void splitPersistPackageCoverage(IData data, String dir) throws IOException {
		IDataCursor cursor = data.getCursor();
		while (cursor.next()) {
			// Each top-level key is used as the file name as it stands.
			writeStreamsToJSONFile(cursor.getValue(), dir + File.separator + "packages" + File.separator + cursor.getKey() + ".json");
		}
		cursor.destroy();
	}

	public void persistTestDetails(List<SessionInfo.TestDescription> descriptions, String dir) throws IOException {
		List<Object> details = new ArrayList<Object>();
		for (SessionInfo.TestDescription description : descriptions) {
			details.add(description.getIData());
		}
		writeStreamsToJSONFile(details, dir + File.separator + "testDetails.json");
	}

	/**
	 * IData becomes a map and arrays lists, so that Gson writes them as JSON objects and arrays.
	 */
	private static Object toJson(Object value) {
		// A LinkedHashMap keeps the cursor's order in the written JSON.
		if (value instanceof IData) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			IDataCursor cursor = ((IData) value).getCursor();
			while (cursor.next()) {
				map.put(cursor.getKey(), toJson(cursor.getValue()));
			}
			return map;
		}
		if (value instanceof Object[] || value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : value instanceof List ? (List<?>) value : Arrays.asList((Object[]) value)) {
				list.add(toJson(item));
			}
			return list;
		}
		// Other values go to Gson as they are.
		return value;
	}
}
