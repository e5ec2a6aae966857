package kd.taxc.tdm.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.host.Store;

/** Starts each test on a fresh host with the test seed data, or with an example's seed data file. */
public class Seed {
	public static void load() {
		load("seed.json");
	}

	public static void load(String resource) {
		Host.reset();
		try (InputStream in = Seed.class.getResourceAsStream("/" + resource)) {
			Store.seed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A data file of examples/, as the console's data command loads it. */
	public static void example(String file) {
		Host.reset();
		try {
			Store.seed(Files.readString(Path.of("examples", file)));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The pk of the reference the field holds, 0 when empty. */
	public static long pk(IDataModel model, String field) {
		DynamicObject value = (DynamicObject) model.getValue(field);
		return value == null ? 0L : value.getLong("id");
	}
}
