package kd.taxc.tdm.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.host.Store;

/** Starts each test on a fresh host with the test seed data, or with an example's seed data file. */
public class Seed {
	public static void load() {
		Host.reset();
		try (InputStream in = Seed.class.getResourceAsStream("/seed.json")) {
			Store.seed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A data file of examples/, as the console's data command loads it. */
	public static void example(String file) {
		Host.reset();
		data(file);
	}

	/** A data file of examples/ on top of the data already there. */
	public static void data(String file) {
		Store.seed(read(file));
	}

	/** The rows of an import file of examples/. */
	public static JSONArray rows(String file) {
		return JSON.parseArray(read(file));
	}

	private static String read(String file) {
		try {
			return Files.readString(Path.of("examples", file));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The pk of the reference the field holds, 0 when empty. */
	public static long pk(IDataModel model, String field) {
		return pk(model, field, -1);
	}

	/** The pk of the reference the field holds in the entry row (-1: the current row), 0 when empty. */
	public static long pk(IDataModel model, String field, int row) {
		DynamicObject value = (DynamicObject) model.getValue(field, row);
		return value == null ? 0L : value.getLong("id");
	}
}
